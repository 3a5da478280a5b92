/*
 * Maps CPU statistics JSON into nested usage counters, system-wide usage, online CPU count and
 * throttling data. All of these are object types, so absent keys stay null.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CpuStats {
    @JsonProperty("cpu_usage")
    public CpuUsage cpuUsage;
    @JsonProperty("system_cpu_usage")
    public Long systemCpuUsage;
    @JsonProperty("online_cpus")
    public Integer onlineCpus;
    @JsonProperty("throttling_data")
    public ThrottlingData throttlingData;
}
