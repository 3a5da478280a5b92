/*
 * Polls a configuration service every 3 seconds over TCP for the "kube_namespace" entry and keeps
 * the returned map in ns2licenseMap. The singleton thread calls process, which builds a request
 * carrying the last accepted file time. send opens a new TcpKubeClient for each call, writes the
 * serialized request and reads one reply, and result decodes that reply into a MapValue. A null
 * reply at any stage leaves the stored map and file time unchanged.
 */
package valvadex.agent.confbase;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.master.TcpKubeClient;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.util.StopWatch;
import valvadex.util.ThreadUtil;

public class ConfbaseClient extends Thread {
	private static ConfbaseClient instance = null;

	/**
	 * Lazily creates and starts the daemon polling thread on the first call; synchronized so only
	 * one such thread is ever started.
	 */
	public final static synchronized ConfbaseClient getInstance() {
		if (instance == null) {
			instance = new ConfbaseClient();
			instance.setDaemon(true);
			instance.setName("ConfbaseClient");
			instance.start();
		}
		return instance;
	}

	public MapValue ns2licenseMap = new MapValue();

	public void run() {
	    for (;;) {
	        ThreadUtil.sleep(3000);
	        try {
	            process();
	        } catch(Throwable t) {
	            Logger.println(getClass(), t);
	        }
	    }
	}
	private long lastFileTime = 0;
    public void process() {
        MapValue p = new MapValue();
        p.put("cmd", "get");
        p.put("id", "kube_namespace");
        // The file time of the last accepted map goes back to the server; it starts at 0.
        p.put("filetime", lastFileTime);
        MapValue ret = send(p);
        if (ret == null)
            return;
        // When the server answers ok but reports the entry missing, a map holding exactly one
        // entry is dropped and the file time reset to 0, so the next fetch is taken as new.
        if (ret.getBoolean("ok") && ret.getBoolean("exist") == false && ns2licenseMap.size() == 1) {
            ns2licenseMap.clear();
            lastFileTime = 0;
            return;
        }
        // A reply is adopted only with both a config map and a non-zero file time; the map
        // reference is replaced, not merged.
        if (ret.getBoolean("ok") && ret.get("config") != null && ret.getLong("filetime") != 0) {
            ns2licenseMap = (MapValue) ret.get("config");
            lastFileTime = ret.getLong("filetime");
        }
    }
    /**
     * Returns null when no host is configured, the connection fails to open or any error occurs;
     * the finally block closes the client on every path.
     */
    private MapValue send(MapValue p) {
        if (Configure.getInstance().confbase_agent_host == null) {
            Logger.println("ConfbaseClient", 10, "confbase_agent_host=" + null);
            return null;
        }
		StopWatch st = new StopWatch();
		TcpKubeClient client = new TcpKubeClient();
		try {
			boolean ok = client.open(//
					Configure.getInstance().confbase_agent_host, //
					Configure.getInstance().confbase_agent_port//
			);
			if (!ok) {
				client.close();
				return null;
			}
			client.send(DataOutputX.toBytes(p));
			byte[] out = client.read();
			return result(out);
		} catch (Throwable t) {
			Logger.println("ConfbaseClient", 10, t.toString() + " " + st.getTime() + " ms");
			return null;
		} finally {
			client.close();
		}
	}

	private MapValue result(byte[] out) {
		if (out == null)
			return null;
		try {
			return (MapValue) new DataInputX(out).readValue();
		} catch (Exception e) {
			Logger.println(this.getClass(), e);
			return null;
		}
	}
}
