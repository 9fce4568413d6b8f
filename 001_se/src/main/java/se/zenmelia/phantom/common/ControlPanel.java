package se.zenmelia.phantom.common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import se.zenmelia.phantom.client.Plaf;

/**
 * Loads the Java Deployment Properties (and the deployment configuration files) to set up
 * proxy definitions and to read the certificate keystores used by the Java Control Panel.
 */
public class ControlPanel {

    //////////////////////////////
    // System-level Proxy handling
    //////////////////////////////

    // Proxies loaded from the deployment properties
    private static boolean useSystemProxies, directConnection;
    /**
     * Directory of the per-user deployment.properties, ending in a separator. Set only by
     * initDeployData and used as the prefix for per-user keystore paths.
     */
    private static String deploymentDir;
    /**
     * Held in -1..4 after loadProxyConfig; 0 means no proxy configuration.
     */
    private static int proxyType;
    private static final ArrayList<String> overrideHosts = new ArrayList<>(), noHttpHosts = new ArrayList<>(),
            noFtpHosts = new ArrayList<>(), noSocksHosts = new ArrayList<>(),
            bypassHosts = new ArrayList<>();
    private static boolean bypassLocal;
    private static final ArrayList<ProxyConfig> proxyConfigs = new ArrayList<>();
    /**
     * Three sets: 0 CA, 1 JSSE trusted, 2 code signing. Null until getCertificates first runs.
     */
    private static HashSet<X509Certificate>[] certificates;

    /**
     * Returns if system proxies are used, set when the PROXY parameter is "*SYSTEM".
     *
     * @return <code>true</code> if system proxies are used, else <code>false</code>
     */
    public static boolean useSystemProxies() {
        return useSystemProxies;
    }

    /**
     * Asks if certificate host-name verification should be performed or not, determined from the
     * "deployment.security.jsse.hostmismatch.warning" property.
     * @return <code>true</code> if hostname should be verified, else <code>false</code>
     */
    public static boolean doVerifyServerHostName() {
        // A missing property means verify. Any value other than "true", in any case, turns
        // verification off.
        return System.getProperty("deployment.security.jsse.hostmismatch.warning", "true")
                .equalsIgnoreCase("true");
    }

    /**
     * Dumps system properties to the standard output stream.
     */
    public static void displaySystemProperties() {
        Properties props;
        try {
            // This can throw under a security manager; the dump is then skipped silently.
            props = System.getProperties();
        } catch (Throwable thr) {
            return;
        }
        ArrayList<String> sysProps = new ArrayList<>();
        for (Map.Entry<Object, Object> prop : props.entrySet()) {
            sysProps.add("  " + prop.getKey() + " = " +prop.getValue());
        }
        Collections.sort(sysProps);
        System.out.println("\nSystem properties:");
        for (String prop : sysProps) {
            // Escaping line breaks keeps each property on one output line, for example
            // line.separator.
            System.out.println(prop.replace("\n", "\\n").replace("\r", "\\r"));
        }
        System.out.println();
    }

    /**
     * Processes the PROXY: setting. The parameter can either be "*SYSTEM" to use the system proxy
     * settings, or a connection chain of DIRECT and/or proxy definitions without spaces. Examples of
     * valid definitions would be "PROXY:*SYSTEM", "PROXY:host:port", "PROXY:host1:port1:host2:port2",
     * "PROXY:*SOCKS:host:port" or "PROXY:*DIRECT:host:port".
     *
     * @param proxyParam The PROXY parameter content.
     * @param saveCertificates Passed on to the proxy configuration loading
     * @param verboseProxyInfo <code>true</code> if proxy setup details should be printed on the standard output stream
     */
    public static void processProxyParam(ILogConsole console, String proxyParam, boolean saveCertificates, boolean verboseProxyInfo) {
        // proxies stays null for *SYSTEM, a missing parameter or a syntax error, and
        // ProxyConfigurer.install then receives null.
        ArrayList<Proxy> proxies = null;

        // In case deployment.properties exist with different settings, ensure they are loaded
        loadProxyConfig(console, saveCertificates, verboseProxyInfo);

        // Dump current System properties (if in verbose mode)
        if (verboseProxyInfo) {
            displaySystemProperties();
        }

        // Parse proxy info string (if it exists)
        if (proxyParam != null && proxyParam.length() > 0) {
            console.logConsole("Processing proxy setting: " + proxyParam);

            // Parse for *SYSTEM definitions (that overrides everything else )
            if (proxyParam.equalsIgnoreCase("*SYSTEM")) {
                // Nothing in this class sets useSystemProxies back to false, so a later call
                // without *SYSTEM leaves it set.
                useSystemProxies = true;
                console.logConsole(" - Using system proxy definitions");

                // Set Java property to use system network definitions
                if (useSystemProxies) {
                    try {
                        System.setProperty("java.net.useSystemProxies", "true");
                    } catch (Throwable thr) {
                        console.logConsole("Failure setting usage of system proxy properties!");
                    }
                }

            } else {
                // Not *SYSTEM; Parse proxy string for other definitions
                proxies = parseProxyList(console, proxyParam);

                // Display proxies
                if (proxies != null) {
                    // direct stays true only if every entry is DIRECT, so "*DIRECT:host:8080"
                    // gives false. An empty chain, such as ":" alone, counts as direct.
                    boolean direct = true;
                    for (Proxy proxy : proxies) {
                        if (proxy.type() == Proxy.Type.DIRECT) {
                            console.logConsole(" - Using direct connection without proxy");
                        } else {
                            direct = false;
                            console.logConsole(" - Using " + proxy.type().toString() + " proxy \"" + proxy.address() +'"');
                        }
                    }
                    // Not reached on a syntax error, where directConnection keeps its previous
                    // value.
                    directConnection = direct;
                }
            }
        } else {
            console.logConsole("All proxy settings ignored, no PROXY parameter specified");
            directConnection = true;
        }

        // Apply the proxy settings
        ProxyConfigurer.install(proxies, verboseProxyInfo);
    }

