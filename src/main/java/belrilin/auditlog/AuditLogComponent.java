/*
 * Receives audit-log IQ stanzas, fans appended entries out to every configured repository, and
 * serves cached entries back to admins. processPacket scans each child of an iq in the audit-log
 * namespace and hands it to processAction, which runs "append" on set and "retrieve" on get.
 * setProperties builds the repository list from class names, and that list is read by both
 * actions. If no child is handled, the sender gets a feature-not-implemented error.
 */
package belrilin.auditlog;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import tigase.conf.ConfigurationException;
import tigase.osgi.ModulesManagerImpl;
import tigase.server.AbstractMessageReceiver;
import tigase.server.Packet;
import tigase.xml.Element;
import tigase.xmpp.Authorization;
import tigase.xmpp.PacketErrorTypeException;
import tigase.xmpp.StanzaType;
import tigase.xmpp.XMPPException;

/**
 * Component implementing audit log: stores appended entries in configured
 * repositories and allows admins to retrieve cached entries.
 */
public class AuditLogComponent extends AbstractMessageReceiver {

	private static final Logger log = Logger.getLogger(AuditLogComponent.class.getCanonicalName());

	
	protected static final String REPOSITORY_CLASSES_KEY = "repository-classes";
	private static final String[] DEF_REPOSITORY_CLASSES_VAL = { SLF4JRepository.class.getCanonicalName() };
	
	private static final String XMLNS = "http://tigase.org/protocol/auditlog";
	
	/**
	 * Replaced as a whole by setProperties; the copy-on-write list lets packet processing iterate
	 * over it while a new list is being installed.
	 */
	private List<LogRepository> repos = new CopyOnWriteArrayList<>();
	
	public AuditLogComponent() {
		this.setName("audit-log");
	}

	@Override
	public void processPacket(Packet packet) {
		try {
		boolean handled = false;
		if ("iq" == packet.getElemName()) {
			// Every matching child is processed, so one iq carrying both append and retrieve
			// children produces a reply for each handled one.
			for ( Element child : packet.getElement().getChildren() ) {
				if ( XMLNS != child.getXMLNS() ) 
					continue;
				try {
					handled |= processAction(packet, child);
				} catch ( XMPPException | NumberFormatException ex ) {
					handled = true;
					// A bad offset or limit number, or a failure inside an action, counts as
					// handled so that only this error goes back, not feature-not-implemented as
					// well.
					Packet result = Authorization.INTERNAL_SERVER_ERROR.getResponseMessage(packet, null, true);
					addOutPacket(result);
				}
			}
		}
		// Reached for non-iq packets, for iqs with no audit-log child, and for actions sent with
		// the wrong stanza type, since processAction returns false for those.
		if ( !handled ) {
			Packet result = Authorization.FEATURE_NOT_IMPLEMENTED.getResponseMessage(packet, null, true);
			addOutPacket(result);			
		}
		} catch (PacketErrorTypeException ex) {
			// Error responses cannot be built for packets that are themselves of type error, so
			// such packets are only logged.
			log.log(Level.FINEST, "could not send ''error'' result for ''error'' type packet = {0}", packet.toString());
		}
		
	}
	
