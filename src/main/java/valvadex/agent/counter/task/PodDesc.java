/*
 * Turns a Kubernetes V1Pod into a flat description the agent can report: a tags map, a fields map,
 * the container ids, a display status, a ready count and two flags read from container environment
 * variables. parse builds the tags from owner references, transformed labels and status values.
 * setTags then moves reserved keys such as phase from the tags into the fields. The original spec
 * and status objects are kept for callers. writeValvadexTokenToNode works on its own and writes a
 * token file under /rootfs/valvadex.
 */
package valvadex.agent.counter.task;

import io.kubernetes.client.openapi.models.V1Container;
import io.kubernetes.client.openapi.models.V1ContainerStatus;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1OwnerReference;
import io.kubernetes.client.openapi.models.V1Pod;
import io.kubernetes.client.openapi.models.V1PodSpec;
import io.kubernetes.client.openapi.models.V1PodStatus;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.Date;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.task.facade.ValvadexNodeHelper;
import valvadex.agent.exception.ExceptionAlert;
import valvadex.lang.H2;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.Value;
import valvadex.util.HashUtil;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

public class PodDesc {

    public static final String REPLICA_SET = "replicaset";
    public static final String JOB = "job";
    /**
     * Keys listed here are moved out of tags into podFields by populateField.
     */
    private static final String[] reservedFields = {"phase"};
    private StringSet containers = new StringSet();
    private int microOid;
    private int readyCount;

    private String namespace;
    private MapValue tags;
    private MapValue podFields = new MapValue();
    private String displayStatus;

    private String name;
    private String reason;
    private String message;

    private String clientActualRuntime;

    private String cronJobName;
    private String replicaSetName;

    private String ownerKind;
    private String ownerUid;
    private String ownerName;
    private String podUid;

    private boolean isWriteValvadexTokenToNode;
    private boolean isValvadexAPMPod;

    private V1PodSpec podSpec;
    private V1PodStatus podStatus;


