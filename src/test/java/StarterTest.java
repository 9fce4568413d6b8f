import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.zenmelia.phantom.auth.Auth;

/**
 * Runs the starter as a user does, in an installation folder, against a file server of the test's
 * own (HTTP, or HTTPS with a key that the starters trust); the started "client" is Child, which
 * prints its arguments.
 */
public class StarterTest {
    private HttpServer server;
    private Path served, install, keys;
    private String user; // when set, the server asks for Digest credentials
    private int challenges;

    public static class Child {
        public static void main(String[] args) {
            System.out.println("CHILD " + String.join(" ", args));
        }
    }

    @Before
    public void setUp() throws Exception {
        served = Files.createTempDirectory("served");
        install = Files.createTempDirectory("install");
        write(served, "lib/a.txt", "alpha");
        write(served, "lib/b.txt", "bravo!");
        write(served, "ZendaTecStarter.class", "not a class");
        write(served, "client.pkg", "file.count=3\nfile.1=5,100,lib/a.txt\nfile.2=6,100,lib/b.txt\n"
                + "file.3=11,100,ZendaTecStarter.class\n");
        write(served, "applications.pkg", "programClassName=StarterTest$Child\nclassPath=lib\napps=one\n"
                + "one.text=One\none.javaVersion=17+\none.pgmarg.1=HOST:@**SERVERNAME@\none.pgmarg.2=PORT:@**SERVERPORT@\n");
        write(install, "lib/a.txt", "alpha");
        write(install, "old.txt", "old");
    }

    /** Starts the file server and points the installation at it. */
    private void serve(boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (https) {
            keys = install.resolveSibling(install.getFileName() + ".p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "files",
                    "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", keys.toString(),
                    "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start();
            assertEquals(0, keytool.waitFor());
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new FileInputStream(keys.toFile()), "secret".toCharArray());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, "secret".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            HttpsServer secure = HttpsServer.create(address, 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(context));
            server = secure;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", exchange -> {
            String got = exchange.getRequestHeaders().getFirst("Authorization");
            if (user != null && (got == null || !got.contains("username=\"" + user + "\"") || !got.contains("response="))) {
                challenges++;
                exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"files\", nonce=\"abc123\", qop=\"auth\"");
                exchange.sendResponseHeaders(401, -1);
            } else {
                File f = served.resolve(exchange.getRequestURI().getPath().substring(1)).toFile();
                byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
            }
            exchange.close();
        });
        server.start();
        write(install, "client.pkg", "fileServer=http" + (https ? "s" : "") + "://127.0.0.1:" + server.getAddress().getPort()
                + "\nfile.count=2\nfile.1=5,100,lib/a.txt\nfile.2=3,100,old.txt\n");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void write(Path dir, String name, String text) throws Exception {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    private String runStarter(int exitCode, String... args) throws Exception {
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "ZendaTecStarter";
        System.arraycopy(args, 0, cmd, 4, args.length);
        ProcessBuilder builder = new ProcessBuilder(cmd).directory(install.toFile()).redirectErrorStream(true);
        if (keys != null) {
            // Also for the starter that the first one restarts
            builder.environment().put("JAVA_TOOL_OPTIONS", "-Djavax.net.ssl.trustStore=" + keys + " -Djavax.net.ssl.trustStorePassword=secret");
        }
        Process p = builder.start();
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, exitCode, p.exitValue());
        return out;
    }

    /** Sync, self-restart on a new starter class, then the application starts. */
    @Test
    public void updatesInstallationAndStartsApplication() throws Exception {
        serve(false);
        // The first run ends with 1 after the restarted starter has run the application.
        String out = runStarter(1);
        assertTrue(out, out.contains("File 1 of 2") && !out.contains("File 3 of"));
        assertTrue(out, out.contains("Downloading: ZendaTecStarter.class"));
        assertTrue(out, out.contains("restarting..."));
        assertEquals("bravo!", Files.readString(install.resolve("lib/b.txt")));
        assertFalse(Files.exists(install.resolve("old.txt")));
        String pkg = Files.readString(install.resolve("client.pkg"));
        assertTrue(pkg, pkg.contains("lib/b.txt") && !pkg.contains("old.txt"));
        assertTrue(out, out.contains("CHILD HOST:127.0.0.1 PORT:" + server.getAddress().getPort()));

        out = runStarter(0);
        assertFalse(out, out.contains("Downloading"));
        assertTrue(out, out.contains("CHILD HOST:127.0.0.1"));
    }

    /**
     * A Digest challenge of the HTTPS, then of the HTTP file server is answered with the -X
     * credentials, which reach the client with the password's ';' and ',' still encoded.
     */
    @Test
    public void answersDigestChallengeWithXCredentials() throws Exception {
        serve(true);
        user = "ann";
        Auth auth = new Auth(null);
        auth.initParams("S,127.0.0.1,ann,p%3Bw%2C1");
        String out = runStarter(1, "-X" + auth.getParams());
        assertTrue(out, out.contains("CHILD -XS,127.0.0.1,ann,p%3Bw%2C1 HOST:127.0.0.1"));
        assertEquals("one challenge for each starter process", 2, challenges);
        assertTrue(Files.exists(install.resolve("lib/b.txt")));
        // The same over plain HTTP
        server.stop(0);
        serve(false);
        out = runStarter(1, "-X" + auth.getParams());
        assertTrue(out, out.contains("CHILD -XS,127.0.0.1,ann,p%3Bw%2C1 HOST:127.0.0.1"));
        assertEquals(4, challenges);
    }
}
