/*
 * Stores XEP-0292 vCards in dedicated tables through stored procedures, and leaves every other
 * user-data subnode to the inherited JDBC repository. The getData, setData and removeData
 * overrides route any subnode ending in "vcard-xep-0292" to retrieveVCard4Str, updateVCard4 and
 * removeVCard4, while findVCard4s and findUsersByVCard4s search those tables. Every method except
 * the two searches resolves the user's numeric UID first, and all of them fetch a prepared call
 * from data_repo, which exists only after initRepository has run. parseXml turns stored vCard text
 * back into elements.
 */
package belrilin.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import belrilin.xmpp.impl.VCard4_XEP0292;

import tigase.db.DBInitException;
import tigase.db.DataRepository;
import tigase.db.RepositoryFactory;
import tigase.db.TigaseDBException;
import tigase.db.UserNotFoundException;
import tigase.db.jdbc.JDBCRepository;
import tigase.xml.DomBuilderHandler;
import tigase.xml.Element;
import tigase.xml.SimpleParser;
import tigase.xml.SingletonFactory;
import tigase.xmpp.BareJID;

public class Repository extends JDBCRepository {

	/**
	 * Each call string is also the key under which initRepository registers it and later methods
	 * fetch it from data_repo. The number of ? marks must match the parameters bound below: seven
	 * for the update, nine for each search.
	 */
	private final static String VCARD4_UPDATE = "{ call TigVCard4UpdateVCard(?,?,?,?,?,?,?) }";
	private final static String VCARD4_REMOVE = "{ call TigVCard4RemoveVCard(?) }";
	private final static String VCARD4_RETRIEVE = "{ call TigVCard4RetrieveVCard(?) }";
	private final static String VCARD4_FIND = "{ call TigVCard4FindVCard(?,?,?,?,?,?,?,?,?) }";
	private final static String VCARD4_FIND_JIDS = "{ call TigVCard4FindJids(?,?,?,?,?,?,?,?,?) }";
	private final static String VCARD4_EMAILS_CLEAR = "{ call TigVCard4RemoveEmails(?) }";
	private final static String VCARD4_EMAIL_ADD = "{ call TigVCard4AddEmail(?,?) }";
	private final static String VCARD4_PHONES_CLEAR = "{ call TigVCard4RemovePhones(?) }";
	private final static String VCARD4_PHONE_ADD = "{ call TigVCard4AddPhone(?,?) }";
	
	/**
	 * One parser shared by every instance; parseXml gives each call its own DomBuilderHandler so
	 * separate parses keep their results apart.
	 */
	private static final SimpleParser parser = SingletonFactory.getParserInstance();
	
	/**
	 * A second data repository on the same connection string, holding the vCard procedure calls;
	 * it stays null until initRepository succeeds.
	 */
	private DataRepository data_repo;
	
	@Override
	public void initRepository(final String connection_str, Map<String, String> params) throws DBInitException {
		// The parent is initialised first so that getUserUID, which the vCard methods rely on, is
		// ready.
		super.initRepository(connection_str, params);

		try {
			data_repo = RepositoryFactory.getDataRepository(null, connection_str, params);
			data_repo.initPreparedStatement(VCARD4_UPDATE, VCARD4_UPDATE);
			data_repo.initPreparedStatement(VCARD4_REMOVE, VCARD4_REMOVE);
			data_repo.initPreparedStatement(VCARD4_RETRIEVE, VCARD4_RETRIEVE);
			data_repo.initPreparedStatement(VCARD4_FIND, VCARD4_FIND);
			data_repo.initPreparedStatement(VCARD4_FIND_JIDS, VCARD4_FIND_JIDS);
			data_repo.initPreparedStatement(VCARD4_EMAILS_CLEAR, VCARD4_EMAILS_CLEAR);
			data_repo.initPreparedStatement(VCARD4_EMAIL_ADD, VCARD4_EMAIL_ADD);
			data_repo.initPreparedStatement(VCARD4_PHONES_CLEAR, VCARD4_PHONES_CLEAR);
			data_repo.initPreparedStatement(VCARD4_PHONE_ADD, VCARD4_PHONE_ADD);
				
		} 
		catch (Exception ex)
		{
			// Any failure while creating the repository or registering a call surfaces as a
			// DBInitException carrying the connection string.
			throw new DBInitException("Problem initializing jdbc connection: " + connection_str, ex);
		}		
	}
	
