package drarania.util.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Finds the HTTP proxy that Java's default ProxySelector gives for a URL.
 */
public final class ProxyIdentifier {
	private static String host;
	private static int port;

	/** True when a HTTP proxy serves url; its address is then kept for getHost and getPort. */
	public static boolean detect(String url) throws URISyntaxException {
		for (Proxy p : ProxySelector.getDefault().select(new URI(url))) {
			if (p.type() == Proxy.Type.HTTP && p.address() instanceof InetSocketAddress) {
				InetSocketAddress a = (InetSocketAddress) p.address();
				host = a.getHostString();
				port = a.getPort();
				return true;
			}
		}
		return false;
	}

	public static String getHost() {
		return host;
	}

	public static int getPort() {
		return port;
	}
}
