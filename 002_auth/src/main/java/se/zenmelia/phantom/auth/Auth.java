package se.zenmelia.phantom.auth;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Answers HTTP Basic and Digest challenges of servers and proxies, and asks for certificate
 * passwords. Credentials come from the -X parameters (initParams) or from the AuthCB dialog, and
 * getParams hands them on to a started client.
 */
public class Auth
{
    private static Auth        auth;
    private final AuthCB       cb;
    // "S:host" or "P:host" -> {user, password}
    private final HashMap<String, String[]>  credentials = new HashMap<>();
    private final HashMap<String, DigestAuth> authorizers = new HashMap<>();
    // Keys whose credentials answered a challenge: another challenge means they were refused.
    private final HashSet<String> answered   = new HashSet<>();

    public Auth(AuthCB cb)
    {
        this.cb = cb;
        auth    = this;
    }

    public static Auth getAuth()
    {
        return auth;
    }

    /**
     * Takes the credentials of a -X parameter: entries "S|P,host,user,password" separated by ';',
     * each field URL-encoded.
     */
    public void initParams(String params)
    {
        for (String entry : params.split(";"))
        {
            String[] f = entry.split(",", -1);
            if (f.length == 4 && (f[0].equals("S") || f[0].equals("P")))
                credentials.put(f[0] + ':' + decode(f[1]), new String[] { decode(f[2]), decode(f[3]) });
        }
    }

    /**
     * @return the known credentials in the form initParams takes, or null when there are none
     */
    public String getParams()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : credentials.entrySet())
        {
            if (sb.length() > 0)
                sb.append(';');
            String key = e.getKey();
            sb.append(key, 0, 1).append(',').append(encode(key.substring(2))).append(',')
              .append(encode(e.getValue()[0])).append(',').append(encode(e.getValue()[1]));
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    public String getCertPW(String what)
    {
        String[] up = cb.getAuth(false, false, null, null, null, what, null, null);
        return up == null ? null : up[1];
    }

    /**
     * The header value to send before any challenge: the answer of an earlier challenge of the
     * same server, or of the proxy when proxyHost is set; null if none.
     */
    public String getAuthString(String method, URL url, String proxyHost)
    {
        DigestAuth d = authorizers.get(proxyHost != null ? "P:" + proxyHost : "S:" + url.getHost());
        return d == null ? null : d.getAuthorization(method, url.getFile());
    }

    /**
     * Answers the 401 (proxyHost null) or 407 challenge of a connection.
     */
    public String getAuthString(String method, URLConnection c, String proxyHost)
    {
        ArrayList<String> headers = new ArrayList<>();
        for (int i = 1; c.getHeaderField(i) != null; i++)
        {
            if ((proxyHost == null ? "WWW-Authenticate" : "Proxy-Authenticate").equalsIgnoreCase(c.getHeaderFieldKey(i)))
                headers.add(c.getHeaderField(i));
        }
        HashMap<String, String> table = parseChallenges(headers);
        if (table == null)
            return null;
        URL url = c.getURL();
        return authorize(method, proxyHost != null, proxyHost != null ? proxyHost : url.getHost(), url.getFile(), table);
    }

    /**
     * @return the challenge of a proxy's reply lines, or null when it sends none
     */
    public HashMap<String, String> getAuthHeaderTable(ArrayList<String> replyLines, String proxyIp)
    {
        if (replyLines == null)
            return null;
        ArrayList<String> headers = new ArrayList<>();
        for (String line : replyLines)
        {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Proxy-Authenticate"))
                headers.add(line.substring(colon + 1));
        }
        return parseChallenges(headers);
    }

    /**
     * Answers a proxy challenge got with getAuthHeaderTable.
     */
    public String getAuthString(String method, String scheme, String host, int port, String path,
                                HashMap<String, String> table, String url)
    {
        return authorize(method, true, host, path, table);
    }

    private String authorize(String method, boolean proxy, String host, String path, HashMap<String, String> table)
    {
        String key = (proxy ? "P:" : "S:") + host;
        String[] up = credentials.get(key);
        // A repeated challenge refuses the credentials, unless the nonce was only stale.
        if (up == null || (answered.contains(key) && !"true".equalsIgnoreCase(table.get("stale"))))
        {
            up = cb.getAuth(false, proxy, host, table.get("scheme"), table.get("realm"), null,
                            up == null ? null : up[0], null);
            if (up == null)
                return null;
            credentials.put(key, up);
        }
        answered.add(key);
        DigestAuth d = new DigestAuth(table.get("scheme").equals("basic"), table.get("realm"), up[0], up[1]);
        String header = d.authorize(method, path, table);
        if (header != null)
            authorizers.put(key, d);
        return header;
    }

    /**
     * Parses challenges such as 'Digest realm="r", nonce="n", qop="auth"' into a table of their
     * parameters, with the lower-case scheme under "scheme". Digest is taken before Basic.
     */
    private static HashMap<String, String> parseChallenges(List<String> headers)
    {
        HashMap<String, String> basic = null;
        for (String header : headers)
        {
            header = header.trim();
            int sp = header.indexOf(' ');
            String scheme = (sp < 0 ? header : header.substring(0, sp)).toLowerCase();
            if (!scheme.equals("digest") && !scheme.equals("basic"))
                continue;
            HashMap<String, String> table = new HashMap<>();
            table.put("scheme", scheme);
            String rest = sp < 0 ? "" : header.substring(sp + 1);
            int i = 0;
            while (i < rest.length())
            {
                int eq = rest.indexOf('=', i);
                if (eq < 0)
                    break;
                String name = rest.substring(i, eq).trim().toLowerCase();
                StringBuilder value = new StringBuilder();
                i = eq + 1;
                if (i < rest.length() && rest.charAt(i) == '"')
                {
                    for (i++; i < rest.length() && rest.charAt(i) != '"'; i++)
                    {
                        if (rest.charAt(i) == '\\')
                            i++;
                        value.append(rest.charAt(i));
                    }
                    i++;
                }
                for (; i < rest.length() && rest.charAt(i) != ','; i++)
                    value.append(rest.charAt(i));
                table.put(name, value.toString().trim());
                i++;
            }
            if (scheme.equals("digest"))
                return table;
            basic = table;
        }
        return basic;
    }

    public static String encodeBase64(byte[] data)
    {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String encodeBase64(String s)
    {
        return encodeBase64(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the lower-case hex MD5 of s, as RFC 2617 uses it
     */
    public static String hash(String s)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b & 255));
            return sb.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    public static String formatNonceCount(int count)
    {
        return String.format("%08x", count);
    }

    private static String encode(String s)
    {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