    /**
     * Returns null only when the pod or its metadata is null; any other missing part just leaves
     * the matching values unset.
     */
    public static PodDesc parse(V1Pod pod) {
        if (pod == null || pod.getMetadata() == null) {
            return null;
        }
        PodDesc podDesc = new PodDesc();
        V1ObjectMeta metadata = pod.getMetadata();
        if (pod.getStatus() != null) {
            podDesc.reason = pod.getStatus().getReason();
            podDesc.message = pod.getStatus().getMessage();
        }

        if (pod.getSpec() != null) {
            podDesc.podSpec = pod.getSpec();
        }

        if (pod.getStatus() != null) {
            podDesc.podStatus = pod.getStatus();
        }
        podDesc.name = metadata.getName();
        podDesc.namespace = metadata.getNamespace();

        MapValue podMv = new MapValue();
        if (pod.getMetadata().getOwnerReferences() != null) {
            // With several owner references, the last one sets ownerKind, ownerUid and ownerName.
            // A ReplicaSet owner, matched ignoring case, goes under the key replicaSetName. Any
            // other owner is keyed by its kind as given, so a Job owner named batch-1 becomes
            // Job=batch-1.
            for (V1OwnerReference ownerRef : pod.getMetadata().getOwnerReferences()) {
                String ownerKind = ownerRef.getKind();
                String ownerUid = ownerRef.getUid();
                String ownerName = ownerRef.getName();

                podDesc.ownerKind = ownerKind;
                podDesc.ownerUid = ownerUid;
                podDesc.ownerName = ownerName;
                if (ownerKind.toLowerCase().equals(REPLICA_SET)) {
                    podDesc.replicaSetName = ownerRef.getName();
                    podMv.put("replicaSetName", ownerRef.getName());

                } else {
                    podMv.put(ownerKind, ownerRef.getName());
                }
            }
        }
        final Configure conf = Configure.getInstance();
        if (null != metadata.getLabels()) {
            // Each label key goes through getTransformedKubeLabelKey, and labels whose key maps to
            // null are left out of the tags.
            metadata.getLabels().forEach((k, v) -> {
                final String newKey = conf.getTransformedKubeLabelKey(k);
                if (newKey != null) {
                    podMv.put(newKey, v);
                }
            });

        }

        if (pod.getMetadata().getCreationTimestamp() != null) {
            Date currentTime = new Date();
            long currentTimeMillis = currentTime.getTime();

            // Creation time has second precision and age is measured against this host's clock, so
            // a pod created 10 s ago yields about 10000.
            long creationTimeMillis = pod.getMetadata().getCreationTimestamp().toEpochSecond() * 1000L;
            long ageInMillis = currentTimeMillis - creationTimeMillis;

            podDesc.podFields.put("age", ageInMillis);
        }

        if (pod.getStatus() != null) {
            V1PodStatus ps = pod.getStatus();
            // phase is put in the tags here but ends up in podFields once setTags runs.
            podMv.put("phase", ps.getPhase());
            podMv.put("qosClass", ps.getQosClass());

            OffsetDateTime startTime = ps.getStartTime();
            if (startTime != null) {
                podMv.put("startTime", ps.getStartTime().toInstant().toEpochMilli());
            }

            if (ps.getContainerStatuses() != null) {
                int restartCount = 0;
                int readyCount = 0;
                // status starts as the pod phase and is replaced by the waiting or terminated
                // reason of each container that has one, so the last such container decides. For
                // example, phase Running with a container waiting on CrashLoopBackOff gives
                // CrashLoopBackOff.
                String status = ps.getPhase();
                for (V1ContainerStatus cs : ps.getContainerStatuses()) {
                    // Containers without an id are skipped entirely and count toward neither
                    // restarts nor readiness.
                    if (StringUtil.isEmpty(cs.getContainerID())) {
                        continue;
                    }

                    restartCount += cs.getRestartCount();
                    if (cs.getReady()) {
                        readyCount++;
                    }

                    if (cs.getState() != null) {
                        if (cs.getState().getWaiting() != null) {
                            status = cs.getState().getWaiting().getReason();
                        } else if (cs.getState().getTerminated() != null) {
                            status = cs.getState().getTerminated().getReason();
                        }
                    }
                    // Both totals are written inside the loop, so when no container has an id,
                    // readyCount stays 0 and RestartCount is never added to the fields.
                    podDesc.readyCount = readyCount;
                    podDesc.podFields.put("RestartCount", restartCount);

                    String[] tokens = StringUtil.split(cs.getContainerID(), "://");
                    if (tokens.length < 2) {
                        continue;
                    }
                    String containerid = tokens[1];
                    podDesc.put(containerid);
                }
                // A deletion timestamp overrides any other status with Terminating. displayStatus
                // stays null when the status has no container list.
                if (pod.getMetadata().getDeletionTimestamp() != null) {
                    status = "Terminating";
                }
                podDesc.displayStatus = status;
            }
            podMv.put("podIp", ps.getPodIP());
            podMv.put("podHash", HashUtil.hash(podDesc.name));
        }

        // podUid goes both into the tags and into its own field.
        String podUid = pod.getMetadata().getUid();
        podMv.put("podUid", podUid);
        podDesc.setTags(podMv);
        podDesc.setUid(podUid);

        if (pod.getSpec() != null) {
            for (V1Container v1c : pod.getSpec().getContainers()) {
                // Only the first valvadex-node-helper container seen records the runtime and raises
                // the alert, since the runtime is only set while it is still null.
                if (v1c.getName().equalsIgnoreCase("valvadex-node-helper")
                        && ValvadexNodeHelper.getClientInstallTargetContainerRuntime() == null) {
                    ValvadexNodeHelper.setClientInstallTargetContainerRuntime(v1c);
                    ExceptionAlert.getInstance().alert("CONTAINER_RUNTIME");
                }

                if (v1c.getEnv() != null) {
                    // Each container that has an environment overwrites this flag, so the last
                    // such container decides; it is true when that container defines POD_NAME.
                    podDesc.setValvadexAPMPod(v1c.getEnv().stream().filter(env -> env.getName().equals("POD_NAME")).count() > 0);

                    if (Configure.getInstance().get_apm_container_id_using_valvadex) {
                        // Only checked when the config option is on. The flag is true when the
                        // container sets get_apm_container_id_using_valvadex to true, with name
                        // and value compared ignoring case. As with the flag above, the last
                        // container with an environment decides.
                        boolean isWriteValvadexTokenToNode = v1c.getEnv().stream().anyMatch(env ->
                                "get_apm_container_id_using_valvadex".equalsIgnoreCase(env.getName())
                                        && "true".equalsIgnoreCase(env.getValue())
                        );

                        podDesc.setValvadexTokenToNode(isWriteValvadexTokenToNode);
                    }
                }
            }
        }

        return podDesc;
    }

    private void setUid(String podUid) {
        this.podUid = podUid;
    }

    public void put(String id) {
        containers.put(id);
    }