    /**
     * Parses the proxy list received from proxy parameter.
     *
     * @param proxyParams The PROXY parameter content.
     * @return list with one or several <code>Proxy</code> instances, or <code>null</code> on syntax error
     */
    private static ArrayList<Proxy> parseProxyList(ILogConsole console, String proxyParams) {
        ArrayList<Proxy> proxies = new ArrayList<>();
        try {
            Proxy.Type proxyType;
            String host, port;
            Proxy proxy;

            // Split proxy connect chain
            StringTokenizer tknsProxy = new StringTokenizer(proxyParams, ":");
            // The tokenizer merges adjacent ':' separators, so "host::8080" parses like
            // "host:8080".
            while (tknsProxy.hasMoreTokens()) {
                host = tknsProxy.nextToken();

                // Parse direct connection
                if (host.equalsIgnoreCase("*DIRECT") || host.equalsIgnoreCase("NONE")) {
                    // *DIRECT and NONE consume a single token, and the next token starts a new
                    // proxy.
                    proxy = Proxy.NO_PROXY;
                } else {
                    // Parse host and port of HTTP or SOCKS proxy
                    proxyType = Proxy.Type.HTTP;
                    if (host.equalsIgnoreCase("*SOCKS")) {
                        proxyType = Proxy.Type.SOCKS;
                        // *SOCKS takes the following two tokens as host and port. A missing token
                        // throws NoSuchElementException, which is caught below.
                        host = tknsProxy.nextToken();
                    }
                    port = tknsProxy.nextToken();

                    // Decode port number, throws exception for invalid port number
                    int portn = Integer.parseInt(port);
                    // Accepted ports are 1 to 65534.
                    if (portn <= 0 || portn >= 65535) {
                        throw new Exception("Invalid port number for host " + host + ": " + portn);
                    }

                    // Create Proxy object based on host and port
                    proxy = new Proxy(proxyType, new InetSocketAddress(host, portn));
                }

                // Add proxy to connect chain list
                proxies.add(proxy);
            }
            return proxies;

        } catch (Throwable thr) {
            // Any failure discards the whole chain. NoSuchElementException carries no useful text,
            // so a truncated chain logs only the syntax hint.
            String msg = (thr instanceof NoSuchElementException) ? "" : thr.getMessage();
            console.logConsole("Proxy error: syntax: PROXY:*SYSTEM or PROXY:proxy[:proxy2:...], " +
                    "where \"proxy\" is \"host:port\", \"*SOCKS:host:port\" or \"*DIRECT\": " + msg);
            return null;
        }
    }

