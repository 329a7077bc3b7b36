// Stand-in of the XMPP server's API (not its code). The repository view that plug-ins get for other users' data; no
// plug-in here reads it.
package tigase.db;

public interface NonAuthUserRepository {
}
