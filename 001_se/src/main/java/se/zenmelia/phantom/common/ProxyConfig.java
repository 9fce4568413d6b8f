package se.zenmelia.phantom.common;

import java.net.Proxy;

/**
 * A proxy from deployment.properties and the protocol it serves.
 */
public class ProxyConfig {
    // The protocol, such as "http" or "socks"
    public String host;
    public Proxy proxy;
}
