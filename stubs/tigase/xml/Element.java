// Stand-in of the XMPP server's API (not its code): an XML element with interned name,
// attributes (the namespace is the xmlns attribute), children and character data.
package tigase.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<Element> children = new ArrayList<>();
	private String cdata;

	public Element(String name) {
		this.name = name.intern();
	}

	public Element(String name, String cdata) {
		this(name);
		this.cdata = cdata;
	}

	public Element(String name, String[] attNames, String[] attValues) {
		this(name);
		for (int i = 0; i < attNames.length; i++)
			setAttribute(attNames[i], attValues[i]);
	}

	public String getName() {
		return name;
	}

	public String getXMLNS() {
		return attributes.get("xmlns");
	}

	public String getCData() {
		return cdata;
	}

	public void setCData(String cdata) {
		this.cdata = cdata;
	}

	public String getAttributeStaticStr(String attName) {
		return attributes.get(attName);
	}

	public void setAttribute(String attName, String value) {
		if (value != null)
			attributes.put(attName.intern(), value.intern());
	}

	public void addChild(Element child) {
		children.add(child);
	}

	/**
	 * This stub hands back its stored list itself, empty when there are no children, so callers
	 * may add to it; Tigase's Element returns null when an element has no children.
	 */
	public List<Element> getChildren() {
		return children;
	}

	public Element getChild(String childName) {
		for (Element child : children)
			if (child.name.equals(childName))
				return child;
		return null;
	}

	/** The path starts with this element's own name. */
	public Element findChild(String[] path) {
		if (!name.equals(path[0]))
			return null;
		Element found = this;
		for (int i = 1; i < path.length && found != null; i++)
			found = found.getChild(path[i]);
		return found;
	}

	public List<Element> getChildren(String[] path) {
		Element found = findChild(path);
		return found == null ? null : found.children;
	}

	public String getChildCDataStaticStr(String[] path) {
		Element found = findChild(path);
		return found == null ? null : found.cdata;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> e : attributes.entrySet())
			sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
		if (cdata == null && children.isEmpty())
			return sb.append("/>").toString();
		sb.append('>');
		if (cdata != null)
			sb.append(escape(cdata));
		for (Element child : children)
			sb.append(child);
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String str) {
		return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