    /**
     * Writes the token to /rootfs/valvadex/token only when the file does not exist yet, and never
     * overwrites an existing one. Failures are logged and do not throw.
     */
    public void writeValvadexTokenToNode(String token) {
        // Messages about directory creation, an existing file and a non-writable directory appear
        // only in debug mode; write and create errors are logged in any mode.
        boolean debug = Configure.getInstance().debug;

        String kubeAgentFilePath = "/rootfs/valvadex";
        File directory = new File(kubeAgentFilePath);

        if (!directory.exists()) {
            // If the directory cannot be created, the method returns without trying the file.
            boolean created = directory.mkdirs();
            if (!created) {
                if (debug) {
                    Logger.println("KubeInjectionDirectoryCreateFailed", directory.getAbsolutePath());
                }
                return;
            }
            if (debug) {
                Logger.println("KubeInjectionDirectoryCreated", directory.getAbsolutePath());
            }
        }

        if (directory.canWrite()) {
            File file = new File(directory, "token");
            try {
                // createNewFile creates the file only if it is absent, which keeps an existing
                // token untouched. If the write below fails after creation, the file is left in
                // place and later calls will not write it again.
                boolean created = file.createNewFile();

                if (created) {
                    if (debug) {
                        Logger.println("KubeInjectionFileCreated", file.getAbsolutePath());
                    }
                    try (FileWriter writer = new FileWriter(file)) {
                        writer.write(token);
                        writer.flush();
                        if (debug) {
                            Logger.println("KubeInjectionWriteSuccess", file.getAbsolutePath());
                        }
                    } catch (IOException e) {
                        Logger.println("KubeInjectionWriteFailed", file.getAbsolutePath() + "//error=" + e.getMessage());
                        e.printStackTrace();
                    }
                } else if (debug) {
                    Logger.println("KubeInjectionFileAlreadyExists", file.getAbsolutePath());
                }
            } catch (IOException e) {
                Logger.println("KubeInjectionFileCreateError", file.getAbsolutePath() + "//error=" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            if (debug) {
                Logger.println("KubeInjection_WritePermissionDenied", kubeAgentFilePath);
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("namespace:" + namespace + " name:" + name + " replicaSet" + replicaSetName + " tags:" + tags.toString() + " fields:" + podFields.toString());
        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public V1PodSpec getPodSpec() {
        return podSpec;
    }

    public V1PodStatus getPodStatus() {
        return podStatus;
    }

    public String getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }

    public void putMicroOid(int micro_oid) {
        this.microOid = micro_oid;
    }

    /**
     * Returns the set this object holds, so changes made through it are seen here.
     */
    public StringSet getContainerIds() {
        return containers;
    }

    public int getMicroOid() {
        return microOid;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String ns) {
        this.namespace = ns;
    }

    public MapValue getTags() {
        return tags;
    }

    /**
     * populateField changes the given map in place and returns it, so after this call the caller's
     * map and tags are the same object.
     */
    public void setTags(MapValue podMv) {
        this.tags = populateField(podMv);
    }

    private MapValue populateField(MapValue tags) {
        if (tags == null) {
            return tags;
        }

        for (String reservedField : reservedFields) {
            if (tags.containsKey(reservedField)) {
                Value v = tags.remove(reservedField);
                podFields.put(reservedField, v);
            }
        }
        return tags;
    }

    public MapValue getFields() {
        return podFields;
    }

    /**
     * Calls the handler once per tag key with the value as text, and does nothing when tags is
     * null.
     */
    public void iterateTags(H2<String, String> h2) throws Exception {
        if (tags == null) {
            return;
        }
        for (String k : tags.keyArray()) {
            h2.process(k, tags.getText(k));
        }
    }

    /**
     * Requires tags to have been set, as parse does.
     */
    public void setTag(String k, String v) {
        tags.put(k, v);
    }

    public String getReplicaSetName() {
        return this.replicaSetName;
    }

    public String getPodUid() {
        return podUid;
    }

    public String getOwnerUid() {
        return ownerUid;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getOwnerKind() {
        return ownerKind;
    }

    public String getDisplayStatus() {
        return displayStatus;
    }

    public int getReadyCount() {
        return readyCount;
    }

    public boolean getValvadexTokenToNode() {
        return isWriteValvadexTokenToNode;
    }

    private void setValvadexTokenToNode(boolean b) {
        this.isWriteValvadexTokenToNode = b;
    }

    public boolean getValvadexAPMPod() {
        return isValvadexAPMPod;
    }

    private void setValvadexAPMPod(boolean b) {
        this.isValvadexAPMPod = b;
    }
}
