/*
 * ContainerSummary flattens one Kubernetes container into a Docker-style summary that Jackson can
 * read and write, ignoring unknown keys. fromContainerStatus builds it from several inputs. The
 * runtime status supplies state, readiness, restart count, image ID and container ID. The spec
 * container supplies image, command, ports, resources and env. The remaining values are passed in
 * from the pod and node. Node capacities act as default limits and are replaced by any positive
 * container limit; the *Contained flags record which source won. Times are epoch milliseconds
 * truncated to whole seconds. join and since/formatDuration build the command text and the "Up
 * ..." running status.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.kubernetes.client.custom.Quantity;
import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerPort;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1EnvVar;
import io.kubernetes.client.openapi.models.V1ResourceRequirements;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.License;
import valvadex.util.StringUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerSummary {


    /**
     * Container ID with the runtime prefix removed, or an empty string when the status carries
     * none.
     */
    @JsonProperty("Id")
    public String id;

    /**
     * A one-element list holding the container name from the status.
     */
    @JsonProperty("Names")
    public List<String> names;

    @JsonProperty("Image")
    public String image;

    @JsonProperty("ImageID")
    public String imageId;

    /**
     * Spec command tokens joined by single spaces; an empty string when the spec has no command.
     */
    @JsonProperty("Command")
    public String command;

    // start time of the current container state
    @JsonProperty("Created")
    public Long created;

    // status.containerStatuses.state
    @JsonProperty("State")
    public String state;

    /**
     * For waiting and terminated containers this is the state reason. For running ones it is "Up "
     * plus elapsed time, e.g. "Up 26 hours 5 minutes ". It is empty when no sub-state is set.
     */
    @JsonProperty("Status")
    public String status;

    @JsonProperty("PodUid")
    public String podUid;

    /**
     * The spec's port list, assigned by reference; null when the spec lists no ports.
     */
    @JsonProperty("containerPorts")
    public List<V1ContainerPort> v1ContainerPortList;


    /**
     * fromContainerStatus does not fill this field or the size and mount fields below.
     */
    @JsonProperty("Ports")
    public List<PortMapping> ports;

    /**
     * The pod labels map, assigned by reference, so changes by the caller show here.
     */
    @JsonProperty("Labels")
    public Map<String, String> labels;

    // status.phase
    @JsonProperty("PodPhase")
    public String podPhase;


    @JsonProperty("SizeRw")
    public Long sizeRw;

    @JsonProperty("SizeRootFs")
    public Long sizeRootFs;

    @JsonProperty("Mounts")
    public List<ContainerMount> mounts;

    /**
     * Suffixed string of the container's positive CPU limit, else of the node CPU capacity; null
     * when neither exists.
     */
    @JsonProperty("CpuLimit")
    public String cpuLimit;

    @JsonProperty("MemoryLimit")
    public String memoryLimit;

    @JsonProperty("EphemeralStorageLimit")
    public String ephemeralStorageLimit;

    /**
     * Requests have no node default, so this stays null unless the container requests a positive
     * amount.
     */
    @JsonProperty("CpuRequest")
    public String cpuRequest;

    @JsonProperty("MemoryRequest")
    public String memoryRequest;

    @JsonProperty("EphemeralStorageRequest")
    public String ephemeralStorageRequest;

    @JsonProperty("Podname")
    public String podname;

    @JsonProperty("Namespace")
    public String namespace;

    /**
     * 1 only when the status reports ready as Boolean TRUE; a false or null ready gives 0.
     */
    @JsonProperty("Ready")
    public Integer ready;

    @JsonProperty("RestartCount")
    public long restartCount;

    /**
     * One of "waiting", "running" or "terminated". It is null when the current state has none of
     * these. A reason is set only for waiting and terminated.
     */
    @JsonProperty("KubeConState")
    public String kubeConState;

    @JsonProperty("KubeConStateReason")
    public String kubeConStateReason;

    @JsonProperty("KubeLastConState")
    public String kubeLastConState;

    /**
     * Serialized under the lower-camel key "kubeLastConStateReason", unlike the fields around it.
     */
    @JsonProperty("kubeLastConStateReason")
    public String kubeLastConStateReason;

    /**
     * Set for a running last state with a start time, or for a terminated one with both start and
     * finish times.
     */
    @JsonProperty("KubeLastConStarted")
    public Long kubeLastConStarted;

    @JsonProperty("KubeLastConFinished")
    public Long kubeLastConFinished;

    /**
     * True only when the container's own memory limit is present and positive; false means
     * memoryLimit, if set, is node capacity.
     */
    @JsonProperty("MemoryLimitContained")
    public boolean memoryLimitContained = false;

    @JsonProperty("MemoryRequestContained")
    public boolean memoryRequestContained = false;

    @JsonProperty("CpuLimitContained")
    public boolean cpuLimitContained = false;

    @JsonProperty("CpuRequestContained")
    public boolean cpuRequestContained = false;

    @JsonProperty("EphemeralStorageLimitContained")
    public boolean ephemeralStorageLimitContained = false;

    @JsonProperty("EphemeralStorageRequestContained")
    public boolean ephemeralStorageRequestContained = false;

    /**
     * Limits whose names start with "nvidia.com/", as suffixed strings. The map is empty when
     * limits exist without such keys, and null when the spec has no limits.
     */
    @JsonProperty("GpuResources")
    public Map<String, String> gpuResources;

    /**
     * Filled from the "valvadex_platform" env var when collect_foreign_project is on and the value
     * is non-empty.
     */
    @JsonProperty("ValvadexForeignPlatform")
    public String valvadexForeignPlatform;

    /**
     * The pcode decoded by License.getKey from the "license" env var; stays null if decoding
     * throws.
     */
    @JsonProperty("ValvadexForeignPcode")
    public Long valvadexForeignPcode;


    /**
     * Both c and c2 are dereferenced, so both must be non-null. The result is null when the status
     * has no current state. Otherwise every field the inputs allow is filled, and the rest stay
     * null or false.
     */
    public static ContainerSummary fromContainerStatus(String podUid, String podName, long podCreated,
                                                       String podPhase, Map<String, String> podLabels,
                                                       String podNamespace,
                                                       V1ContainerStatus c, V1Container c2,
                                                       Quantity nodeCpu, Quantity nodeMemory, Quantity nodeEphemeralstorage) {
        ContainerSummary cs = new ContainerSummary();

        final String state, status;

        // Callers must skip a null result; the partly built cs is discarded.
        if (c.getState() == null) return null;

        cs.podUid = podUid;

        // Sub-states are tested in the order waiting, running, terminated. When none is set, state
        // and status become empty strings.
        if (c.getState().getWaiting() != null) {
            state = "waiting";
            status = c.getState().getWaiting().getReason();
            cs.kubeConState = state;
            cs.kubeConStateReason = status;
        } else if (c.getState().getRunning() != null) {
            state = "running";
            // The text is computed at call time, so it ages; a start 90 minutes ago gives "Up 1
            // hour 30 minutes ".
            status = "Up " + since(c.getState().getRunning().getStartedAt());
            cs.kubeConState = state;

        } else if (c.getState().getTerminated() != null) {
            state = "terminated";
            status = c.getState().getTerminated().getReason();
            cs.kubeConState = state;
            cs.kubeConStateReason = status;
        } else {
            state = "";
            status = "";
        }

        //*************************** kube last con state 정보 넣어줌 **********************************
        if (c.getLastState() != null) {
                // The last state is read in the same order as the current state; for a waiting
                // last state only the name and reason are kept.
                if (c.getLastState().getWaiting() != null) { // 마지막 con state가 waiting 일때

                    String lastState = "waiting";
                    String lastReason = c.getLastState().getWaiting().getReason();
                    cs.kubeLastConState = lastState;
                    cs.kubeLastConStateReason = lastReason;
                } else if (c.getLastState().getRunning() != null) { //마지막 con state가 running 일때

                    String lastState = "running";
                    cs.kubeLastConState = lastState;
                    if (c.getLastState().getRunning().getStartedAt() != null) {
                        // Seconds times 1000 gives epoch milliseconds with the sub-second part
                        // dropped.
                        long lastConStarted = c.getLastState().getRunning().getStartedAt().toEpochSecond() * 1000L;
                        cs.kubeLastConStarted = lastConStarted;
                    }
                } else if (c.getLastState().getTerminated() != null) { // 마지막 con state가 terminated 일때

                    String lastState = "terminated";
                    String lastReason = c.getLastState().getTerminated().getReason();
                    // A terminated last state is recorded only when both times exist; otherwise
                    // every kubeLast* field stays null, reason included.
                    if (c.getLastState().getTerminated().getStartedAt() != null && c.getLastState().getTerminated().getFinishedAt() != null) {
                        long lastConStarted = c.getLastState().getTerminated().getStartedAt().toEpochSecond() * 1000L;
                        long lastConFinished = c.getLastState().getTerminated().getFinishedAt().toEpochSecond() * 1000L;
                        cs.kubeLastConState = lastState;
                        cs.kubeLastConStateReason = lastReason;
                        cs.kubeLastConStarted = lastConStarted;
                        cs.kubeLastConFinished = lastConFinished;
                    }
                }

        }
        //*************************** end kube last con state 정보 넣어줌 **********************************

        List<String> names = new ArrayList<String>() {{
            // Double-brace initialization builds an anonymous ArrayList subclass holding just the
            // container name.
            add(c.getName());
        }};


        String command = "";
        Quantity cpuLimit = null, memoryLimit = null, cpuRequest = null, memoryRequest = null,
                ephemeralStorageLimit = null, ephemeralStorageRequest = null;

        if (c2.getCommand() != null) {
            // For example ["sh", "-c", "run"] becomes "sh -c run".
            command = join(" ", c2.getCommand());
        }
        // node capacity is the default limit when the container sets none
        if (nodeCpu != null) {
            cpuLimit = nodeCpu;
        }
        if (nodeMemory != null) {
            memoryLimit = nodeMemory;
        }
        if (nodeEphemeralstorage != null) {
            ephemeralStorageLimit = nodeEphemeralstorage;
        }


        if (c2.getResources() != null) {
            V1ResourceRequirements resources = c2.getResources();
            if (resources.getLimits() != null) {
                Map<String, Quantity> limits = resources.getLimits();
                // Only a strictly positive quantity counts. A zero limit keeps the node default
                // and leaves the flag false.
                if (limits.containsKey("cpu") && (limits.get("cpu")).getNumber().floatValue() > 0) {
                    cpuLimit = limits.get("cpu");
                    cs.cpuLimitContained = true;
                }
                if (limits.containsKey("memory") && (limits.get("memory")).getNumber().floatValue() > 0) {
                    memoryLimit = limits.get("memory");
                    cs.memoryLimitContained = true;
                }

                if (limits.containsKey("ephemeral-storage") && (limits.get("ephemeral-storage")).getNumber().floatValue() > 0) {
                    ephemeralStorageLimit = limits.get("ephemeral-storage");
                    cs.ephemeralStorageLimitContained = true;
                }

                // The map is created whenever limits exist, even if no GPU key follows.
                cs.gpuResources = new HashMap<>();

                for (Map.Entry<String, Quantity> entry : limits.entrySet()) {
                    String key = entry.getKey();
                    // Only keys with this prefix are copied, e.g. "nvidia.com/gpu" with 1 becomes
                    // "1".
                    if (key.startsWith("nvidia.com/")) {

                        Quantity v = entry.getValue();
                        cs.gpuResources.put(key, v.toSuffixedString());
                    }
                }

            }
            if (resources.getRequests() != null) {
                Map<String, Quantity> requests = resources.getRequests();
                if (requests.containsKey("cpu") && (requests.get("cpu")).getNumber().floatValue() > 0) {
                    cpuRequest = requests.get("cpu");
                    cs.cpuRequestContained = true;
                }
                if (requests.containsKey("memory") && (requests.get("memory")).getNumber().floatValue() > 0) {
                    memoryRequest = requests.get("memory");
                    cs.memoryRequestContained = true;
                }
                if (requests.containsKey("ephemeral-storage") && (requests.get("ephemeral-storage")).getNumber().floatValue() > 0) {
                    ephemeralStorageRequest = requests.get("ephemeral-storage");
                    cs.ephemeralStorageRequestContained = true;
                }
            }
        }
        List<V1ContainerPort> v1ContainerPorts = c2.getPorts();
        if ( v1ContainerPorts != null) cs.v1ContainerPortList = v1ContainerPorts;



        // strip the runtime prefix, e.g. "containerd://<id>"
        String containerId = c.getContainerID();
        if (!StringUtil.isEmpty(containerId)) {
            // When StringUtil reports "//" in the ID, the piece right after it is kept. An ID with
            // no separator is kept whole.
            if (StringUtil.getWordCount(containerId, "//") > 0) {
                containerId = StringUtil.split(containerId, "//")[1];
            }
        } else {
            containerId = "";
        }


        int ready = 0;
        // Boolean.TRUE.equals treats a null ready as not ready without unboxing.
        if (Boolean.TRUE.equals(c.getReady())) {
            ready = 1;
        }

        cs.image = c2.getImage();
        cs.imageId = c.getImageID();
        cs.restartCount = c.getRestartCount();
        cs.status = status;
        cs.state = state;
        cs.names = names;
        cs.id = containerId;
        cs.podname = podName;
        cs.command = command;

        // The created time comes from the running start, else the terminated start; a waiting
        // container leaves it null.
        if (c.getState().getRunning() != null && c.getState().getRunning().getStartedAt() != null) {
            cs.created = c.getState().getRunning().getStartedAt().toEpochSecond() * 1000L;
        } else if (c.getState().getTerminated() != null && c.getState().getTerminated().getStartedAt() != null) {
            cs.created = c.getState().getTerminated().getStartedAt().toEpochSecond() * 1000L;
        }


        cs.podPhase = podPhase;
        cs.labels = podLabels;
        // toSuffixedString renders the quantity in Kubernetes notation, such as "500m" for half a
        // CPU.
        if (cpuLimit != null)
            cs.cpuLimit = cpuLimit.toSuffixedString();
        if (memoryLimit != null)
            cs.memoryLimit = memoryLimit.toSuffixedString();
        if (ephemeralStorageLimit != null)
            cs.ephemeralStorageLimit = ephemeralStorageLimit.toSuffixedString();
        cs.namespace = podNamespace;
        if (cpuRequest != null)
            cs.cpuRequest = cpuRequest.toSuffixedString();
        if (memoryRequest != null)
            cs.memoryRequest = memoryRequest.toSuffixedString();
        if (ephemeralStorageRequest != null)
            cs.ephemeralStorageRequest = ephemeralStorageRequest.toSuffixedString();
        cs.ready = ready;

        // The env list is scanned only when collect_foreign_project is set. Every entry is checked
        // against both names, so a later duplicate overwrites an earlier value.
        if (Configure.getInstance().collect_foreign_project) {
            List<V1EnvVar> env = c2.getEnv();
            if (env != null && !env.isEmpty()) {
                for (V1EnvVar v1EnvVar : env) {
                    String name = v1EnvVar.getName();
                    if (StringUtil.isNotEmpty(name) && "license".equals(name)) {
                        try {
                            License.Key key = License.getKey(v1EnvVar.getValue());
                            long pcode = key.pcode;

                            cs.valvadexForeignPcode = pcode;
                        } catch (Exception e) {
                            // On a decode failure only a log line is written, and
                            // valvadexForeignPcode keeps its previous value.
                            Logger.red("fail to license inversion");
                        }
                    }
                    if (StringUtil.isNotEmpty(name) && "valvadex_platform".equals(name)) {
                        String value = v1EnvVar.getValue();

                        if (StringUtil.isNotEmpty(value)) {
                            cs.valvadexForeignPlatform = value;
                        }
                    }
                }
            }
        }

        return cs;
    }

    /**
     * The divider goes only between tokens, so an empty list yields "" and one token yields
     * itself.
     */
    public static String join(String div, List<String> tokens) {
        StringBuffer sb = new StringBuffer();
        for (String token : tokens) {
            if (sb.length() > 0) {
                sb.append(div);
            }
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * A startedAt later than now gives a negative duration, which formatDuration renders as "".
     */
    public static String since(OffsetDateTime startedAt) {
        OffsetDateTime now = OffsetDateTime.now();
        Duration duration = Duration.between(startedAt, now);
        return formatDuration(duration);
    }


    /**
     * Whole hours and minutes within the hour are shown: 26h 5m gives "26 hours 5 minutes ", and
     * under a minute gives "".
     */
    private static String formatDuration(Duration duration) {
        long hours = duration.toHours();
        // The modulo keeps only minutes within the hour; 125 minutes gives 2 hours and 5 minutes.
        long minutes = duration.toMinutes() % 60;

        StringBuilder result = new StringBuilder();
        if (hours > 0) {
            // The plural "s" is added only above 1, so 1 hour gives "1 hour ". Each part keeps a
            // trailing space.
            result.append(hours).append(" hour").append(hours > 1 ? "s" : "").append(" ");
        }
        if (minutes > 0) {
            result.append(minutes).append(" minute").append(minutes > 1 ? "s" : "").append(" ");
        }
        return result.toString();
    }


}
