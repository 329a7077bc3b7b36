// Stand-in of the XMPP server's API (not its code). Loads the classes that the configuration names.
package tigase.osgi;

public class ModulesManagerImpl {

	private static final ModulesManagerImpl instance = new ModulesManagerImpl();

	public static ModulesManagerImpl getInstance() {
		return instance;
	}

	public Class<?> forName(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}
}
