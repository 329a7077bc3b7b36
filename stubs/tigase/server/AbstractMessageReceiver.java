// Stand-in of the XMPP server's API (not its code). A component: gets packets through processPacket and
// puts its replies into a queue that the server reads.
package tigase.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import tigase.conf.ConfigurationException;
import tigase.xmpp.BareJID;
import tigase.xmpp.JID;

public abstract class AbstractMessageReceiver {

	public static final String ADMINS_KEY = "admins";

	private final Queue<Packet> out = new ConcurrentLinkedQueue<>();
	private Set<BareJID> admins = new HashSet<>();
	private String name;

	public abstract void processPacket(Packet packet);

	public abstract String getDiscoDescription();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean addOutPacket(Packet packet) {
		return out.offer(packet);
	}

	/** The server's part: takes the next packet the component sent, or null. */
	public Packet pollOutPacket() {
		return out.poll();
	}

	public Map<String, Object> getDefaults(Map<String, Object> params) {
		Map<String, Object> defs = new HashMap<>();
		defs.put(ADMINS_KEY, new String[0]);
		return defs;
	}

	public void setProperties(Map<String, Object> props) throws ConfigurationException {
		String[] jids = (String[]) props.get(ADMINS_KEY);
		if (jids == null)
			return;
		Set<BareJID> tmp = new HashSet<>();
		for (String jid : jids)
			tmp.add(BareJID.bareJIDInstanceNS(jid));
		admins = tmp;
	}

	public boolean isAdmin(JID jid) {
		return jid != null && admins.contains(jid.getBareJID());
	}
}
