/*
 * Asks the master agent for the pods scheduled on this node and turns the JSON reply into a
 * Kubernetes pod list. send builds a request map and gets a kept connection through getClient. It
 * writes the request, reads one framed reply and decodes it as a text value that holds JSON.
 * resetClient closes the connection so that the next getClient opens a fresh one; both methods
 * hold this object's lock.
 */
package valvadex.agent.master;

import io.kubernetes.client.openapi.JSON;
import io.kubernetes.client.openapi.models.V1PodList;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;

public class KubeMasterApiClient {
	private static KubeMasterApiClient instance = null;
	public synchronized static KubeMasterApiClient getInstance() {
		if (instance == null) {
			instance = new KubeMasterApiClient();
		}
		return instance;
	}
	private KubeMasterApiClient() {
	}
	
	/**
	 * Returns null when no master host is configured, no connection can be opened, the reply is
	 * not text, or both attempts fail.
	 */
	public V1PodList send() {
		if (Configure.getInstance().master_agent_host == null) {
			Logger.println("KubeMasterApiClient", 10, "master_agent_host=null");
			return null;
		}
		MapValue p = new MapValue();
		p.put("cmd", "getPodsByNode");
		p.put("nodeName", Configure.getNodeName());

		// Two attempts: an empty reply or an exception in attempt 0 resets the connection and
		// attempt 1 reopens it. Attempt 1 then returns null on failure.
		int maxRetry = 2;
		for (int retry = 0; retry < maxRetry; ++retry) {
			try {
				TcpKubeClient client = getClient();
				if (client == null) {
					return null;
				}
				client.send(DataOutputX.toBytes(p));
				byte[] out = client.read();
				if (out == null || out.length == 0) {
					if (retry < maxRetry - 1) {
						resetClient();
						continue;
					}
					return null;
				}
				if (Configure.getInstance().debug) {
					Logger.println("KubeMasterApiClient", "getPodsByNode success// nodeName=" + Configure.getNodeName());
				}
				Value v = new DataInputX(out).readValue();
				if (!(v instanceof TextValue)) {
					return null;
				}
				String ret = ((TextValue) v).value;
				if (ret == null) {
					return null;
				}
				JSON json = new JSON();
				return json.deserialize(ret, V1PodList.class);
			} catch (Throwable t) {
				Logger.println("KubeMasterApiClient", "error=" + t.getMessage());
				resetClient();
				if (retry >= maxRetry - 1) {
					return null;
				}
			}
		}
		return null;
	}
		
	private TcpKubeClient kubeClient = null;
	private synchronized void resetClient() {
		if (kubeClient != null) {
			kubeClient.close();
			kubeClient = null;
		}
	}
	/**
	 * Reuses the open connection; on a failed open it keeps the old reference and returns null.
	 */
	private synchronized TcpKubeClient getClient() {
		if (kubeClient == null || kubeClient.isOpen() == false) {
			TcpKubeClient client = new TcpKubeClient();
			boolean ok = client.open(Configure.getInstance().master_agent_host, Configure.getInstance().master_agent_port);
			if (ok == false) {
				return null;
			}
			kubeClient = client;
		}
		return kubeClient;
	}

}
