/*
 * Proxy selector installed as the JVM default, choosing proxies per URI and caching each choice by
 * protocol, host and port. select turns the URI into a URL, checks the cache, otherwise asks
 * ControlPanel.selectProxies with the configured proxies and caches any non-null answer. Empty
 * answers go to the selector that was default at construction, except for socket schemes, and end
 * at NO_PROXY. connectFailed reorders or drops the cached entry, and hands the failure to the
 * fallback only when no entry was found. The cache map is its own lock.
 */
package se.zenmelia.phantom.common;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class ProxyConfigurer extends ProxySelector {
	/**
	 * The constructor reads the current default before setDefault replaces it, so the old selector
	 * becomes the fallback.
	 */
	static void install(ArrayList<Proxy> configuredProxies, boolean debug) {
		ProxyConfigurer sel = new ProxyConfigurer(configuredProxies, debug);
		ProxySelector.setDefault(sel);
	}

	private static final List<Proxy> noProxyList = new ArrayList<Proxy>();
	static {
		noProxyList.add(Proxy.NO_PROXY);
	}

	private final ProxySelector fallbackSelector;
	private final HashMap<ProxyCacheKey, List<Proxy>> cache = new HashMap<ProxyCacheKey, List<Proxy>>();
	private final boolean debug;
	private final ArrayList<Proxy> configuredProxies;

	ProxyConfigurer(ArrayList<Proxy> configuredProxies, boolean debug) {
		this.debug = debug;
		ProxySelector defSelector = ProxySelector.getDefault();
		// Reinstalling reuses the earlier instance's fallback rather than wrapping it, so
		// selectors never nest.
		if (defSelector instanceof ProxyConfigurer) {
			defSelector = ((ProxyConfigurer)defSelector).fallbackSelector;
		}
		this.fallbackSelector = defSelector;
		// The list is copied, so later changes to the caller's list are not seen; null stays null.
		this.configuredProxies = (configuredProxies != null) ? new ArrayList<Proxy>(configuredProxies) : null;
	}

	/**
	 * Returns null for a null URI; socket and serversocket schemes become http URLs, other URIs
	 * convert directly.
	 */
	private static URL toUrl(URI uri)  throws MalformedURLException {
		if (uri == null ) {
			return null;
		}
		int port = uri.getPort();
		String authority = null;
		String hostname = uri.getHost();
		if (hostname == null) {
			// With no parsed host, the raw authority is split by hand, e.g. "user@h:8080" gives
			// host "h" and port 8080; a non-numeric port becomes -1.
			hostname = uri.getAuthority();
			if (hostname != null) {
				// strip off userinfo
				int atIndex = hostname.indexOf('@');
				if (atIndex >= 0) {
					hostname = hostname.substring(atIndex + 1);
				}
				int colonIndex = hostname.lastIndexOf(':');
				if (colonIndex >= 0) {
					try {
						port = Integer.parseInt(hostname.substring(colonIndex + 1));
					} catch (NumberFormatException ignore) {
						port = -1;
					}
					hostname = hostname.substring(0, colonIndex);
				}
			}
		}
		String protocol = uri.getScheme();
		if ("socket".equalsIgnoreCase(protocol) || "serversocket".equalsIgnoreCase(protocol)) {
			boolean bIPV6 = hostname != null && hostname.indexOf(':') >= 0;
			if (bIPV6) {
				// IPV6
				hostname = '[' + hostname + ']'; 
			}
			if (port >= 0) {
				// URL authority part needs the port
				hostname += ':' + String.valueOf(port);
			}
			authority = hostname;
			return new URL("http://"+authority+'/');
		}
		return uri.toURL();
	}


	@Override
	public List<Proxy> select(URI uri) {
		if (uri == null) {
			throw new IllegalArgumentException();
		}

		long t1 = System.currentTimeMillis();
		List<Proxy> proxyList = null;
		try {
			URL url = toUrl(uri);
			ProxyCacheKey cacheKey = new ProxyCacheKey(url);
			synchronized (cache) {
				proxyList = cache.get(cacheKey);
			}
			// Lookup and store are locked separately, so two threads may both compute a list; the
			// later put wins.
			if (proxyList == null) {
				long t2 = System.currentTimeMillis();
				if (debug) System.out.println("-> DeployProxySelector.List");
				
				proxyList = ControlPanel.selectProxies(url, configuredProxies);
				if (debug) System.out.println("<- DeployProxySelector.List time "+(System.currentTimeMillis()-t2));

				// Null answers are not cached and are asked again; empty lists are cached.
				if (proxyList != null) {
					synchronized (cache) {
						cache.put(cacheKey, proxyList);
					}
				}
			}
		} catch (Throwable e) {
			// Any failure is printed and treated as no answer, so the fallback path below still
			// runs.
			e.printStackTrace();
		}
		
		if (proxyList == null || proxyList.isEmpty()) {
			// Socket schemes are not handed to the fallback selector
			boolean isCustomProtocol = false;
			String protocol = uri.getScheme();
			if ("socket".equalsIgnoreCase(protocol) || "serversocket".equalsIgnoreCase(protocol)) {
				isCustomProtocol = true;
			}
			if (fallbackSelector != null && ! isCustomProtocol) {
				proxyList = fallbackSelector.select(uri);
			}
			if (proxyList == null || proxyList.isEmpty()) {
				// Best choice remains NO PROXY for this URI
				proxyList = noProxyList;
			}
		}
		if (debug) {
			logSelection(uri, proxyList);
			System.out.println(" - Proxy.select time = "+(System.currentTimeMillis() - t1)+" ms");
		}
		return proxyList;
	}

	private void logSelection(URI uri, List<Proxy> p) {
		String str = "URI " + uri + " selected ";
		if (p.size() > 1) {
			str += "proxies: ";
		} else {
			str += "proxy: ";
		}
		// Each proxy is appended followed by a space.
		for (Proxy aP : p) {
			str += aP.toString() + " ";
		}
		System.out.println(str);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
		if ((uri == null) || (sa == null) || (ioe == null)) {
			throw new IllegalArgumentException("Argument(s) null");
		}
		
		boolean bSuccess = false;
		try {
			URL failedUrl = toUrl(uri);
			bSuccess = markConnectFailed(failedUrl, sa);
		} catch (MalformedURLException e1) {
			// not known
			bSuccess = false;
		} catch (Throwable e) {
			e.printStackTrace();
			bSuccess = false;
		}

		// The fallback is told only when this selector had no cached entry or the URI could not be
		// converted.
		if (!bSuccess && fallbackSelector != null) {
			fallbackSelector.connectFailed(uri, sa, ioe);
		}
	}

	/**
	 * Rotates the failed proxy to the end, e.g. [A,B,C] failing at A becomes [B,C,A]. If it is
	 * already last or not listed, the entry is dropped so the next select recomputes.
	 */
	private boolean markConnectFailed(URL failedUrl, SocketAddress sa) {
		ProxyCacheKey cacheKey = new ProxyCacheKey(failedUrl);
		synchronized (cache) {
			List<Proxy> proxyList = cache.get(cacheKey);
			if (proxyList == null) {
				// not known
				return false;
			}

			int index = 0;
			for (Proxy proxy : proxyList) {
				if (!proxy.address().equals(sa)) {
					index++;
				} else if (index != proxyList.size() - 1) {
					// move the failed proxy to the end of the list
					proxyList.remove(index);
					proxyList.add(proxy);
					return true;
				} else {
					break;
				}
			}
			cache.remove(cacheKey);
			return true;
		}
	}
	
	private static class ProxyCacheKey {
		private String protocol;
		private String host;
		private int port;

		private ProxyCacheKey(URL url) {
			protocol = url.getProtocol();
			host = url.getHost();
			port = url.getPort();
			if (port < 0) {
				port = url.getDefaultPort();
			}
		}

		@Override
		public boolean equals(Object o) {
			if (! (o instanceof ProxyCacheKey)) {
				return false;
			}
			ProxyCacheKey obj = (ProxyCacheKey)o;
			return obj.port == port && obj.protocol.equals(protocol)
					&& obj.host.equalsIgnoreCase(host);
		}

		@Override
		public int hashCode() {
			int result = protocol != null ? protocol.hashCode() : 0;
			// The host is lower-cased for the hash to agree with the case-insensitive equals.
			result = 31 * result + (host != null ? host.toLowerCase().hashCode() : 0);
			return 31 * result + port;
		}
	} // class ProxyCacheKey

}
