// Stand-in of the XMPP server's API (not its code).
package tigase.xmpp;

public enum StanzaType {
	get, set, result, error, subscribe, subscribed, unsubscribe, unsubscribed, probe, unavailable, chat, groupchat, headline, normal
}
