// Stand-in of the XMPP server's API (not its code): the user repository on a JDBC database. Its
// tables, made at init when missing: users (uid, jid) and user_data (uid, subnode, pkey, pval).
package tigase.db.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import tigase.db.DBInitException;
import tigase.db.TigaseDBException;
import tigase.db.UserNotFoundException;
import tigase.xmpp.BareJID;

/**
 * This stub keeps two tables of its own, made at init in MySQL's dialect (auto_increment,
 * mediumtext, insert ignore, replace into), whereas Tigase's JDBCRepository works on its
 * tig_users, tig_nodes and tig_pairs tables.
 */
public class JDBCRepository {

	private Connection connection;

	public void initRepository(String connection_str, Map<String, String> params) throws DBInitException {
		try {
			connection = DriverManager.getConnection(connection_str);
			try (Statement stmt = connection.createStatement()) {
				stmt.execute("create table if not exists users (uid bigint auto_increment primary key, jid varchar(255) not null unique)");
				stmt.execute("create table if not exists user_data (uid bigint not null, subnode varchar(255) not null,"
						+ " pkey varchar(255) not null, pval mediumtext, primary key (uid, subnode, pkey))");
			}
		} catch (SQLException ex) {
			throw new DBInitException("could not initialize the user repository on " + connection_str, ex);
		}
	}

	/** The server's part: adds the user unless it is there already. */
	public void addUser(BareJID user) throws TigaseDBException {
		// Because of insert ignore, adding a user who is already there silently does nothing in
		// this stub, whereas Tigase's addUser throws UserExistsException in that case.
		update("insert ignore into users (jid) values (?)", user.toString());
	}

	/** The user's id, or -1 for no such user. */
	public long getUserUID(BareJID user) throws TigaseDBException {
		String uid = query("select uid from users where jid = ?", user.toString());
		return uid == null ? -1 : Long.parseLong(uid);
	}

	public String getData(BareJID user, String subnode, String key, String def) throws UserNotFoundException, TigaseDBException {
		String value = query("select pval from user_data where uid = ? and subnode = ? and pkey = ?", uid(user), node(subnode), key);
		return value == null ? def : value;
	}

	public void setData(BareJID user, String subnode, String key, String value) throws UserNotFoundException, TigaseDBException {
		update("replace into user_data (uid, subnode, pkey, pval) values (?, ?, ?, ?)", uid(user), node(subnode), key, value);
	}

	public void removeData(BareJID user, String subnode, String key) throws UserNotFoundException, TigaseDBException {
		update("delete from user_data where uid = ? and subnode = ? and pkey = ?", uid(user), node(subnode), key);
	}

	private String uid(BareJID user) throws TigaseDBException {
		long uid = getUserUID(user);
		if (uid == -1)
			throw new UserNotFoundException("no such user: " + user);
		return String.valueOf(uid);
	}

	private static String node(String subnode) {
		return subnode == null ? "" : subnode;
	}

	private synchronized String query(String sql, String... values) throws TigaseDBException {
		try (PreparedStatement stmt = prepare(sql, values); ResultSet rs = stmt.executeQuery()) {
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException ex) {
			throw new TigaseDBException("query failed: " + sql, ex);
		}
	}

	private synchronized void update(String sql, String... values) throws TigaseDBException {
		try (PreparedStatement stmt = prepare(sql, values)) {
			stmt.executeUpdate();
		} catch (SQLException ex) {
			throw new TigaseDBException("update failed: " + sql, ex);
		}
	}

	private PreparedStatement prepare(String sql, String... values) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			stmt.setString(i + 1, values[i]);
		return stmt;
	}
}
