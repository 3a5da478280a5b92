// Stands in for the master agent and the confbase agent that master/TcpKubeClient talks to from
// master/KubeMasterClient, master/KubeMasterApiClient (master_agent_host/port) and confbase/ConfbaseClient
// (confbase_agent_host/port). One server answers both: frames of short 0xcafe + int-length MapValue, each way.
// Input, read again on every request, one JSON object per file (the layout KubeApiStub reads):
//   DIR/pods/*.json (V1Pod), DIR/replicasets/*.json (V1ReplicaSet), DIR/jobs/*.json (V1Job);
//   CONFBASE_FILE: a properties file of namespace=licence lines (absent = no kube_namespace entry).
// cmd=regist (remembered by oid) -> podReplicasetLookup, podReplicationcontrollerLookup (pod -> owner),
//   rsParentLookup, jobParentLookup (namespace -> name -> {parentKind, parentName}, from the owner references),
//   coNsLookup (container id without the runtime prefix -> namespace), project_route (namespace -> the pod's
//   valvadex_project label, or the namespace itself);
// cmd=getPodsByNode nodeName=N -> TextValue holding a V1PodList JSON of the pods with spec.nodeName N;
// cmd=get id=kube_namespace -> ok, exist, filetime (CONFBASE_FILE's modification time), config (namespace -> licence).
// Start: stubs/run MasterAgentStub DIR CONFBASE_FILE [PORT=6700]
package valvadex.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import io.kubernetes.client.openapi.JSON;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Job;
import io.kubernetes.client.openapi.models.V1ListMeta;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;

public class MasterAgentStub {
	final File dir;
	final File confbaseFile;
	final int port;
	/** Each regist request by the oid of the agent that sent it. */
	public final Map<Integer, MapValue> registered = new ConcurrentHashMap<>();
	final JSON json = new JSON();
	ServerSocket server;

	public MasterAgentStub(File podsDir, File confbaseFile, int port) {
		this.dir = podsDir;
		this.confbaseFile = confbaseFile;
		this.port = port;
	}

