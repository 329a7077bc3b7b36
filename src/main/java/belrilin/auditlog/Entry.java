/*
 * Holds one audit record as a name-to-text map, built from an "entry" element's children and
 * turned back into one. fromElement rejects anything else by returning null, and getValues exposes
 * the map read-only.
 */
package belrilin.auditlog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tigase.xml.Element;

/**
 * Audit log entry holding named values, convertible from and to an "entry" element.
 *
 */
public class Entry {
	private Map<String,String> values = new HashMap<String,String>();
	
	public static Entry fromElement(Element elem) {
		if ( elem == null )
			return null;
		if ( "entry".equals(elem.getName()) ) {
			Entry e = new Entry();
			e.initFromElement(elem);
			// Entries with no children count as empty and are rejected like non-entry elements.
			if ( e.values.isEmpty() )
				return null;
			return e;
		}
		return null;
	}
	
	private void initFromElement(Element elem) {
		List<Element> children = elem.getChildren();
		if ( children != null ) {
			for ( Element child : children ) {
				// A repeated child name keeps only the last text.
				values.put(child.getName(), child.getCData());
			}
		}
	}
	
	public Map<String,String> getValues() {
		return Collections.unmodifiableMap(values);
	}
	
	public Element toElement(){
		Element elem = new Element("entry");
		// Children come out in HashMap order, not in the order they were read.
		for ( Map.Entry<String, String> e : values.entrySet() ) {
			elem.addChild(new Element(e.getKey(), e.getValue()));
		}
		return elem;
	}
}
