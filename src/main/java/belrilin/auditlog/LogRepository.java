package belrilin.auditlog;

import java.util.List;
import java.util.Map;

public interface LogRepository {

	void initRepository(Map<String,Object> params);

	void append(Entry entry);
	
	/**
	 * Return list of entries starting at given offset and up to limit entries.
	 * @param offset which entry to start with
	 * @param limit maximum number of entries returned
	 * @return null if entries are not available or result list
	 */
	List<Entry> getCachedEntries(int offset, int limit);
}
