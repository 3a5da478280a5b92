/*
 * Holds a host information record bound from JSON by Jackson: each public field maps to a
 * capitalized wire key through @JsonProperty, so the Java names may differ from the keys. Keys the
 * class does not declare are skipped rather than failing the parse. A key missing from the input
 * leaves its field null, including the boxed numbers and flags, so readers must check before
 * unboxing. Nested objects bind to the sibling model types Plugins, RegistryConfig, Runtimes,
 * Swarm, ContainerdCommit, RuncCommit and InitCommit.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Without ignoreUnknown, Jackson would throw on any key not declared below, so a payload carrying
 * extra keys would fail to bind.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SystemInfo {

    @JsonProperty("ID")
    public String iD;
    @JsonProperty("Builder")
    public String builder;
    /**
     * Counts are boxed Long so that an absent key stays null instead of reading as 0.
     */
    @JsonProperty("Containers")
    public Long containers;
    @JsonProperty("ContainersRunning")
    public Long containersRunning;
    @JsonProperty("ContainersPaused")
    public Long containersPaused;
    @JsonProperty("ContainersStopped")
    public Long containersStopped;
    @JsonProperty("Images")
    public Long images;
    @JsonProperty("Driver")
    public String driver;
    @JsonProperty("DriverStatus")
    public List<List<String>> driverStatus = null;
    /**
     * Typed as Object, so Jackson binds the value as a Map, List, String, number, Boolean or null,
     * and callers must test the runtime type.
     */
    @JsonProperty("SystemStatus")
    public Object systemStatus;
    @JsonProperty("Plugins")
    public Plugins plugins;
    /**
     * Capability flags are boxed Boolean so that a missing key, left as null, can be told apart
     * from an explicit false.
     */
    @JsonProperty("MemoryLimit")
    public Boolean memoryLimit;
    @JsonProperty("SwapLimit")
    public Boolean swapLimit;
    @JsonProperty("KernelMemory")
    public Boolean kernelMemory;
    @JsonProperty("KernelMemoryTCP")
    public Boolean kernelMemoryTCP;
    @JsonProperty("CpuCfsPeriod")
    public Boolean cpuCfsPeriod;
    @JsonProperty("CpuCfsQuota")
    public Boolean cpuCfsQuota;
    @JsonProperty("CPUShares")
    public Boolean cPUShares;
    @JsonProperty("CPUSet")
    public Boolean cPUSet;
    @JsonProperty("PidsLimit")
    public Boolean pidsLimit;
    @JsonProperty("IPv4Forwarding")
    public Boolean iPv4Forwarding;
    @JsonProperty("BridgeNfIptables")
    public Boolean bridgeNfIptables;
    @JsonProperty("BridgeNfIp6tables")
    public Boolean bridgeNfIp6tables;
    @JsonProperty("Debug")
    public Boolean debug;
    @JsonProperty("NFd")
    public Long nFd;
    @JsonProperty("OomKillDisable")
    public Boolean oomKillDisable;
    @JsonProperty("NGoroutines")
    public Long nGoroutines;
    /**
     * Kept as the raw string; nothing here parses it into a time.
     */
    @JsonProperty("SystemTime")
    public String systemTime;
    @JsonProperty("LoggingDriver")
    public String loggingDriver;
    @JsonProperty("CgroupDriver")
    public String cgroupDriver;
    @JsonProperty("NEventsListener")
    public Long nEventsListener;
    @JsonProperty("KernelVersion")
    public String kernelVersion;
    @JsonProperty("OperatingSystem")
    public String operatingSystem;
    @JsonProperty("OSType")
    public String oSType;
    @JsonProperty("Architecture")
    public String architecture;
    @JsonProperty("IndexServerAddress")
    public String indexServerAddress;
    @JsonProperty("RegistryConfig")
    public RegistryConfig registryConfig;
    @JsonProperty("NCPU")
    public Long nCPU;
    @JsonProperty("MemTotal")
    public Long memTotal;
    @JsonProperty("GenericResources")
    public Object genericResources;
    @JsonProperty("DockerRootDir")
    public String dockerRootDir;
    @JsonProperty("HttpProxy")
    public String httpProxy;
    @JsonProperty("HttpsProxy")
    public String httpsProxy;
    @JsonProperty("NoProxy")
    public String noProxy;
    @JsonProperty("Name")
    public String name;
    /**
     * Elements are Object because their shape is not fixed here; an empty JSON array gives an
     * empty list, while a missing key leaves the initial null.
     */
    @JsonProperty("Labels")
    public List<Object> labels = null;
    @JsonProperty("ExperimentalBuild")
    public Boolean experimentalBuild;
    @JsonProperty("ServerVersion")
    public String serverVersion;
    @JsonProperty("ClusterStore")
    public String clusterStore;
    @JsonProperty("ClusterAdvertise")
    public String clusterAdvertise;
    @JsonProperty("Runtimes")
    public Runtimes runtimes;
    @JsonProperty("DefaultRuntime")
    public String defaultRuntime;
    @JsonProperty("Swarm")
    public Swarm swarm;
    @JsonProperty("LiveRestoreEnabled")
    public Boolean liveRestoreEnabled;
    @JsonProperty("Isolation")
    public String isolation;
    @JsonProperty("InitBinary")
    public String initBinary;
    @JsonProperty("ContainerdCommit")
    public ContainerdCommit containerdCommit;
    @JsonProperty("RuncCommit")
    public RuncCommit runcCommit;
    @JsonProperty("InitCommit")
    public InitCommit initCommit;
    @JsonProperty("SecurityOptions")
    public List<String> securityOptions = null;
    @JsonProperty("ProductLicense")
    public String productLicense;
    @JsonProperty("Warnings")
    public List<String> warnings = null;
}