	public int start() throws Exception {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					Thread c = new Thread(() -> serve(s), "MasterAgentStub-" + s.getPort());
					c.setDaemon(true);
					c.start();
				} catch (Exception e) {
					if (!server.isClosed())
						System.out.println("accept: " + e);
				}
			}
		}, "MasterAgentStub-accept");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	void serve(Socket s) {
		try (Socket socket = s) {
			DataInputX in = new DataInputX(new BufferedInputStream(socket.getInputStream()));
			DataOutputX out = new DataOutputX(new BufferedOutputStream(socket.getOutputStream()));
			while (in.readUnsignedShort() == 0xcafe) {
				MapValue req = (MapValue) new DataInputX(in.readIntBytes(Integer.MAX_VALUE)).readValue();
				Value reply = answer(req);
				System.out.println(req.getText("cmd") + " " + req + " -> " + reply);
				out.writeShort(0xcafe).writeIntBytes(DataOutputX.toBytes(reply)).flush();
			}
		} catch (Exception e) {
			System.out.println("connection ended: " + e);
		}
	}

	Value answer(MapValue req) throws Exception {
		String cmd = req.getText("cmd");
		MapValue m = new MapValue();
		if ("regist".equals(cmd)) {
			registered.put(req.getInt("oid"), req);
			return lookups();
		} else if ("getPodsByNode".equals(cmd)) {
			V1PodList list = new V1PodList().apiVersion("v1").kind("PodList").metadata(new V1ListMeta());
			for (V1Pod pod : read("pods", V1Pod.class))
				if (pod.getSpec() != null && req.getText("nodeName").equals(pod.getSpec().getNodeName()))
					list.addItemsItem(pod);
			return new TextValue(json.serialize(list));
		} else if ("get".equals(cmd)) {
			m.put("ok", true);
			boolean exist = "kube_namespace".equals(req.getText("id")) && confbaseFile.isFile();
			m.put("exist", exist);
			if (exist) {
				m.put("filetime", confbaseFile.lastModified());
				Properties p = new Properties();
				try (FileReader r = new FileReader(confbaseFile)) {
					p.load(r);
				}
				MapValue config = new MapValue();
				for (String ns : p.stringPropertyNames())
					config.put(ns, p.getProperty(ns));
				m.put("config", config);
			}
			return m;
		}
		m.put("ok", false);
		m.put("error", "unknown cmd " + cmd);
		return m;
	}

	MapValue lookups() throws Exception {
		MapValue podRs = new MapValue(), podRc = new MapValue(), coNs = new MapValue(), route = new MapValue();
		for (V1Pod pod : read("pods", V1Pod.class)) {
			V1ObjectMeta meta = pod.getMetadata();
			String ns = meta.getNamespace();
			for (V1OwnerReference o : owners(meta)) {
				if ("ReplicaSet".equals(o.getKind()))
					podRs.put(meta.getName(), o.getName());
				if ("ReplicationController".equals(o.getKind()))
					podRc.put(meta.getName(), o.getName());
			}
			if (pod.getStatus() != null && pod.getStatus().getContainerStatuses() != null)
				for (V1ContainerStatus c : pod.getStatus().getContainerStatuses())
					if (c.getContainerID() != null)
						coNs.put(c.getContainerID().substring(c.getContainerID().indexOf("://") + 3), ns);
			String project = meta.getLabels() == null ? null : meta.getLabels().get("valvadex_project");
			route.put(ns, project == null ? ns : project);
		}
		MapValue m = new MapValue();
		m.put("podReplicasetLookup", podRs);
		m.put("podReplicationcontrollerLookup", podRc);
		m.put("rsParentLookup", parents(read("replicasets", V1ReplicaSet.class), V1ReplicaSet::getMetadata));
		m.put("jobParentLookup", parents(read("jobs", V1Job.class), V1Job::getMetadata));
		m.put("coNsLookup", coNs);
		m.put("project_route", route);
		return m;
	}

	/** namespace -> name -> {parentKind, parentName} of each object's controlling (else first) owner. */
	<T> MapValue parents(List<T> objects, java.util.function.Function<T, V1ObjectMeta> meta) {
		MapValue byNs = new MapValue();
		for (T o : objects) {
			V1ObjectMeta m = meta.apply(o);
			List<V1OwnerReference> owners = owners(m);
			if (owners.isEmpty())
				continue;
			V1OwnerReference owner = owners.stream().filter(r -> Boolean.TRUE.equals(r.getController())).findFirst()
					.orElse(owners.get(0));
			MapValue ns = byNs.getMap(m.getNamespace());
			if (ns == null) {
				ns = new MapValue();
				byNs.put(m.getNamespace(), ns);
			}
			ns.put(m.getName(), new MapValue().put("parentKind", owner.getKind()).put("parentName", owner.getName()));
		}
		return byNs;
	}

	static List<V1OwnerReference> owners(V1ObjectMeta meta) {
		return meta.getOwnerReferences() == null ? new ArrayList<>() : meta.getOwnerReferences();
	}

	<T> List<T> read(String sub, Class<T> type) throws Exception {
		List<T> list = new ArrayList<>();
		File[] files = new File(dir, sub).listFiles((d, name) -> name.endsWith(".json"));
		if (files == null)
			return list;
		Arrays.sort(files);
		for (File f : files)
			list.add(json.deserialize(new String(Files.readAllBytes(f.toPath()), "UTF-8"), type));
		return list;
	}

	public static void main(String[] args) throws Exception {
		MasterAgentStub s = new MasterAgentStub(new File(args[0]), new File(args[1]),
				args.length > 2 ? Integer.parseInt(args[2]) : 6700);
		System.out.println("master/confbase agent listening on 127.0.0.1:" + s.start());
		Thread.sleep(Long.MAX_VALUE);
	}
}