	@Override
	public String getData(BareJID user_id, String subnode, String key, String def) throws UserNotFoundException, TigaseDBException 
	{
		// Matching is by suffix, so "public/vcard-xep-0292" is routed here while
		// "vcard-xep-0292-old" goes to the parent; key is ignored for vCard subnodes.
		if (subnode != null && subnode.endsWith("vcard-xep-0292"))
		{
			String result = retrieveVCard4Str(user_id);
			// def is returned only when the user exists but no vCard text comes back; an unknown
			// user raises UserNotFoundException instead.
			if (result == null)
				result = def;
			return result;
		}
		else
			return super.getData(user_id, subnode, key, def);
	}	
	
	@Override
	public void setData(BareJID user_id, String subnode, String key, String value) throws UserNotFoundException, TigaseDBException 
	{
		if (subnode != null && subnode.endsWith("vcard-xep-0292"))
		{
			Element vcard = null;
			// A null value leaves vcard null, which stores a row with every column null and clears
			// the user's emails and phones rather than deleting the vCard.
			if (value != null) {
				Queue<Element> elems = parseXml(value);
				// Only the first top-level element of the value is stored; any that follow are
				// dropped.
				vcard = elems.poll();
			}
			updateVCard4(user_id, vcard);
		}
		else
			super.setData(user_id, subnode, key, value);
	}
	
	@Override
	public void removeData(BareJID user_id, String subnode, String key) throws UserNotFoundException, TigaseDBException 
	{
		if (subnode != null && subnode.endsWith("vcard-xep-0292"))
		{
			removeVCard4(user_id);
		}
		else 
			super.removeData(user_id, subnode, key);		
	}
	
	/**
	 * Flattens a vCard element into the searchable columns and passes them, along with the element
	 * itself, to the overload below.
	 */
	public void updateVCard4(BareJID user_id, Element vcard) throws TigaseDBException, UserNotFoundException {
		
		String name = null, title = null, company = null, department = null;
		List<String> emails = new ArrayList<String>(), phones = new ArrayList<String>();
		String summary = null;

		if (vcard != null) {
			name = vcard.getChildCDataStaticStr(VCard4_XEP0292.FULLNAME_PATH);
			title = vcard.getChildCDataStaticStr(VCard4_XEP0292.TITLE_PATH);
			company = vcard.getChildCDataStaticStr(VCard4_XEP0292.COMPANY_PATH);
			department = vcard.getChildCDataStaticStr(VCard4_XEP0292.DEPARTMENT_PATH);
			summary = vcard.getChildCDataStaticStr(VCard4_XEP0292.SUMMARY_PATH);
			// Emails and phones are gathered from every direct child in document order, and empty
			// strings are skipped; for example, two children that each hold an email sub-path
			// yield a two-entry emails array.
			if (vcard.getChildren() != null)
			for (Element child : vcard.getChildren()) {
				String email = child.getChildCDataStaticStr(VCard4_XEP0292.EMAIL_SUBPATH);
				String phone = child.getChildCDataStaticStr(VCard4_XEP0292.PHONE_SUBPATH);
				if (email != null && !email.isEmpty())
					emails.add(email);
				if (phone != null && !phone.isEmpty())
					phones.add(phone);
			}
		}
		updateVCard4(user_id, name, title, company, department, emails.toArray(new String[emails.size()]), 
				phones.toArray(new String[phones.size()]), summary, vcard);		
	}

