// Stand-in of the XMPP server's API (not its code).
package tigase.db;

import java.sql.SQLException;
import java.util.Map;

public class RepositoryFactory {

	/** A data repository on the JDBC URL resource; only the default class is served. */
	public static DataRepository getDataRepository(String className, String resource, Map<String, String> params)
			throws DBInitException {
		try {
			return new DataRepository(resource);
		} catch (SQLException ex) {
			throw new DBInitException("could not connect to " + resource, ex);
		}
	}
}
