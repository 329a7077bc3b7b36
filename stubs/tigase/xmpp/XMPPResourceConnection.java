// Stand-in of the XMPP server's API (not its code). A user's session: its connection, the JID it was authorized as, and its data. A session
// with no connection id is the server's own.
package tigase.xmpp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class XMPPResourceConnection {

	private final JID connectionId;
	private final Map<String, Object> sessionData = Collections.synchronizedMap(new HashMap<>());
	private JID jid;

	public XMPPResourceConnection(JID connectionId) {
		this.connectionId = connectionId;
	}

	/** The server's part once a login succeeded: the session acts for this full JID. */
	public void authorize(JID jid) {
		this.jid = jid;
	}

	public boolean isServerSession() {
		return connectionId == null;
	}

	public JID getConnectionId() throws NoConnectionIdException {
		if (connectionId == null)
			throw new NoConnectionIdException("server session has no connection id");
		return connectionId;
	}

	public boolean isAuthorized() {
		return jid != null;
	}

	public JID getJID() throws NotAuthorizedException {
		if (jid == null)
			throw new NotAuthorizedException("session is not authorized yet");
		return jid;
	}

	public String getResource() {
		return jid == null ? null : jid.getResource();
	}

	public boolean isUserId(BareJID bareJid) throws NotAuthorizedException {
		return getJID().getBareJID().equals(bareJid);
	}

	public Object getSessionData(String key) {
		return sessionData.get(key);
	}

	public void putSessionData(String key, Object value) {
		sessionData.put(key, value);
	}
}