	/**
	 * Writes the main row and then rewrites the email and phone lists, clearing each list before
	 * adding its entries. After a successful call the stored lists match the arrays passed, and a
	 * null array clears its list without adding anything.
	 */
	public void updateVCard4(BareJID user_id, 
			String name, String title, String company, String department,
			String[] emails, String[] phones, String summary, 
			Element vcard ) throws TigaseDBException, UserNotFoundException {
			
			long uid = getUserUID(user_id);
			// getUserUID yields -1 for an unknown user, and this is checked before any statement
			// is touched.
			if (uid == -1) {
				throw new UserNotFoundException("User does not exist: " + user_id);
			}
			try {
				String vcardStr = vcard != null ? vcard.toString() : null;
				PreparedStatement stmt = data_repo.getPreparedStatement(user_id, VCARD4_UPDATE);
				// Each statement from data_repo is locked while its parameters are bound and
				// executed, so two threads sharing a statement cannot interleave their bindings.
				synchronized (stmt) {
					stmt.setLong(1, uid);
					stmt.setString(2, name);
					stmt.setString(3, title);
					stmt.setString(4, company);
					stmt.setString(5, department);
					stmt.setString(6, summary);
					stmt.setString(7, vcardStr);
					stmt.execute();
				}
				stmt = data_repo.getPreparedStatement(user_id, VCARD4_EMAILS_CLEAR);
				synchronized (stmt) {
					stmt.setLong(1, uid);
					stmt.execute();
				}
				if (emails != null) {
					stmt = data_repo.getPreparedStatement(user_id, VCARD4_EMAIL_ADD);
					synchronized (stmt) {
						// All addresses go into one batch; an empty array adds nothing, so the
						// batch runs no commands.
						for (String email : emails) {
							stmt.setLong(1, uid);
							stmt.setString(2, email);
							stmt.addBatch();								
						}
						stmt.executeBatch();
					} 
				}
				stmt = data_repo.getPreparedStatement(user_id, VCARD4_PHONES_CLEAR);
				synchronized (stmt) {
					stmt.setLong(1, uid);
					stmt.execute();
				}
				if (phones != null) {
					stmt = data_repo.getPreparedStatement(user_id, VCARD4_PHONE_ADD);
					synchronized (stmt) {
						for (String phone : phones) {
							stmt.setLong(1, uid);
							stmt.setString(2, phone);
							stmt.addBatch();								
						}
						stmt.executeBatch();
					}
				}
			} 
			catch (SQLException ex) {
				throw new TigaseDBException("Problem with update of vcard for user " + user_id, ex);
			}
		}
	
	public void removeVCard4(BareJID user_id) throws UserNotFoundException, TigaseDBException {
		long uid = getUserUID(user_id);
		if (uid == -1) {
			throw new UserNotFoundException("User does not exist: " + user_id);
		}
		try {
			PreparedStatement stmt = data_repo.getPreparedStatement(user_id, VCARD4_REMOVE);
			synchronized (stmt) {
				stmt.setLong(1, uid);
				stmt.execute();
			}
		} catch (SQLException ex) {
			throw new TigaseDBException("Problem with removing vcard for user " + user_id, ex);
		}		
	}	

	public String retrieveVCard4Str(BareJID user_id) throws TigaseDBException, UserNotFoundException {
		
		long uid = getUserUID(user_id);
		if (uid == -1) {
			throw new UserNotFoundException("User does not exist: " + user_id);
		}
		ResultSet rs = null;
		try {
			PreparedStatement stmt = data_repo.getPreparedStatement(user_id, VCARD4_RETRIEVE);
			synchronized (stmt) {
				stmt.setLong(1, uid);
				rs = stmt.executeQuery();
				if (rs.next()) {
					// Only the first column of the first row is read; when there is no row the
					// method falls through to return null.
					return rs.getString(1);
				}
			}
		} 
		catch (SQLException ex) {
			throw new TigaseDBException("Problem with retrieving vcard for user " + user_id, ex);
		}
		finally {
			// This also runs after the return inside the try; release receives only the result set
			// and no statement.
			data_repo.release(null, rs);
		}
		return null;
	}
	
