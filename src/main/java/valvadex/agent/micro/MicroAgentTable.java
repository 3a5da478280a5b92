/*
 * Keeps the latest registration map of each micro agent, indexed both by integer oid and by
 * container id. Its daemon thread drops entries not refreshed within a minute. put stores the same
 * map under both keys, and the queries read the oid table. getOidSet feeds KubeMasterClient's
 * registration request.
 */
package valvadex.agent.micro;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import valvadex.lang.value.MapValue;
import valvadex.util.CacheTable;
import valvadex.util.IntSet;
import valvadex.util.ThreadUtil;

public class MicroAgentTable extends Thread {
	private static MicroAgentTable instance;

	public synchronized static MicroAgentTable getInstance() {
		if (instance == null) {
			instance = new MicroAgentTable();
			instance.setDaemon(true);
			instance.setName("MicroTable");
			instance.start();
		}
		return instance;
	}

	public CacheTable<Integer, MapValue> microAgents = new CacheTable<Integer, MapValue>();
	public CacheTable<String, MapValue> containerAgents = new CacheTable<String, MapValue>();

	public void run() {
		// These limits are set when the thread first runs, so entries put before then use the
		// cache's defaults.
		microAgents.setDefaultKeepTime(60000);
		microAgents.setMaxRow(4000);
		containerAgents.setDefaultKeepTime(60000);
		containerAgents.setMaxRow(4000);

		while (true) {
			// Expired rows are swept every five seconds; errors are ignored so the sweep keeps
			// running.
			ThreadUtil.sleep(5000);
			try {
				containerAgents.clearExpiredItems();
				microAgents.clearExpiredItems();
			} catch (Throwable e) {
			}
		}
	}

	public void put(int key, MapValue val) {
		// A map without "container_id" can be found only by oid.
		String container_id = val.getText("container_id");
		if (container_id != null) {
			containerAgents.put(container_id, val);
		}
		microAgents.put(key, val);
	}

	public MapValue get(int key) {
		return microAgents.get(key);
	}

	public MapValue getByContainer(String container_id) {
		return containerAgents.get(container_id);
	}

	public IntSet getOidSet() {
		IntSet out = new IntSet();
		Enumeration<Integer> en = microAgents.keys();
		while (en.hasMoreElements()) {
			int oid = en.nextElement();
			out.put(oid);
		}
		return out;
	}
	
	public MapValue getByProperty(String key, String value) {
		Enumeration<Integer> keys = microAgents.keys();
		while (keys.hasMoreElements()) {
			int oid = keys.nextElement().intValue();
			MapValue v = microAgents.get(oid);
			// Returns the first match in enumeration order; a null value never matches.
			if (v != null && v.containsKey(key) && value != null && value.equals(v.getText(key))) {
				return v;
			}
		}
		return null;
	}

	public int size() {
		return microAgents.size();
	}

	public List<MapValue> getList() {
		ArrayList<MapValue> out = new ArrayList<MapValue>();
		Enumeration<Integer> en = microAgents.keys();
		while (en.hasMoreElements()) {
			int key = en.nextElement().intValue();
			// An entry can expire between listing the keys and reading it, hence the null check.
			MapValue val = microAgents.get(key);
			if(val == null)
				continue;
			out.add(val);
		}
		return out;
	}
}
