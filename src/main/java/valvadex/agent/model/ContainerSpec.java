/*
 * Gathers what is known about one container (identity, image, labels, ports, CPU and memory
 * settings, orchestration state, volume mounts and GPU resources) and exports part of it as a
 * MapValue through toMapValue. The fields names, labels, ports, netSettings and gpuResources start
 * non-null, so the export walks them without null checks. The ListValue fields start null and are
 * exported only once they are assigned.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.LinkedList;
import valvadex.util.StringKeyLinkedMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerSpec {
    public LinkedList<String> names = new LinkedList<String>();
    public String command;
    public String podPhase;
    public int commandhash;
    public long created;
    public String id;
    public String podUid;
    public String image;
    public String imageid;
    public StringKeyLinkedMap<String> labels = new StringKeyLinkedMap<String>();
    public LinkedList<PortsEx> ports;
    public ListValue containerPortList;
    public ListValue containerPortHostIPList;
    public ListValue containerPortHostPortList;
    public ListValue containerPortNameList;
    public ListValue containerPortProtocolList;

    public ListValue volumeMountNameList;
    public ListValue volumeMountPathList;
    public ListValue volumeMountSubPathList;
    public ListValue volumeMountIsReadOnly;


    public long sizeRootFs;
    public long sizeRw;
    public String status;
    public long cpuperiod;
    /**
     * toMapValue writes this under the key cpuquota rather than cpuLimit.
     */
    public long cpuLimit;
    public NetSettings netSettings = new NetSettings();
    public int idhash;
    public int imagehash;
    public String containerSoftware;
    public int cpucount;
    public byte state;
    public String kube_state;

    public String kubeConState;
    public String kubeConStateReason;
    public String kubeLastConState;
    public String kubeLastConStateReason;
    public long kubeLastConStarted;
    public long kubeLastConFinished;
    public int cpushares;
    public String podname;
    public String namespace;
    public long cpuRequest;
    public long memRequest;
    public long memLimit;
    public long ephemeralStorageLimit;
    public long ephemeralStorageRequest;
    /**
     * The six Contained flags are always exported, whether true or false.
     */
    public boolean memoryLimitContained;
    public boolean memoryRequestContained;
    public boolean cpuLimitContained;
    public boolean cpuRequestContained;
    public boolean ephemeralStorageLimitContained;
    public boolean ephemeralStorageRequestContained;

    /**
     * The constructor fills this with an empty map; toMapValue writes it only when it has entries,
     * as a nested map.
     */
    public Map<String, String> gpuResources;
    public int ready;

    public String valvadexForeignPlatform;
    public Long valvadexForeignPcode;

    /**
     * The constructor creates ports and gpuResources, while the other collections are made at
     * their declarations, so a new spec exports empty lists and maps instead of failing.
     */
    public ContainerSpec() {
        ports = new LinkedList<PortsEx>();
        this.gpuResources = new HashMap<>();
    }

    /**
     * Builds a new MapValue on each call. Some fields are always written, null included. Others
     * are written only when set: containerSoftware and the four kubeCon strings when non-null, the
     * last-state start and finish times when non-zero, gpuResources when non-empty, and each
     * volume-mount list when non-null.
     */
    public MapValue toMapValue() {
        MapValue mv = new MapValue();
        // names is copied as a String array into a list made under the names key, so an empty
        // names list gives an empty list.
        mv.newList("names").add(names.toArray(new String[0]));
        mv.put("command", command);
        mv.put("commandhash", commandhash);
        mv.put("created", created);
        mv.put("id", id);
        mv.put("image", image);
        mv.put("imageid", imageid);
        // labels
        MapValue labels_mv = new MapValue();
        // Labels are copied key by key into a plain MapValue, so an empty labels map still exports
        // an empty labels entry.
        for (String key : labels.keyArray()) {
            labels_mv.put(key, labels.get(key));
        }
        mv.put("labels", labels_mv);
        // ports
        ListValue ports_mv = mv.newList("ports");
        // Walks the linked list with getFirst and getNext, adding each port's own map; with no
        // ports the list stays empty.
        for (LinkedList.LinkedListEntity<PortsEx> e = ports.getFirst(); e != null; e = ports.getNext(e)) {
            ports_mv.add(e.value.toMapValue());
        }
        mv.put("sizeRootFs", sizeRootFs);
        mv.put("sizeRw", sizeRw);
        mv.put("status", status);
        mv.put("cpuperiod", cpuperiod);
        mv.put("cpuquota", cpuLimit);
        mv.put("cpushares", cpushares);
        // netSettings must be non-null here, and its own toMapValue supplies the nested map.
        mv.put("netSettings", netSettings.toMapValue());
        mv.put("idhash", idhash);
        mv.put("imagehash", imagehash);
        if (this.containerSoftware != null)
            mv.put("containerSoftware", this.containerSoftware);
        mv.put("cpucount", this.cpucount);
        mv.put("state", this.state);
        // kube_state is written even when null, unlike the kubeCon strings that follow.
        mv.put("kube_state", this.kube_state);
        if (this.kubeConState != null)
            mv.put("kube_con_state", this.kubeConState);
        if (this.kubeConStateReason != null)
            mv.put("kube_con_state_reason", this.kubeConStateReason);
        if (this.kubeLastConState != null) {
            mv.put("kube_last_con_state", this.kubeLastConState);
        }
        if (this.kubeLastConStateReason != null)
            mv.put("kube_last_con_state_reason", this.kubeLastConStateReason);
        // Zero means unknown here, so a start or finish time of 0 is left out rather than written.
        if (this.kubeLastConStarted != 0)
            mv.put("kube_last_con_started", this.kubeLastConStarted);
        if (this.kubeLastConFinished != 0)
            mv.put("kube_last_con_finished", this.kubeLastConFinished);

        mv.put("memoryLimitContained", this.memoryLimitContained);
        mv.put("memoryRequestContained", this.memoryRequestContained);
        mv.put("cpuLimitContained", this.cpuLimitContained);
        mv.put("cpuRequestContained", this.cpuRequestContained);
        mv.put("ephemeralStorageLimitContained", this.ephemeralStorageLimitContained);
        mv.put("ephemeralStorageRequestContained", this.ephemeralStorageRequestContained);

        // A null or empty gpuResources map leaves the key out entirely.
        if (this.gpuResources != null && this.gpuResources.size() > 0) {
            MapValue gpuResourcesMapValue = new MapValue();
            for (String key : this.gpuResources.keySet()) {
                gpuResourcesMapValue.put(key, this.gpuResources.get(key));
            }
            mv.put("gpuResources", gpuResourcesMapValue);
        }
        // Consumers must treat a missing volume-mount key as no data rather than as an empty list.
        if (volumeMountNameList != null) {
            mv.put("volumeMountNameList", this.volumeMountNameList);
        }
        if (volumeMountPathList != null) {
            mv.put("volumeMountPathList", this.volumeMountPathList);
        }
        if (volumeMountSubPathList != null) {
            mv.put("volumeMountSubPathList", this.volumeMountSubPathList);
        }
        if (volumeMountIsReadOnly != null) {
            mv.put("volumeMountIsReadOnly", this.volumeMountIsReadOnly);
        }
        // These four are always written, with null strings put as they are.
        mv.put("namespace", this.namespace);
        mv.put("podname", this.podname);
        mv.put("ready", this.ready);
        mv.put("podPhase", this.podPhase);

        return mv;
    }
}