	/**
	 * Returns null when no vCard is stored, otherwise the first element parsed from the stored
	 * text.
	 */
	public Element retrieveVCard4(BareJID user_id) throws TigaseDBException, UserNotFoundException {
		
		String vcardStr = retrieveVCard4Str(user_id);
		Queue<Element> elems = parseXml(vcardStr);
		if (elems == null)
			return null;

		return elems.poll();		
	}
	
	/**
	 * user_id serves only to pick the statement from data_repo and to label errors; it does not
	 * filter results. The filters, limit and offset are passed unchanged to the stored procedure.
	 */
	public List<Element> findVCard4s(BareJID user_id, String name, String title, String company, String department, String email, String phone, String summary, int limit, int offset) 
		throws TigaseDBException
	{
		ResultSet rs = null;
		List<Element> result = new ArrayList<Element>();
		try {
			PreparedStatement stmt = data_repo.getPreparedStatement(user_id, VCARD4_FIND);
			synchronized (stmt) {
				stmt.setString(1, name);
				stmt.setString(2, title);
				stmt.setString(3, company);
				stmt.setString(4, department);
				stmt.setString(5, email);
				stmt.setString(6, phone);
				stmt.setString(7, summary);
				stmt.setInt(8, limit);
				stmt.setInt(9, offset);
				rs = stmt.executeQuery();
				// Each row holds the vCard text in column 1 and its owner's JID in column 2. Rows
				// with null text are skipped, and every element parsed from a row is tagged with
				// that JID as a jid attribute.
				while (rs.next()) {
					String vcardStr = rs.getString(1);
					String jid = rs.getString(2);
					Queue<Element> vcardElems = parseXml(vcardStr);
					if (vcardElems == null)
						continue;
					Element elem;
					while ((elem = vcardElems.poll()) != null) {
						elem.setAttribute("jid", jid);
						result.add(elem);
					}
				}
			}
		} 
		catch (SQLException ex) {
			throw new TigaseDBException("Problem with searching for vcard by user " + user_id, ex);
		}
		finally {
			data_repo.release(null, rs);
		}
		return result;
	}
	
	/**
	 * Uses the same filters and paging as findVCard4s, but turns each row's first column into a
	 * BareJID instead of parsing vCard text.
	 */
	public List<BareJID> findUsersByVCard4s(BareJID user_id, String name, String title, String company, String department, String email, String phone, String summary,  int limit, int offset) 
			throws TigaseDBException
		{
			ResultSet rs = null;
			List<BareJID> result = new ArrayList<BareJID>();
			try {
				PreparedStatement stmt = data_repo.getPreparedStatement(user_id, VCARD4_FIND_JIDS);
				synchronized (stmt) {
					stmt.setString(1, name);
					stmt.setString(2, title);
					stmt.setString(3, company);
					stmt.setString(4, department);
					stmt.setString(5, email);
					stmt.setString(6, phone);
					stmt.setString(7, summary);
					stmt.setInt(8, limit);
					stmt.setInt(9, offset);
					rs = stmt.executeQuery();
					while (rs.next()) {
						String jid = rs.getString(1);
						result.add(BareJID.bareJIDInstanceNS(jid));
					}
				}
			} 
			catch (SQLException ex) {
				throw new TigaseDBException("Problem with searching for user jids by vcards by user " + user_id, ex);
			}
			finally {
				data_repo.release(null, rs);
			}
			return result;
		}
	/**
	 * Parses XML text into its top-level elements, returning null for null input so callers can
	 * treat a missing vCard as absent.
	 */
	private static Queue<Element> parseXml(String data) {
		if (data == null) {
			return null;
		}
		DomBuilderHandler domHandler = new DomBuilderHandler();
		char dta[] = data.toCharArray();
		parser.parse(domHandler, dta, 0, dta.length);
		return domHandler.getParsedElements();
	}
	
}