	/**
	 * Returns true when it has dealt with the action, including when it has already queued a
	 * forbidden reply, and false to let processPacket answer feature-not-implemented.
	 */
	protected boolean processAction(Packet packet, Element actionEl) throws XMPPException {
		switch ( actionEl.getName() ) {
		case "append":
			if ( packet.getType() != StanzaType.set )
				return false;
			
			for ( Element entryEl : actionEl.getChildren() ) {
				// Entry.fromElement gives null for children not named "entry" and for entries with
				// no values, so those are skipped quietly.
				Entry entry = Entry.fromElement(entryEl);
				if ( entry == null )
					continue;
				// The same Entry instance is passed to each repository in list order.
				for ( LogRepository repo : repos )
					repo.append(entry);
			}
			return true;
		case "retrieve":
			if ( packet.getType() != StanzaType.get )
				return false;
		
			// Only admins may read the cache; the forbidden reply is queued here and true stops
			// the not-implemented fallback.
			if ( !isAdmin(packet.getStanzaFrom()) ) {
				addOutPacket(Authorization.FORBIDDEN.getResponseMessage(packet, null, true));
				return true;				
			}
			
			String offsetStr = actionEl.getAttributeStaticStr("offset");
			String limitStr = actionEl.getAttributeStaticStr("limit");
			// Missing attributes mean start at 0 and take everything (Integer.MAX_VALUE); a
			// non-numeric value throws NumberFormatException, which processPacket turns into
			// internal-server-error.
			int offset = offsetStr != null ? Integer.parseInt(offsetStr) : 0;
			int limit = limitStr != null ? Integer.parseInt(limitStr) : Integer.MAX_VALUE;
			Packet result = null;
			List<Entry> entries = null;
			// The first repository that returns a non-null list answers; SLF4JRepository always
			// returns null, so with only it configured the reply is item-not-found.
			for ( LogRepository repo : repos ) {
				entries = repo.getCachedEntries(offset, limit);
				if ( entries != null )
					break;
			}
			if ( entries != null ) {
				// The reply echoes the offsets used, so an omitted limit comes back as
				// "2147483647".
				Element entriesEl = new Element("entries", new String[] { "xmlns", "offset", "limit" }, new String[] { XMLNS, String.valueOf(offset), String.valueOf(limit) });
				for ( Entry entry : entries ) {
					entriesEl.addChild(entry.toElement());
				}
				result = packet.okResult(entriesEl, 0);
			}
			else {
				result = Authorization.ITEM_NOT_FOUND.getResponseMessage(packet, null, true);
			}
			if ( packet != null )
				addOutPacket(result);
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public String getDiscoDescription() {
		return "Audit Log Component";
	}

	@Override
	public Map<String,Object> getDefaults(Map<String,Object> params) {
		Map<String,Object> defs = super.getDefaults(params);
		defs.put(REPOSITORY_CLASSES_KEY, DEF_REPOSITORY_CLASSES_VAL);
		return defs;
	}

	@Override
	public void setProperties(Map<String,Object> props) throws ConfigurationException {
		super.setProperties(props);
		
		// A map holding a single entry leaves the current repository list untouched.
		if ( props.size() == 1 )
			return;
		
		if ( props.containsKey(REPOSITORY_CLASSES_KEY) ) {
			// The new list is filled completely before it replaces repos, so packets never see a
			// half-built set.
			List<LogRepository> tmp_repos = new CopyOnWriteArrayList<LogRepository>();
			String[] classes = (String[]) props.get(REPOSITORY_CLASSES_KEY);
			if ( classes != null ) {
				for ( String clsName : classes ) {
					try {
						Class<LogRepository> cls = (Class<LogRepository>) ModulesManagerImpl.getInstance().forName(clsName);
						LogRepository repo = cls.newInstance();
						Map<String, Object> params = new HashMap<String, Object>();
						// Per-repository settings are keys prefixed with the class's simple name,
						// e.g. "MemoryRepository/limit" reaches MemoryRepository as "limit".
						String prefix = cls.getSimpleName() + "/";
						for ( Map.Entry<String,Object> e : props.entrySet() ) {
							if ( !e.getKey().startsWith(prefix) )
								continue;
							String key = e.getKey().substring(prefix.length());
							params.put(key, e.getValue());
						}
						repo.initRepository(params);
						tmp_repos.add(repo);
					} catch ( Exception ex ) {
						// A class that cannot be loaded, instantiated or initialised is logged and
						// left out; the remaining classes are still added.
						log.log(Level.WARNING, "could initiate LogRepository instance for name " + clsName, ex);
					}
				}
			}
			this.repos = tmp_repos;
		}
	}
	
	protected Collection<LogRepository> getRepositories() {
		// Read-only view over the live list, so callers cannot add or remove repositories.
		return Collections.unmodifiableCollection(repos);
	}
	

}
