package se.zenmelia.phantom.common;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ControlPanelTest {
    private final ProxySelector original = ProxySelector.getDefault();

    @After
    public void tearDown() {
        ProxySelector.setDefault(original);
    }

    private static Object proxiesFor(String host) throws Exception {
        return ProxySelector.getDefault().select(new URI("socket", null, host, 7890, "/", null, null));
    }

    /** The PROXY parameter: HTTP proxies before SOCKS ones, none for the local host or *DIRECT. */
    @Test
    public void proxyParameterSelectsProxies() throws Exception {
        ControlPanel.processProxyParam(text -> { }, "*SOCKS:socks.test:1080:web.test:8080", false, false);
        assertEquals(Arrays.asList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("web.test", 8080)),
                new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("socks.test", 1080))), proxiesFor("far.test"));
        assertEquals(Arrays.asList(Proxy.NO_PROXY), proxiesFor("localhost"));

        ControlPanel.processProxyParam(text -> { }, "*DIRECT", false, false);
        assertEquals(Arrays.asList(Proxy.NO_PROXY), proxiesFor("far.test"));
    }
}