    /**
     * Loads the system-wide deployment configuration and the per-user deployment properties.
     * Also sets individual system properties for values in the deployment files that aren't
     * already present.
     *
     * @return <code>true</code> if the deployment properties were loaded or proxy settings
     * were already present, else <code>false</code>
     */
    public static boolean initDeployData(ILogConsole console) {
        try {
            // Don't process deployment properties file if Proxy settings are already available
            if (System.getProperty("deployment.proxy.type") != null) {
                // An existing deployment.proxy.type means the properties are already in place;
                // deploymentDir is not assigned on this path.
                return true;
            }

            Properties props, privateProps;
            String configFile;
            File propertiesFile;
            URL dpropsUrl;

            // Determine system-wide deployment configuration file
            if (Plaf.isWindows) {
                StringBuilder sb = new StringBuilder();
                sb.append(System.getenv("windir"));
                sb.append("\\Sun\\Java\\Deployment\\deployment.config");
                configFile = sb.toString();
            } else if (Plaf.isMac) {
                configFile = "/System/Library/Frameworks/JavaVM.framework/Home/deployment.config";
            } else {
                configFile = "/etc/.java/deployment/deployment.config";
            }
            propertiesFile = new File(configFile);

            // If a system-wide configuration file was not found in OS directory, try the Java library directory
            if (! propertiesFile.isFile()) {
                StringBuilder sb = new StringBuilder();
                sb.append(System.getProperty("java.home"));
                sb.append(File.separatorChar);
                sb.append("lib");
                sb.append(File.separatorChar);
                // configFile holds only the lib directory here; the file name is appended on the
                // next line.
                configFile = sb.toString();
                propertiesFile = new File(configFile + "deployment.config");
            }

            // System-wide deployment configuration determined, read and process
            props = null;
            boolean mandatoryDpc = false;
            if (propertiesFile.isFile()) {
                props = new Properties();
                try (FileReader in = new FileReader(propertiesFile)) {
                    props.load(in);
                    // The mandatory flag comes from deployment.config itself and is read before
                    // props is replaced.
                    mandatoryDpc = props.getProperty("deployment.system.config.mandatory", "false")
                            .equalsIgnoreCase("true");
                }

                dpropsUrl = null;
                try {
                    // Generate URL to the specified system-level deployment properties file
                    dpropsUrl = new URL(props.getProperty("deployment.system.config"));
                    // props is replaced only after the URL is built. A missing or malformed
                    // deployment.system.config leaves the deployment.config entries in props, and
                    // they are merged into the per-user properties below.
                    props = new Properties();

                    // Load system-level deployment properties
                    console.logConsole("Loading System-level deployment configuration from " + dpropsUrl);
                    try (InputStream in = dpropsUrl.openStream()) {
                        props.load(in);
                    }
                }
                catch (Exception e) {
                    if (mandatoryDpc) {
                        String msg = "Mandatory deployment.system.config file at URL " + dpropsUrl +
                                " couldn't be loaded";
                        console.logConsole(msg);
                        // This Error is caught by the Throwable handler at the end, so the method
                        // logs it and returns false rather than propagating it.
                        throw new Error(msg, e);
                    }
                }
            }

            // Find the per-user deployment properties file
            if (! Plaf.isWindows) {
                if (Plaf.isMac) {
                    configFile = "/Library/Caches/Java/deployment.properties";
                } else {
                    configFile = "/.java/deployment/deployment.properties";
                }
                // HOME is prefixed to a path that already starts with '/'.
                propertiesFile = new File(System.getenv("HOME") + configFile);
            } else {
                // Windows looks below APPDATA first, then in the LocalLow and Local directories
                String dir = System.getenv("APPDATA");
                configFile = dir + "\\Sun\\Java\\Deployment\\deployment.properties";
                propertiesFile = new File(configFile);
                if (! propertiesFile.isFile()) {
                    // These candidates step up one level from APPDATA into its sibling
                    // directories.
                    propertiesFile = new File(dir + "\\..\\LocalLow" +
                            "\\Sun\\Java\\Deployment\\deployment.properties");
                    if (! propertiesFile.isFile()) {
                        propertiesFile = new File(dir + "\\..\\Local" +
                                "\\Sun\\Java\\Deployment\\deployment.properties");
                    }
                }
            }
            if (! propertiesFile.isFile()) {
                console.logConsole("Cannot locate Java deployment properties file deployment.properties");
                return false;
            }
            deploymentDir = propertiesFile.getPath();
            // Keeps the trailing separator that the keystore paths append to:
            // ".../deployment/deployment.properties" gives ".../deployment/".
            deploymentDir = deploymentDir.substring(0, deploymentDir.lastIndexOf(File.separatorChar) + 1);

            // Load deployment properties
            privateProps = new Properties();
            try (BufferedReader in = new BufferedReader(new FileReader(propertiesFile))) {
                privateProps.load(in);
            }

            // If both system-wide and per-user deployment properties is loaded,
            // override per-user properties with system-wide ones.
            if (props != null) {
                // Keys from the system-level file replace the same keys in the per-user file.
                privateProps.putAll(props);
            }

            // Add all properties to the Java System properties that aren't already set
            for (Map.Entry<Object, Object> entry : privateProps.entrySet()) {
                String key = entry.getKey().toString();
                // Properties already set, such as -D options, win over both files.
                if (System.getProperty(key) == null) {
                    System.setProperty(key, entry.getValue().toString());
                }
            }

            // Success; Java deployment properties loaded
            console.logConsole("\nJava deployment properties loaded successfully from " + propertiesFile);
            return true;

        } catch (Exception e) {
            console.logConsole("Failure loading Java deployment properties: " + e.getMessage());
        } catch (Throwable thr) {
            console.logConsole("Error loading Java deployment properties!");
            thr.printStackTrace();
        }
        return false;
    }

