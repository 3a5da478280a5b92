/*
 * Wraps one Kubernetes API client, built from the in-cluster configuration, in a lazily created
 * singleton, and keeps a cache of pods keyed by pod UID along with the worker node of this agent.
 * The cache is filled in one of two ways, chosen by `collect_apiserver_metric_by_leader`. When it
 * is set, every `getAllPodsFromCache` call fetches the pods through `KubeMasterApiClient` and
 * replaces the cache. Otherwise the first call starts a single background task that pages through
 * the API server's pod list on each `collect_interval`. `getAllContainerSpec` reads the cache and
 * the node's capacity to build one `ContainerSummary` per container, so it returns null until both
 * a fill and a node lookup have succeeded.
 */
package valvadex.agent.util;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.Configuration;
import io.kubernetes.client.openapi.apis.AppsV1Api;
import io.kubernetes.client.openapi.apis.CoreV1Api;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Node;
import io.kubernetes.client.openapi.models.V1NodeList;
import io.kubernetes.client.openapi.models.V1NodeStatus;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodList;
import io.kubernetes.client.openapi.models.V1ReplicaSet;
import io.kubernetes.client.openapi.models.V1ReplicaSetList;
import io.kubernetes.client.util.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.master.KubeMasterApiClient;
import valvadex.agent.model.ContainerSummary;
import valvadex.lang.H1;
import valvadex.util.DateUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringKeyLinkedMap.StringKeyLinkedEntry;
import valvadex.util.ThreadUtil;

public class KubeApiHelper {
	/**
	 * Used as the client read timeout in milliseconds, so a call may wait about 24.8 days before
	 * timing out.
	 */
	private static final int KUBERNETES_API_TIMEOUT = Integer.MAX_VALUE - 1;
	private static KubeApiHelper instance;
	private ApiClient globalClient;
	private boolean isCacheFillerStarted = false;
	/**
	 * Always replaced by a freshly built map and never edited after assignment; `volatile` lets
	 * reader threads see a complete map as soon as the reference is swapped.
	 */
	private volatile StringKeyLinkedMap<V1Pod> allPodsCache;
	/**
	 * Shared by the leader path, the background filler and `getAllContainerSpec`; null means the
	 * node still has to be fetched.
	 */
	public static V1Node workerNode;

	/**
	 * `init` runs before the field is published, and the lock ensures only one client is ever
	 * built.
	 */
	public static final synchronized KubeApiHelper getInstance() throws IOException {
		if (instance == null) {
			KubeApiHelper inst = new KubeApiHelper();
			inst.init();
			instance = inst;
		}
		return instance;
	}

	private void init() throws IOException {
		this.globalClient = initClient(KUBERNETES_API_TIMEOUT);
	}

	private ApiClient initClient(int timeout) throws IOException {
		// `setDefaultApiClient` makes this client the process-wide default too, so API objects
		// created without an explicit client use the same one.
		ApiClient client = Config.fromCluster();
		client.setReadTimeout(timeout);
		Configuration.setDefaultApiClient(client);
		return client;
	}

	/**
	 * Lists replica sets across all namespaces in one call, with no paging. An exception from the
	 * call or from the handler is logged and ends the loop, so the remaining replica sets are
	 * skipped.
	 */
	public void listReplicas(H1<V1ReplicaSet> handler) {
		AppsV1Api api = new AppsV1Api(globalClient);
		try {
			V1ReplicaSetList replicaSets = api.listReplicaSetForAllNamespaces(null, null, null, null,
					null, null, null, null, null, null);

			for (V1ReplicaSet replicaSet : replicaSets.getItems()) {
				handler.process(replicaSet);
			}

		} catch (ApiException e) {
			Logger.println("KAH84", e);
		} catch (Exception e) {
			Logger.println("KAH86", e);
		}
	}

	/**
	 * Returns without calling the handler while the cache is still null, that is before the first
	 * background fill. An exception from the handler is swallowed, so one bad pod does not stop
	 * the others.
	 */
	public void iterateAllPodsCache(final String fieldSelector, H1<V1Pod> handler) {
		V1Pod[] pods = getAllPodsFromCache(fieldSelector);
		if (pods == null) {
			return;
		}
		for (V1Pod pod : pods) {
			try {
				if (pod.getMetadata() != null) {

				}
				handler.process(pod);
			} catch (Exception e) {
				ExceptionUtil.ignore(e);
			}
		}

	}

