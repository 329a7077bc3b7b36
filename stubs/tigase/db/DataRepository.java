// Stand-in of the XMPP server's API (not its code). One JDBC connection and its prepared calls, one per key.
package tigase.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tigase.xmpp.BareJID;

public class DataRepository {

	private final Connection connection;
	private final Map<String, PreparedStatement> statements = new ConcurrentHashMap<>();

	DataRepository(String resource) throws SQLException {
		connection = DriverManager.getConnection(resource);
	}

	public void initPreparedStatement(String key, String query) throws SQLException {
		statements.put(key, connection.prepareCall(query));
	}

	public PreparedStatement getPreparedStatement(BareJID user, String key) throws SQLException {
		PreparedStatement stmt = statements.get(key);
		if (stmt == null)
			throw new SQLException("no prepared statement for key " + key);
		return stmt;
	}

	public void release(Statement stmt, ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
			if (stmt != null)
				stmt.close();
		} catch (SQLException ex) {
			// nothing more can be done with them
		}
	}
}