    /**
     * Gets specified "deployment.proxy.*" flag value.
     *
     * @param flag Proxy flag name, appended to "deployment.proxy.".
     * @param defaultValue The default value if the property is not set.
     * @return <code>true</code> if the property is set to "true", <code>false</code> if
     * set to "false" and the default value otherwise.
     */
    private static boolean readProxyFlag(String flag, boolean defaultValue) {
        String value = System.getProperty("deployment.proxy." + flag);
        if (value != null) {
            if (value.equalsIgnoreCase("true")) {
                return true;
            } else if (value.equalsIgnoreCase("false")) {
                return false;
            }
        }
        // Any value other than "true" or "false", in any case, also yields the default.
        return defaultValue;
    }

    /**
     * Loads the proxy configuration from the deployment proxy System properties.
     * This method only sets up proxy <b>definitions</b>.
     *
     * @param verboseMode <code>true</code> if information about loaded proxies should
     * be printed on the standard output stream
     */
    private static void loadProxyConfig(ILogConsole console, boolean saveCertificates, boolean verboseMode) {
        // Reset current proxy definitions
        proxyConfigs.clear();
        // Every list is cleared on each call, so reloading replaces entries rather than appending
        // them. bypassLocal is not reset and keeps its old value when the type is 0.
        bypassHosts.clear();
        overrideHosts.clear();
        noHttpHosts.clear();
        noFtpHosts.clear();
        noSocksHosts.clear();

        // Check type of proxy configuration; 0 = Not used, 2 = Auto detect, negative = Unknown
        try {
            // A missing or non-numeric type gives 0 (no proxies), since parseInt throws on null. A
            // number outside -1..4 becomes -1 and is still processed: "7" gives -1, "abc" gives 0.
            proxyType = Integer.parseInt(System.getProperty("deployment.proxy.type"));
            if (proxyType < -1 || proxyType > 4) {
                proxyType = -1;
            }
        }
        catch (Exception e) {
            proxyType = 0;
        }
        if (proxyType == 0) {
            // No proxy configuration exists, leave immediately
            return;
        } else if (proxyType == 2) {
            // Automatic proxy configurations not currently supported
            console.logConsole(
                    "Automatic proxy detection is set and is not supported. " +
                            "The definitions are read from the Deployment Properties anyway"
            );
        } else if (proxyType < 0) {
            // Unknown proxy configuration type
            console.logConsole(
                    "Unknown proxy detection is set. " +
                            "The definitions are read from the Deployment Properties anyway"
            );
        }
        bypassLocal = readProxyFlag("bypass.local", false);
        if (verboseMode) {
            System.out.println("\nDeployment proxy information:\n - bypass local hosts = " + bypassLocal);
        }

        // Load a list with host to which no proxy should be used for
        StringTokenizer tkns = new StringTokenizer(System.getProperty("deployment.proxy.bypass.list", ""), ",;| ");
        // Entries are split on comma, semicolon, pipe or space and stored in lowercase, the form
        // matchesHostList compares against.
        String host;
        while (tkns.hasMoreTokens()) {
            host = tkns.nextToken();
            if (! host.isEmpty()) {
                if (verboseMode) {
                    System.out.println(" - bypass host " + host);
                }
                bypassHosts.add(host.toLowerCase());
            }
        }

        // Also load a list of individual proxy overrides
        tkns = new StringTokenizer(System.getProperty("deployment.proxy.override.hosts", ""), ",;| ");
        while (tkns.hasMoreTokens()) {
            host = tkns.nextToken();
            if (! host.isEmpty()) {
                if (verboseMode) {
                    System.out.println(" - overridden host " + host);
                }
                overrideHosts.add(host.toLowerCase());
            }
        }

        // Load lists of exceptions where no proxies should be used specifically
        tkns = new StringTokenizer(System.getProperty("http.nonProxyHosts", ""), ",;| ");
        // http.nonProxyHosts is the standard Java property, normally '|'-separated; the wider
        // separator set here also accepts that.
        while (tkns.hasMoreTokens()) {
            host = tkns.nextToken();
            if (! host.isEmpty()) {
                if (verboseMode) {
                    System.out.println(" - non-HTTP host " + host);
                }
                noHttpHosts.add(host.toLowerCase());
            }
        }
        tkns = new StringTokenizer(System.getProperty("ftp.nonProxyHosts", ""), ",;| ");
        while (tkns.hasMoreTokens()) {
            host = tkns.nextToken();
            if (! host.isEmpty()) {
                if (verboseMode) {
                    System.out.println(" - non-FTP host " + host);
                }
                noFtpHosts.add(host.toLowerCase());
            }
        }
        tkns = new StringTokenizer(System.getProperty("socksNonProxyHosts", ""), ",;| ");
        while (tkns.hasMoreTokens()) {
            host = tkns.nextToken();
            if (! host.isEmpty()) {
                if (verboseMode) {
                    System.out.println(" - non-Socks host " + host);
                }
                noSocksHosts.add(host.toLowerCase());
            }
        }

        // Fill proxy list with defined proxies in deployment.properties
        boolean same = false;
        // "same" is honoured only for type 1; other types use the per-protocol fallbacks.
        if (proxyType == 1) {
            same = readProxyFlag("same", false);
            if (same && verboseMode) {
                System.out.println(" - all proxies share same definitions");
            }
        }
        // Fallback order: http takes the socks hosts if no http hosts are set. With "same" set,
        // https and ftp try their own hosts, then http, then socks; without it, their own hosts,
        // then socks. Example: same=true and only deployment.proxy.http.host=p gives p on port
        // 8080 for http, https and ftp.
        addProxyEntries(verboseMode, "http", "socks", null, 8080, 1080, 0);
        if (same) {
            addProxyEntries(verboseMode, "https", "http", "socks", 8080, 8080, 1080);
        } else {
            addProxyEntries(verboseMode, "https", "socks", null, 8080, 1080, 0);
        }
        if (same) {
            addProxyEntries(verboseMode, "ftp", "http", "socks", 8080, 8080, 1080);
        } else {
            addProxyEntries(verboseMode, "ftp", "socks", null, 8080, 1080, 0);
        }
        addProxyEntries(verboseMode, "socks", null, null, 1080, 0, 0);
    }

