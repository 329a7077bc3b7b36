package belrilin.auditlog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AuditLog Repository which prints audit log entries to slf4j logger in JSON-like format.
 *
 */
public class SLF4JRepository implements LogRepository {

	private static final Logger log = LoggerFactory.getLogger(SLF4JRepository.class);
	
	@Override
	public void initRepository(Map<String,Object> params) {
	}

	@Override
	public void append(Entry entry) {
		if ( log.isDebugEnabled() ) {
			String json = toJson(entry);
			if ( json != null ) 
			log.debug(json);
		}
	}

	@Override
	public List<Entry> getCachedEntries(int offset, int limit) {
		return null;
	}
	
	protected String toJson(Entry entry) {
		StringBuilder sb = new StringBuilder();
		Map<String,String> values = entry.getValues();
		List<String> keys = new ArrayList<>(values.keySet());
		// let's sort all keys to make sure it is nicely and always on same order
		Collections.sort(keys);
		// Let's assume that values do not have newlines etc so we can just print them...
		sb.append("{ ");
		boolean first = true;
		for ( String key : keys ) {
			String value = values.get(key);
			if ( !first )
				sb.append(", ");
			else
				first = false;
			// we need to escape special characters in values of strings...
			key = escapeJsonString(key);
			value = escapeJsonString(value);
			sb.append("\'").append(key).append("\'").append(":");
			if ( value != null )
				sb.append("\'").append(value).append("\'");
			else 
				sb.append("null");
		}
		sb.append(" }");
		return sb.toString();
	}
	
	protected static String escapeJsonString(String str) {
		if(str == null)
			return null;
		return str.replaceAll("\'", "\\\\\'");
	}  

	
}
