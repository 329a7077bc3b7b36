/*
 * Keeps the newest entries in a bounded in-memory list, 10000 unless "limit" is given as an
 * Integer, dropping the oldest on overflow.
 */
package belrilin.auditlog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class which keeps last N events in memory for retrieval
 *
 */
public class MemoryRepository implements LogRepository {

	private final LinkedList<Entry> cache = new LinkedList<Entry>();
	private int limit = 10000;
	
	@Override
	public void initRepository(Map<String,Object> params) {
		if ( params.containsKey("limit") )
			this.limit = (int) params.get("limit");
	}

	@Override
	public synchronized void append(Entry entry) {
		cache.offer(entry);
		if ( cache.size() > limit )
			cache.poll();
	}

	@Override
	public synchronized List<Entry> getCachedEntries(int offset, int limit) {
		// The offset counts back from the newest entry; with 10 cached, offset 2 and limit 3 this
		// returns indexes 5 to 7, and an offset past the start yields an empty list.
		offset = cache.size() - offset;
		if ( offset < 0 )
			offset = 0;
		if ( offset - limit < 0 )
			limit = offset;
		return new ArrayList<Entry>(cache.subList(offset - limit, offset));
	}

}