	/**
	 * `fieldSelector` is used only by the background filler, and only as captured on the first
	 * call; the leader path ignores it.
	 */
	private V1Pod[] getAllPodsFromCache(final String fieldSelector) {
		final KubeApiHelper kubeApiHelper = this;
		final Configure conf = Configure.getInstance();
		if (conf.collect_apiserver_metric_by_leader == true) {
			// The node is looked up only while unknown, so a failure here is retried on the next
			// call.
			if (workerNode == null) {
				try {
					workerNode = kubeApiHelper.getNode(Configure.getNodeName());
					ValvadexNodeHelper.setContainerRuntime(workerNode);
					ValvadexNodeHelper.setAllocatableMemory(workerNode);
				} catch (Throwable e) {
					if (conf.debug) {
						Logger.println("KAH[156]", "PopulateNode // error=" + e.getMessage());
					}
				}
			}
			try {
				// On null or an exception an empty array is returned and the previous cache is
				// left untouched.
				V1PodList pods = KubeMasterApiClient.getInstance().send();
				if (pods == null) {
					if (conf.debug) {
						Logger.println("KAH[164]", "PopulatePod // pods==null");
					}
					return new V1Pod[0];
				}
				List<V1Pod> lst = pods.getItems();
				StringKeyLinkedMap<V1Pod> tempPods = new StringKeyLinkedMap<V1Pod>();
				for (V1Pod p : lst) {
					// Keyed by UID, so a repeated UID keeps the last pod seen.
					tempPods.put(p.getMetadata().getUid(), p);
				}
				kubeApiHelper.allPodsCache = tempPods;
				return lst.toArray(new V1Pod[lst.size()]);
			} catch (Throwable e) {
				if (conf.debug) {
					Logger.println("KAH[176]", "PopulatePods // error=" + e.getMessage());
				}
				return new V1Pod[0];
			}
		}
		// The flag and the lock together ensure that at most one filler task is submitted for this
		// instance.
		synchronized (kubeApiHelper) {
			if (!isCacheFillerStarted) {
				isCacheFillerStarted = true;
				SimpleThreadUtil.runAsync(new Runnable() {
					public void run() {
						runInterval(conf.collect_interval);
					}

					void runInterval(int interval) {
						populateAllPods();
						populateNode();
						// Because `lastExecutionTime` starts at 0, the first loop pass refills at
						// once, so a second fill follows about two seconds after the initial one
						// and later fills come every `interval`, checked every 200 ms.
						long lastExecutionTime = 0;
						ThreadUtil.sleep(2000l);
						while (true) {
							long now = DateUtil.currentTime();
							if (now - lastExecutionTime > interval) {
								if (conf.debug) {
									Logger.println("getAllPodsFromCache201", "interval=" + interval);
								}
								lastExecutionTime = now;
								populateAllPods();
								populateNode();
							}
							ThreadUtil.sleep(200);
						}

					}

					private void populateAllPods() {
						// A new map is filled and then swapped in. If paging stops early, the map
						// is still assigned with whatever pods had been collected by then.
						final StringKeyLinkedMap<V1Pod> pods = new StringKeyLinkedMap<V1Pod>();
						try {
							kubeApiHelper.iterateAllPods(fieldSelector, new H1<V1Pod>() {
								@Override
								public void process(V1Pod pod) throws Exception {
									pods.put(pod.getMetadata().getUid(), pod);
								}
							});
						} catch (Exception e) {
							ExceptionUtil.ignore(e);
						}
						kubeApiHelper.allPodsCache = pods;
					}

					private void populateNode() {
						// After a successful lookup the node is not fetched again until
						// `getAllContainerSpec` clears it.
						if (workerNode != null) {
							return;
						}
						try {
							workerNode = kubeApiHelper.getNode(Configure.getNodeName());
							ValvadexNodeHelper.setContainerRuntime(workerNode);
							ValvadexNodeHelper.setAllocatableMemory(workerNode);
						} catch (ApiException e) {
							ExceptionUtil.ignore(e);
						}
					}
				});
			}
		}
		// The field is read once into a local, so the size and the values both come from the same
		// map. Null is returned until the first fill finishes, without waiting.
		StringKeyLinkedMap<V1Pod> cache = kubeApiHelper.allPodsCache;
		if (cache != null) {
			return cache.valueArray(new V1Pod[cache.size()]);
		} else {
			return null;
		}
	}

	/**
	 * Pages through pods in all namespaces, `pod_query_limit` at a time, following the continue
	 * token until it is missing or empty. An `ApiException` is printed and ends paging; an
	 * exception from the handler propagates to the caller.
	 */
	public void iterateAllPods(final String fieldSelector, H1<V1Pod> handler) throws Exception {
		CoreV1Api api = new CoreV1Api(globalClient);

		Integer limit = Configure.getInstance().pod_query_limit;
		String _continue = null;
		Configure.getInstance();

		try {
			while (true) {
				V1PodList pods = api.listPodForAllNamespaces(null, _continue, fieldSelector, null, limit, null, null,
						null, null, null);

				if (pods != null && handler != null) {
					for (V1Pod pod : pods.getItems()) {
						handler.process(pod);
					}
				}

				if (pods == null || pods.getMetadata() == null || pods.getMetadata().getContinue() == null
						|| pods.getMetadata() == null || pods.getMetadata().getContinue().isEmpty()) {
					break;
				}

				_continue = pods.getMetadata().getContinue();
			}
		} catch (ApiException e) {
			ExceptionUtil.printStackTrace(e);
		}

	}

