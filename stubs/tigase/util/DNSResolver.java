// Stand-in of the XMPP server's API (not its code).
package tigase.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSResolver {

	public static String getDefaultHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			return "localhost";
		}
	}
}
