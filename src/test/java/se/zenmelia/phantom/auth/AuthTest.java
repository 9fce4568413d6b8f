package se.zenmelia.phantom.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

public class AuthTest {
    private final ArrayList<String> asked = new ArrayList<>();

    private Auth answering(String user, String password) {
        return new Auth((isServer, isProxy, host, scheme, realm, pfx, defUser, defPw) -> {
            asked.add((isProxy ? "proxy " : "server ") + host + " " + scheme + " " + realm + " " + defUser);
            return new String[] { user, password };
        });
    }

    private static String field(String header, String name) {
        Matcher m = Pattern.compile(name + "=\"?([^\",]*)").matcher(header);
        assertTrue(header, m.find());
        return m.group(1);
    }

    @Test
    public void digestResponseFollowsRfc2617Example() {
        // RFC 2617 section 3.5: its H(A1), H(A2) and response for cnonce 0a4f113b.
        String ha1 = "939e7578ed9e3c518a452acee763bce9", ha2 = "39aff3a2bab6126f332b942af96d3366";
        String nonce = "dcd98b7102dd2f0e8b11d0f600bfb0c093";
        assertEquals(ha1, Auth.hash("Mufasa:testrealm@host.com:Circle Of Life"));
        assertEquals("6629fae49393a05397450978507c4ef1", Auth.hash(ha1 + ':' + nonce + ":00000001:0a4f113b:auth:" + ha2));

        Auth auth = answering("Mufasa", "Circle Of Life");
        HashMap<String, String> table = auth.getAuthHeaderTable(new ArrayList<>(Arrays.asList("HTTP/1.0 407 Proxy auth",
                "Proxy-Authenticate: Basic realm=\"x\"",
                "Proxy-Authenticate: Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"" + nonce
                        + "\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"")), "10.0.0.1");
        String header = auth.getAuthString("GET", "http", "proxy.test", 8080, "/dir/index.html", table, "http://proxy.test:8080");
        assertEquals(Arrays.asList("proxy proxy.test digest testrealm@host.com null"), asked);
        assertTrue(header, header.startsWith("digest username=\"Mufasa\""));
        assertEquals("00000001", field(header, "nc"));
        assertEquals("5ccc069c403ebaf9f0171e9517f40e41", field(header, "opaque"));
        assertEquals(Auth.hash(ha1 + ':' + nonce + ":00000001:" + field(header, "cnonce") + ":auth:" + ha2), field(header, "response"));

        // The same challenge again means the answer was refused: the user is asked again, with the last user name.
        auth.getAuthString("GET", "http", "proxy.test", 8080, "/dir/index.html", table, "http://proxy.test:8080");
        assertEquals("proxy proxy.test digest testrealm@host.com Mufasa", asked.get(1));
        assertNull(auth.getAuthHeaderTable(new ArrayList<>(Arrays.asList("HTTP/1.0 403 No")), "10.0.0.1"));
    }

    @Test
    public void basicChallengeOfServerIsAnsweredFromDialogAndReused() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"files, main\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/client.pkg");
            Auth auth = answering("ann", "p:w");
            assertNull(auth.getAuthString("GET", url, null));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            assertEquals(401, c.getResponseCode());
            String expected = "basic " + Auth.encodeBase64("ann:p:w");
            assertEquals(expected, auth.getAuthString("GET", c, null));
            assertEquals(Arrays.asList("server 127.0.0.1 basic files, main null"), asked);
            assertEquals(expected, auth.getAuthString("GET", new URL(url, "lib/a.txt"), null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void javaVersionRules() throws ParseException {
        assertTrue(new JavaVersion("17+").matches("17.0.21"));
        assertTrue(new JavaVersion("1.8+").matches("17"));
        assertFalse(new JavaVersion("21+").matches("17.0.2"));
        assertTrue(new JavaVersion("1.8*").matches("1.8.0_392"));
        assertFalse(new JavaVersion("1.8*").matches("1.9"));
        assertFalse(new JavaVersion("1.8*").matches("1.7.0_80"));
        assertTrue(new JavaVersion("11 17").matches("17"));
        assertFalse(new JavaVersion("17").matches("17.0.1"));
        assertTrue(new JavaVersion("17.0.10").matches("17.0.10"));
        assertTrue(new JavaVersion("17.0.9+").matches("17.0.10"));
        assertFalse(new JavaVersion("").matches("17"));
        try {
            new JavaVersion("1.2+*");
            fail();
        } catch (ParseException expected) {
        }
    }
}
