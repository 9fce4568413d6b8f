/*
 * Builds HTTP Authorization header values for one user and realm. In preemptive mode the value is
 * a Basic header; otherwise it is a Digest response computed from a server challenge. authorize
 * parses the challenge into the nonce, opaque, md5Session and useQop fields and returns the first
 * header. getAuthorization then rebuilds a Digest header from those stored fields for each later
 * request, so authorize must succeed first. The nonce count and last nonce persist between calls,
 * so repeated requests under one nonce get increasing counts.
 */
package se.zenmelia.phantom.auth;

import java.util.HashMap;
import java.util.Random;

class DigestAuth
{
    /**
     * Shared by all instances and seeded from the clock; it is used only to make client nonces.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    private String             opaque;
    private String             realm;
    private String             nonce;
    private boolean            md5Session;
    private boolean            useQop;
    private int                nonceCount = 1;
    private String             cnonce;
    private String             lastNonce;
    private String             username;
    private String             password;
    private boolean            preemptive;
    private String             basicHeader;
    private boolean            authenticated;

    DigestAuth(boolean preemptive, String realm, String username, String password)
    {
        this.preemptive = preemptive;
        this.realm      = realm;
        this.username   = username;
        this.password   = password;
    }

    String authorize(String method, String request,
                     HashMap<String, String> challengeParms)
    {
        if (preemptive)
        {
            // The Basic header is stored here, so in preemptive mode getAuthorization returns null
            // until authorize has run once.
            basicHeader = "basic " + Auth.encodeBase64(username + ':' + password);
            return basicHeader;
        }
        // A challenge with no nonce, or with an unsupported algorithm or qop, yields null and
        // leaves authenticated as it was.
        if (!parseChallenge(request, challengeParms))
            return null;
        authenticated = true;
        return buildDigestHeader(method, request);
    }

    String getAuthorization(String method, String request)
    {
        if (preemptive)
            return basicHeader;
        else if (authenticated)
            return buildDigestHeader(method, request);
        else
            return null;
    }

    private boolean parseChallenge(String request, HashMap<String, String> challengeParms)
    {
        nonce = challengeParms.get("nonce");
        if (nonce == null || nonce.isEmpty())
            return false;
        opaque = challengeParms.get("opaque");

        String algorithm = challengeParms.get("algorithm");
        md5Session = false;
        if (algorithm != null)
        {
            // A missing algorithm is treated as plain md5; any value other than md5 or md5-sess
            // (case-insensitive) rejects the challenge.
            md5Session = algorithm.equalsIgnoreCase("md5-sess");
            if (!md5Session && !algorithm.equalsIgnoreCase("md5"))
                return false;
        }

        String qop = challengeParms.get("qop");
        useQop = false;
        if (qop != null)
        {
            // Wrapping the list in commas matches whole tokens. For example, "auth-int,auth"
            // becomes ",auth-int,auth," and is accepted, while "auth-int" alone is rejected.
            qop = "," + qop.toLowerCase() + ",";
            if (qop.indexOf(",auth,") < 0)
                return false;
            useQop = true;
        }

        return true;
    }

    private String buildDigestHeader(String method, String request)
    {
        String cnonce = null;
        // A fresh client nonce is made for each header; only md5-sess and qop=auth need it.
        if (md5Session || useQop)
            cnonce = newCnonce();
        String a1;
        String a2;

        a1 = Auth.hash(username + ':' + realm + ':' + password);
        if (md5Session)
            a1 = Auth.hash(a1 + ':' + nonce + ':' + cnonce);

        a2 = Auth.hash(method + ':' + request);
        String digest;
        String nc = null;
        if (useQop)
        {
            // qop=auth response
            nc     = nextNonceCount(nonce);
            // The qop form mixes in the nonce count and the client nonce; without qop, only a1,
            // the nonce and a2 are used.
            digest = Auth.hash(a1 + ':' + nonce + ':' + nc + ':' + cnonce + ":auth:" + a2);
        }
        else
        {
            // RFC 2069 style
            digest = Auth.hash(a1 + ':' + nonce + ':' + a2);
        }

        StringBuilder sb = new StringBuilder();

        sb.append("digest username=\"").append(username).append("\"");
        sb.append(", realm=\"").append(realm).append('"');
        sb.append(", nonce=\"").append(nonce).append('"');
        sb.append(", uri=\"").append(request).append('"');
        sb.append(", response=\"").append(digest).append('"');

        if (useQop)
        {
            sb.append(", qop=auth");
            sb.append(", nc=").append(nc);
            sb.append(", cnonce=\"").append(cnonce).append('"');
        }

        if (opaque != null)
            sb.append(", opaque=\"").append(opaque).append('"');

        return sb.toString();
    }

    private String newCnonce()
    {
        long   time = System.currentTimeMillis();
        String tmp  = Long.toString(random.nextLong()) + ':' + Long.toString(time);
        cnonce = Auth.hash(tmp);
        return cnonce;
    }

    private String nextNonceCount(String nonce)
    {
        // A nonce equal (case-insensitive) to the previous one increments the count, so three
        // headers under one nonce get counts 1, 2 and 3; a new nonce restarts the count at 1.
        if (lastNonce != null && nonce.equalsIgnoreCase(lastNonce))
            nonceCount++;
        else
            nonceCount = 1;
        lastNonce = nonce;
        return Auth.formatNonceCount(nonceCount);
    }
}