    /**
     * Loads proxy configuration entries from the deployment proxy properties for a
     * protocol, and adds them to the class' proxy list.
     *
     * @param verboseMode <code>true</code> if proxy entry details should be displayed,
     * else <code>false</code>
     * @param host Host parameter name (protocol)
     * @param host2 Alternative (if 1 not defined) host parameter name (protocol)
     * @param host3 Alternative (if 1 and 2 not defined) host parameter name (protocol)
     * @param defaultPort Default port number for "host" parameter
     * @param defaultPort2 Default port number for "host2" parameter, if defined
     * @param defaultPort3 Default port number for "host3" parameter, if defined
     */
    private static void addProxyEntries(boolean verboseMode, String host, String host2, String host3,
                                        int defaultPort, int defaultPort2, int defaultPort3) {
        String paramName = "deployment.proxy." + host;
        StringTokenizer tknsHosts = new StringTokenizer(System.getProperty(paramName + ".host", ""), ",;| ");
        String protoType = host;
        // The fallback prefix is used only when the preferred one lists no hosts. The port
        // property is then read from that same prefix, and the default port switches with it.
        if (tknsHosts.countTokens() == 0 && host2 != null) {
            paramName = "deployment.proxy." + host2;
            tknsHosts = new StringTokenizer(System.getProperty(paramName + ".host", ""), ",;| ");
            protoType = host2;
            defaultPort = defaultPort2;
            if (tknsHosts.countTokens() == 0 && host3 != null) {
                paramName = "deployment.proxy." + host3;
                tknsHosts = new StringTokenizer(System.getProperty(paramName + ".host", ""), ",;| ");
                protoType = host3;
                defaultPort = defaultPort3;
            }
        }
        // Ports pair with hosts by position. With hosts "a,b" and ports "3128", a gets 3128 and b
        // gets the default port.
        StringTokenizer tknsPorts = new StringTokenizer(System.getProperty(paramName + ".port", ""), ",;| ");

        int port;
        ProxyConfig proxCfg;
        while (tknsHosts.hasMoreTokens()) {
            String proxyHost = tknsHosts.nextToken();
            port = defaultPort;

            // If a corresponding port exist, try to parse it; if not valid, use default port value
            try {
                // A bad or out-of-range port still consumes its token, so later hosts keep their
                // pairing, and the default port is used. Accepted ports are 1 to 65534.
                int port2 = Integer.parseInt(tknsPorts.nextToken());
                if (port2 > 0 && port2 < 65535) {
                    port = port2;
                }
            } catch (Exception e) {
            }

            // Add proxy entry to list
            proxCfg = new ProxyConfig();
            // host keeps the requesting protocol, while the proxy type follows the protocol whose
            // hosts were used. An https entry taken from the socks hosts therefore becomes a SOCKS
            // proxy tagged "https", and selectProxies matches it against https URLs.
            proxCfg.host = host;
            proxCfg.proxy = new Proxy(protoType.equals("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
                    new InetSocketAddress(proxyHost, port));
            proxyConfigs.add(proxCfg);
            if (verboseMode) {
                System.out.println(" - " + host + ' ' + proxCfg.proxy);
            }
        }
    }

    /**
     * Retrieves a list of proxies valid for the host in the <code>URL</code>.
     * The order of the returned proxies is:<br>
     *<ul>
     *  <li>HTTP proxies from the user proxy list.
     *  <li>HTTP proxies from deployment.properties matching the protocol, if system proxies
     *  are used and the host is not in the non-proxy host list of the protocol.
     *  <li>SOCKS proxies from the user proxy list.
     *  <li>SOCKS proxies from deployment.properties matching the protocol, if system proxies
     *  are used and the host is not in the socksNonProxyHosts list.
     *</ul>
     * No proxies (<code>null</code>) are returned for a direct connection, a missing host or the
     * local host, nor for a bypassed or (with bypassLocal set) local host that is not overridden.
     *
     * @param url The URL
     * @param userProxies Proxies defined by the PROXY parameter, or <code>null</code>
     * @return A list of proxies valid for the host in the <code>URL</code>
     */
    static ArrayList<Proxy> selectProxies(URL url, ArrayList<Proxy> userProxies) {
        // If no proxy configuration (direct host connection) was loaded, return immediately
        if (directConnection) {
            // directConnection is set by processProxyParam: true when the PROXY parameter is
            // missing or its chain holds only DIRECT entries.
            return null;
        }

        // Return immediately if host is missing in URL
        String host = url.getHost();
        if (host == null || host.isEmpty()) {
            return null;
        }
        host = host.toLowerCase();

        // Use direct connection if local host
        if (Utilities.isLocalhost(host)) {
            // The local host returns null before the override check, so listing it among the
            // override hosts does not route it through a proxy.
            return null;
        }
        // An override entry beats both the bypass list and bypassLocal: a host found in both the
        // override and the bypass lists still gets proxies.
        if (! isOverriddenHost(host) && (isBypassHost(host) ||
                (bypassLocal && Utilities.isLocalAddress(host)))) {
            return null;
        }

        // Everything after this goes through a proxy, so reserve a list of <code>Proxy</code>'s
        ArrayList<Proxy> proxies = new ArrayList<>();

        // First, append any HTTP proxies defined by the user through PROXY parameter
        if (userProxies != null) {
            // From here on a non-null list is returned, possibly empty, while the earlier exits
            // return null.
            for (Proxy proxy : userProxies) {
                if (proxy.type() == Proxy.Type.HTTP) {
                    proxies.add(proxy);
                }
            }
        }

        // Second: Appends all HTTP proxies from deployment.properties, in order (except if host is redirected to direct)
        String protocol = url.getProtocol().toLowerCase();
        // Deployment-property proxies are added only after PROXY:*SYSTEM has set useSystemProxies.
        // The match is on conf.host, the requesting protocol, not on where the host came from.
        if (useSystemProxies) {
            for (ProxyConfig conf : proxyConfigs) {
                // Only http and ftp consult a non-proxy list here; https and other protocols add
                // every matching HTTP entry.
                if ((protocol.equals(conf.host)) && conf.proxy.type() == Proxy.Type.HTTP &&
                        (! protocol.equals("http") || ! isNonHttpHost(host)) &&
                        (! protocol.equals("ftp") || ! isNonFtpHost(host))) {
                    proxies.add(conf.proxy);
                }
            }
        }

        // Third, append any SOCKS proxies defined by user
        if (userProxies != null) {
            for (Proxy proxy : userProxies) {
                if (proxy.type() == Proxy.Type.SOCKS) {
                    proxies.add(proxy);
                }
            }
        }

        // Fourth: Append all SOCKS proxies from deployment.properties that matches both the protocol and host
        if (useSystemProxies && ! isNonSocksHost(host)) {
            // socksNonProxyHosts, unlike the HTTP and FTP lists, applies to every protocol.
            for (ProxyConfig conf : proxyConfigs) {
                if (protocol.equals(conf.host) && conf.proxy.type() == Proxy.Type.SOCKS) {
                    proxies.add(conf.proxy);
                }
            }
        }

        // Return list of proxies (possibly empty)
        return proxies;
    }

    /**
     * Returns <code>true</code> if the host or IP is matched by a host in the
     * overriddenHosts list.
     *
     * @param host The host name (in lowercase)
     * @return <code>true</code> if the host or IP is matched by a host in the
     * overriddenHosts list
     */
    private static boolean isOverriddenHost(String host) {
        return matchesHostList(host, overrideHosts);
    }

    /**
     * Returns <code>true</code> if the host or IP is matched by a host in the
     * noHttpHosts list.
     *
     * @param host The host name (in lowercase)
     * @return <code>true</code> if the host or IP is matched by a host in the
     * noHttpHosts list
     */
    private static boolean isNonHttpHost(String host) {
        return matchesHostList(host, noHttpHosts);
    }

    /**
     * Returns <code>true</code> if the host or IP is matched by a host in the
     * noFtpHosts list.
     *
     * @param host The host name (in lowercase)
     * @return <code>true</code> if the host or IP is matched by a host in the
     * noFtpHosts list
     */
    private static boolean isNonFtpHost(String host) {
        return matchesHostList(host, noFtpHosts);
    }

    /**
     * Returns <code>true</code> if the host or IP is matched by a host in the
     * noSocksHosts list.
     *
     * @param host The host name (in lowercase)
     * @return <code>true</code> if the host or IP is matched by a host in the
     * noSocksHosts list
     */
    private static boolean isNonSocksHost(String host) {
        return matchesHostList(host, noSocksHosts);
    }

    /**
     * Returns <code>true</code> if the host or IP is matched by a host in the
     * bypassHosts list.
     *
     * @param host The host name (in lowercase)
     * @return <code>true</code> if the host or IP is matched by a host in the
     * bypassHosts list
     */
    private static boolean isBypassHost(String host) {
        return matchesHostList(host, bypassHosts);
    }

    /**
     * Returns <code>true</code> if the host or IP is matched by a host in the
     * hostList.
     *
     * @param host The host name (in lowercase)
     * @return <code>true</code> if the host or IP is matched by a host in the
     * hostList
     */
    private static boolean matchesHostList(String host, ArrayList<String> hostList) {
        // Ensure host is lowercase
        host = host.toLowerCase();

        // First check host name
        for (String matchHost : hostList) {
            // Entries act as patterns for WindowsLikeFilenameFilter.isMatching. They are compared
            // with the lowercased host first, then with its addresses and their names.
            if (WindowsLikeFilenameFilter.isMatching(host, matchHost)) {
                return true;
            }
        }

        // Second, check corresponding IP addresses, both as-is and its hostname
        try {
            // Any lookup failure is swallowed and counts as no match.
            InetAddress lookup[] = Utilities.getAllByName(host);
            String host2;
            for (InetAddress addr : lookup) {
                host2 = addr.getHostAddress();
                // Skips an address equal to the host, which the first loop already tried.
                if (! host2.equals(host)) {
                    for (String matchHost : hostList) {
                        if (WindowsLikeFilenameFilter.isMatching(host2, matchHost)) {
                            return true;
                        }
                    }
                }
                String hostName = Utilities.getHostName(addr);
                // Skips names identical to the address or the host, since those were already
                // compared.
                if (! hostName.equals(host2)) {
                    if (! hostName.equals(host)) {
                        for (String matchHost : hostList) {
                            if (WindowsLikeFilenameFilter.isMatching(hostName, matchHost)) {
                                return true;
                            }
                        }
                    }
                }
            }
        } catch (Throwable thr) {
        }

        // Not found in defined host list
        return false;
    }

    /**
     * Gets the sets of X.509 certificates from the system and per-user JKS keystores:
     * index 0 the CA certificates, index 1 the JSSE trusted certificates and index 2
     * the code signing trusted certificates. The sets are loaded once and then cached.
     *
     * @param includeUserCerts <code>true</code> if the certificates of the system CA keystores
     * should be listed when loaded, else <code>false</code>
     * @return The array of <code>HashSet</code>s with <code>X509Certificate</code> objects
     */
    public static HashSet<X509Certificate>[] getCertificates(ILogConsole console, boolean includeUserCerts) {
        // If certificates have already been loaded, return internal set
        if (certificates != null) {
            // The sets are cached after the first call, so includeUserCerts affects only that
            // first load.
            return certificates;
        }

        // System keystores are located in the lib/security subdirectory of java.home
        String keystorePath = System.getProperty("java.home") + File.separatorChar +
                "lib" + File.separatorChar + "security" + File.separatorChar;

        // Per-user certificate keystores are located in a fixed subdirectory under Deployment Data
        String userKeyStorePath = deploymentDir +
                "security" + File.separatorChar;

        // Only the two system CA stores pass includeUserCerts; every other store passes true, so
        // its subjects are listed. Index 0 merges four stores and indexes 1 and 2 two each;
        // duplicates collapse in the HashSet.
        certificates = new HashSet[3];

        // Load CA certificates from system's and user's keystores
        certificates[0] = loadCertificates(console, includeUserCerts, "System CA",
                "deployment.system.security.cacerts", keystorePath + "cacerts");
        certificates[0].addAll(loadCertificates(console, includeUserCerts, "System JSSE CA",
                "deployment.system.security.jssecacerts", keystorePath + "jssecacerts"));
        certificates[0].addAll(loadCertificates(console, true, "User CA",
                "deployment.user.security.trusted.cacerts", userKeyStorePath + "trusted.cacerts"));
        certificates[0].addAll(loadCertificates(console, true, "User JSSE CA",
                "deployment.user.security.trusted.jssecacerts", userKeyStorePath + "trusted.jssecacerts"));

        // JSSE trusted certificates
        certificates[1] = loadCertificates(console, true, "System JSSE Trusted",
                "deployment.system.security.trusted.jssecerts", keystorePath + "trusted.jssecerts");
        certificates[1].addAll(loadCertificates(console, true, "User JSSE Trusted",
                "deployment.user.security.trusted.jssecerts", userKeyStorePath + "trusted.jssecerts"));

        // Trusted code signing certificates
        certificates[2] = loadCertificates(console, true, "System Trusted (Code Signing)",
                "deployment.system.security.trusted.certs", keystorePath + "trusted.certs");
        certificates[2].addAll(loadCertificates(console, true, "User Trusted (Code Signing)",
                "deployment.user.security.trusted.certs", userKeyStorePath + "trusted.certs"));

        return certificates;
    }

    /**
     * Returns the system-wide and per-user client authentication keystore file names,
     * taken from the deployment properties or defaulting to the java.home security
     * directory and the deployment security directory.
     *
     * @return A <code>String</code> array of system-wide and per-user client authentication
     * keystore file names
     */
    public static String[] getClientCertificatesKeystoreFileNames() {
        // The properties, when set, replace the default paths; the per-user default is built on
        // deploymentDir.
        return new String[] {
                // First: System-wide keystore location
                System.getProperty("deployment.system.security.trusted.clientauthcerts",
                        System.getProperty("java.home") + File.separatorChar + "lib" +
                                File.separatorChar + "security" + File.separatorChar + "trusted.clientcerts"),
                System.getProperty("deployment.user.security.trusted.clientauthcerts",
                        deploymentDir + "security" + File.separatorChar + "trusted.clientcerts")
        };
    }

    /**
     * Loads a set of valid X.509 certificates from a JKS Keystore file.
     *
     * @param includeAll <code>true</code> if the subject names of the loaded certificates
     * should be listed, else <code>false</code>
     * @param name Certificate store identifier, used for messages
     * @param property The system property that may hold the path to the keystore file
     * @param defFilename Default keystore location, if property value does not exist
     * @return <code>HashSet</code> with valid certificates
     */
    private static HashSet<X509Certificate> loadCertificates(ILogConsole console, boolean includeAll, String name,
                                                             String property, String defFilename) {
        HashSet<X509Certificate> certs = new HashSet<>();
        String sName, certName;
        X509Certificate x509Cert;
        File keysFile;
        try {
            // The property, when set, replaces the default path.
            defFilename = System.getProperty(property, defFilename);
            keysFile = new File(defFilename);
            // A missing file yields an empty set without any message.
            if (keysFile.exists()) {
                KeyStore keystore = KeyStore.getInstance("JKS");     // Or JCEKS, that also supports SecretKeys
                try (BufferedInputStream is = new BufferedInputStream(new FileInputStream(keysFile))) {
                    // A null password loads the keystore without checking its integrity.
                    keystore.load(is, null);
                }

                // Read and parse certificates
                boolean logOut = true;
                Enumeration<String> aliases = keystore.aliases();
                while (aliases.hasMoreElements()) {
                    certName = aliases.nextElement();
                    try {
                        // Entries without a certificate, non-X.509 certificates, and expired or
                        // not-yet-valid ones throw here and are skipped by the catch below.
                        x509Cert = (X509Certificate) keystore.getCertificate(certName);
                        x509Cert.checkValidity();                 // Throws exception (expired certificates are ignored)
                        certs.add(x509Cert);

                        // Write detected certificate's subject names if this mode is enabled
                        if (includeAll) {
                            // Write name of keystore before writing subject names
                            if (logOut) {
                                // The store name is logged once, just before the first listed
                                // subject; a store with no valid certificates prints nothing.
                                console.logConsole('\n' + name + ":");
                                logOut = false;
                            }

                            // Get the subject name of the certificate
                            sName = "Subject name: " + x509Cert.getSubjectDN();

                            // Write the Subject name
                            System.out.println(" - " + sName);
                        }
                    }
                    catch (Exception e) {
                        // Skip entries without a valid certificate
                    }
                }
            }
        } catch (Throwable thr) {
            // On failure, the certificates gathered so far are returned.
            System.out.println("Failed loading " + name + " certificates from " + defFilename + ": " + thr);
        }
        return certs;
    }
}