	public V1Node getNode(String nodeName) throws ApiException {
		CoreV1Api api = new CoreV1Api(globalClient);
		// The node is selected by exact name; the first match is returned, or null when none
		// exists.
		String fieldSelector = "metadata.name=" + nodeName;
		V1NodeList listNodeResp = api.listNode(null, null, null, fieldSelector, null, null, null, null, null, null);
		List<V1Node> listNodeRespItems = listNodeResp.getItems();
		if (listNodeRespItems == null || listNodeRespItems.size() < 1) {
			return null;
		}
		return listNodeRespItems.get(0);
	}

	/**
	 * Returns null when the cache is empty, the node is unknown, or the node status lacks capacity
	 * for cpu or memory.
	 */
	public ContainerSummary[] getAllContainerSpec() {
		if (allPodsCache == null || allPodsCache.size() < 1) {
			return null;
		}
		if (workerNode == null) {
			return null;
		}

		final V1NodeStatus nodeStatus = workerNode.getStatus();
		if (nodeStatus == null) {
			return null;
		}
		Map<String, Quantity> nodeCapacity = nodeStatus.getCapacity();
		if (nodeCapacity == null || nodeCapacity.containsKey("cpu") == false
				|| nodeCapacity.containsKey("memory") == false) {
			// Clearing workerNode makes the node be fetched again: by the leader path on its next
			// call, by the filler on its next refill.
			workerNode = null;
			return null;
		}
		final Quantity nodeCpu = nodeCapacity.get("cpu");
		final Quantity nodeMemory = nodeCapacity.get("memory");
		final Quantity nodeEphemeralStorage = nodeCapacity.get("ephemeral-storage");

		List<ContainerSummary> allContSpc = new ArrayList<ContainerSummary>();
		Enumeration<StringKeyLinkedEntry<V1Pod>> entries0 = allPodsCache.entries();
		while (entries0.hasMoreElements()) {
			StringKeyLinkedEntry<V1Pod> en = entries0.nextElement();
			V1Pod v1pod = en.getValue();
			if (v1pod.getStatus() == null || v1pod.getStatus().getContainerStatuses() == null) {
				continue;
			}
			V1ObjectMeta podMeta = v1pod.getMetadata();
			if (podMeta == null) {
				continue;
			}

			// `intern` creates an entry the first time a container name appears, so a container's
			// status and spec merge into one entry. For example, a pod with spec containers a and
			// b but a status only for a yields two entries, and b's status stays null.
			StringKeyLinkedMap<SimpleContainerInfo> containers = new StringKeyLinkedMap<SimpleContainerInfo>() {
				protected SimpleContainerInfo create(String name) {
					return new SimpleContainerInfo();
				}
			};
			String podUid = podMeta.getUid();
			String podName = podMeta.getName();
			// The creation time in epoch seconds is converted to milliseconds, or 0 when it is
			// missing.
			long podCreated = podMeta.getCreationTimestamp() != null
					? (podMeta.getCreationTimestamp().toEpochSecond() * 1000)
					: 0l;
			Map<String, String> podLabels = podMeta.getLabels();
			String podPhase = v1pod.getStatus().getPhase();
			String podNamespace = podMeta.getNamespace();

			for (V1ContainerStatus contStatus : v1pod.getStatus().getContainerStatuses()) {
				containers.intern(contStatus.getName()).containerStatus = contStatus;
			}

			for (V1Container v1container : v1pod.getSpec().getContainers()) {
				containers.intern(v1container.getName()).v1container = v1container;
			}

			Enumeration<StringKeyLinkedEntry<SimpleContainerInfo>> entries = containers.entries();
			while (entries.hasMoreElements()) {
				StringKeyLinkedEntry<SimpleContainerInfo> entry = entries.nextElement();
				// The node's cpu, memory and ephemeral-storage capacity is passed to every
				// summary; ephemeral-storage may be null.
				ContainerSummary containerSpec = ContainerSummary.fromContainerStatus(podUid, podName, podCreated,
						podPhase, podLabels, podNamespace, entry.getValue().containerStatus,
						entry.getValue().v1container, nodeCpu, nodeMemory, nodeEphemeralStorage);
				allContSpc.add(containerSpec);
			}
		}
		return allContSpc.toArray(new ContainerSummary[0]);
	}
}
