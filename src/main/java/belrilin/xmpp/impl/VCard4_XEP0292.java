package belrilin.xmpp.impl;

/**
 * Element paths into a XEP-0292 vCard (RFC 6351's XML form of vCard 4).
 */
public class VCard4_XEP0292 {

	/** Paths from the vcard root. */
	public static final String[] FULLNAME_PATH = { "vcard", "fn", "text" };
	public static final String[] TITLE_PATH = { "vcard", "title", "text" };
	public static final String[] COMPANY_PATH = { "vcard", "org", "text" };
	/** The department is kept in the extended property x-department. */
	public static final String[] DEPARTMENT_PATH = { "vcard", "x-department", "text" };
	public static final String[] SUMMARY_PATH = { "vcard", "note", "text" };

	/** Paths from one direct child of the vcard. */
	public static final String[] EMAIL_SUBPATH = { "email", "text" };
	public static final String[] PHONE_SUBPATH = { "tel", "uri" };
}
