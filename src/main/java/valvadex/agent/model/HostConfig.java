package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HostConfig {


    /**
     * Host settings read from JSON; unknown keys are ignored and any omitted field stays null, so
     * callers must check each value before use.
     */
    @JsonProperty("Binds")
    public List<String> binds;
    @JsonProperty("BlkioWeight")
    public Integer blkioWeight;
    @JsonProperty("BlkioWeightDevice")
    public List<BlkioWeightDevice> blkioWeightDevice;
    @JsonProperty("BlkioDeviceReadBps")
    public List<BlkioDeviceRate> blkioDeviceReadBps;
    @JsonProperty("BlkioDeviceWriteBps")
    public List<BlkioDeviceRate> blkioDeviceWriteBps;
    @JsonProperty("BlkioDeviceReadIOps")
    public List<BlkioDeviceRate> blkioDeviceReadIOps;
    @JsonProperty("BlkioDeviceWriteIOps")
    public List<BlkioDeviceRate> blkioDeviceWriteIOps;
    @JsonProperty("ContainerIDFile")
    public String containerIdFile;
    @JsonProperty("LxcConf")
    public List<LxcConfParameter> lxcConf;
    @JsonProperty("Privileged")
    public Boolean privileged;
    /**
     * Keyed by container port; each key may map to several host bindings.
     */
    @JsonProperty("PortBindings")
    public Map<String, List<PortBinding>> portBindings;
    @JsonProperty("Links")
    public List<String> links;
    @JsonProperty("PublishAllPorts")
    public Boolean publishAllPorts;
    @JsonProperty("Dns")
    public List<String> dns;
    @JsonProperty("DnsOptions")
    public List<String> dnsOptions;
    @JsonProperty("DnsSearch")
    public List<String> dnsSearch;
    @JsonProperty("ExtraHosts")
    public List<String> extraHosts;
    @JsonProperty("GroupAdd")
    public List<String> groupAdd;
    @JsonProperty("VolumesFrom")
    public List<String> volumesFrom;
    @JsonProperty("CapAdd")
    public List<String> capAdd;
    @JsonProperty("CapDrop")
    public List<String> capDrop;
    // none, bridge, host, container:<name|id>
    @JsonProperty("NetworkMode")
    public String networkMode;
    @JsonProperty("SecurityOpt")
    public List<String> securityOpt;

    // Devices to add to the container
    @JsonProperty("Devices")
    public List<Device> devices;

    /**
     * Additional Resource Limits : cpu,memory
     */
    // Memory Maximum amount of memory resource to allow
    @JsonProperty("Memory")
    public Long memory;

    // MemorySwap
    @JsonProperty("MemorySwap")
    public Long memorySwap;

    // Kernel memory limit
    @JsonProperty("KernelMemory")
    public Long kernelMemory;

    // Tune a container's memory swappiness behavior. Accepts an integer between 0 and 100.
    @JsonProperty("MemorySwappiness")
    public Integer memorySwappiness;

    // Memory soft limit
    @JsonProperty("MemoryReservation")
    public Long memoryReservation;

    // CPU quota in units of 1e-9 CPUs
    @JsonProperty("NanoCpus")
    public Long nanoCpus;

    // CPU period
    @JsonProperty("CpuPeriod")
    public Long cpuPeriod;

    // Relative CPU weight
    @JsonProperty("CpuShares")
    public Integer cpuShares;

    // CPUs in which to allow execution (0-3, 0,1)
    @JsonProperty("CpusetCpus")
    public String cpusetCpus;

    // MEMs in which to allow execution (0-3, 0,1). Only effective on NUMA systems.
    @JsonProperty("CpusetMems")
    public String cpusetMems;

    // Microseconds of CPU time that the container can get in a CPU period
    @JsonProperty("CpuQuota")
    public Long cpuQuota;

    // Path to cgroups under which the cgroup for the container will be created
    @JsonProperty("CgroupParent")
    public String cgroupParent;

    // RestartPolicy for container
    @JsonProperty("RestartPolicy")
    public RestartPolicy restartPolicy;

    // Log configuration for container
    @JsonProperty("LogConfig")
    public LogConfig logConfig;

    // IpcMode to use for the container
    @JsonProperty("IpcMode")
    public String ipcMode;

    // Resource limits for container
    @JsonProperty("Ulimits")
    public List<Ulimit> ulimits;

    // PidMode sets the pid namespace for the container
    @JsonProperty("PidMode")
    public String pidMode;

    // Size /dev/shm in bytes
    @JsonProperty("ShmSize")
    public Long shmSize;

    // oomKillDisable Boolean to disable OOM Killer for container
    @JsonProperty("OomKillDisable")
    public Boolean oomKillDisable;

    //oomScoreAdj container preference for OOM-killing
    @JsonProperty("OomScoreAdj")
    public Integer oomScoreAdj;

    //autoRemove container when daemon exits
    @JsonProperty("AutoRemove")
    public Boolean autoRemove;

    /**
     * Unannotated comments above do not apply here; this is the name of the volume driver only.
     */
    @JsonProperty("VolumeDriver")
    public String volumeDriver;
    // An integer value containing the pids-limit for the container
    @JsonProperty("PidsLimit")
    public Integer pidsLimit;

    // Map of container directories which should be replaced by tmpfs mounts, and their corresponding mount options.
    @JsonProperty("Tmpfs")
    public Map<String, String> tmpfs;

    // Whether the container's root filesystem should be mounted as read-only.
    @JsonProperty("ReadonlyRootfs")
    public Boolean readonlyRootfs;

    // Storage driver specific options for the container.
    @JsonProperty("StorageOpt")
    public Map<String, String> storageOpt;
    /**
     * The runtime name is kept as given; unknown values are not rejected.
     */
    @JsonProperty("Runtime")
    public String runtime;
}
