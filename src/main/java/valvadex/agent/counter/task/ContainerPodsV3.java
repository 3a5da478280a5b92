package valvadex.agent.counter.task;

import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1Pod;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.facade.ContainerTagHelper;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.agent.master.KubeMasterClient;
import valvadex.agent.model.ContainerSummary;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.agent.util.KubeApiHelper;
import valvadex.io.DataOutputX;
import valvadex.lang.H1;
import valvadex.lang.H2;
import valvadex.lang.pack.KubeNodePack;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

/**
 * Each count pass: lists this node's pods, registers every container's tags (pod tags plus
 * namespace, pod, containerid, containername) and each pod namespace, sends one kube_pod_tag pack
 * per pod, then hands the container list built from the pods to CAdvisorHelper.
 */
public class ContainerPodsV3 implements ICounterTask {
	public static final String CATEGORY = "kube_pod_tag";

	/**
	 * Set once the first pass has pushed its tags (also when that pass failed), so CAdvisorHelper
	 * inspects no container before its tags are known.
	 */
	public static volatile boolean ContainerTagInitialized = false;

	@Override
	public void process(final KubeNodePack node) {
		KubeApiHelper api = null;
		try {
			api = KubeApiHelper.getInstance();
			// In leader mode the helper asks the master agent for this node's pods instead.
			api.iterateAllPodsCache("spec.nodeName=" + Configure.getNodeName(), new H1<V1Pod>() {
				@Override
				public void process(V1Pod pod) throws Exception {
					onPod(node, PodDesc.parse(pod));
				}
			});
		} catch (Throwable t) {
			// A failure anywhere in the pass is logged; the pods already handled keep their tags.
			Logger.println("A0711", 10, t);
		}
		ContainerTagInitialized = true;
		// api is null only when getInstance threw; the container list then keeps its previous
		// value.
		if (api != null) {
			setContainerSpecCache(api);
		}
	}

	private void onPod(KubeNodePack node, PodDesc pod) throws Exception {
		if (pod == null) {
			return;
		}
		String ns = pod.getNamespace();
		ProjectNamespaceHelper.getInstance().addNamespace(ns);
		// PodDesc sends the pod name as podHash
		int podHash = HashUtil.hash(pod.getName());
		DataTextAgent.PODNAME.add(podHash, pod.getName());
		ProjectNamespaceHelper.getInstance().addText((byte) 61, podHash, pod.getName());

		final MapValue tags = new MapValue();
		// Copied, so the pod's own tag map is not changed by the additions below.
		tags.putAll(pod.getTags());
		tags.put("namespace", ns);
		tags.put("pod", pod.getName());
		// The owner above a ReplicaSet or Job (Deployment, CronJob) is known to the master agent.
		if (pod.getReplicaSetName() != null) {
			KubeMasterClient.getInstance().getParentByReplicaset(ns, pod.getReplicaSetName(), new H2<String, String>() {
				@Override
				public void process(String kind, String name) throws Exception {
					// A null kind adds no owner tag.
					if (kind != null) {
						tags.put(kind, name);
					}
				}
			});
		} else if ("Job".equals(pod.getOwnerKind())) {
			KubeMasterClient.getInstance().getParentByJob(ns, pod.getOwnerName(), new H1<String>() {
				@Override
				public void process(String name) throws Exception {
					tags.put("CronJob", name);
				}
			});
		}

		if (pod.getPodStatus() != null && pod.getPodStatus().getContainerStatuses() != null) {
			for (V1ContainerStatus cs : pod.getPodStatus().getContainerStatuses()) {
				String cid = cs.getContainerID();
				// Skips containers whose ID lacks the runtime scheme, such as those not yet
				// started.
				if (StringUtil.isEmpty(cid) || cid.indexOf("://") < 0) {
					continue;
				}
				String id = StringUtil.split(cid, "://")[1];
				MapValue ctags = new MapValue();
				// Each container gets its own copy, so containerid and containername do not carry
				// over to the next container of the pod.
				ctags.putAll(tags);
				ctags.put("containerid", id);
				ctags.put("containername", cs.getName());
				ContainerTagHelper.getInstance().onContainerTag(id, ctags);
			}
		}

		TagCountPack p = new TagCountPack();
		// Stamped from the node pack, so every pod pack of a pass shares its time and identity.
		p.pcode = node.pcode;
		p.oid = node.oid;
		p.onode = node.onode;
		p.time = node.time;
		p.category = CATEGORY;
		p.tags.putAll(tags);
		p.fields.putAll(pod.getFields());
		p.put("readyCount", pod.getReadyCount());
		p.put("status", pod.getDisplayStatus());
		// When the namespace helper does not take the pack, it goes out directly.
		if (!ProjectNamespaceHelper.getInstance().send(ns, p)) {
			DataPackSender.send(p.oid, p.getPackType(), DataOutputX.toBytes(p));
		}
	}

	/**
	 * The old list stays when no new one can be built; entries that are null (a status without
	 * state) or have no id yet (CAdvisorHelper would wait on them) are left out.
	 */
	private void setContainerSpecCache(KubeApiHelper api) {
		ContainerSummary[] all;
		try {
			all = api.getAllContainerSpec();
		} catch (Exception e) {
			Logger.println("A0712", 10, e);
			return;
		}
		// A null result keeps the previous list.
		if (all == null) {
			return;
		}
		List<ContainerSummary> list = new ArrayList<ContainerSummary>();
		for (ContainerSummary c : all) {
			if (c != null && !StringUtil.isEmpty(c.id)) {
				list.add(c);
			}
		}
		CAdvisorHelper.getInstance().setContainerSpecCache(list.toArray(new ContainerSummary[0]));
	}
}
