/*
 * Maps cumulative CPU usage counters: the total, a per-CPU array, and the kernel and user mode
 * split. Nullable Long keeps missing keys as null rather than zero.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CpuUsage {
    @JsonProperty("total_usage")
    public Long totalUsage;
    @JsonProperty("percpu_usage")
    public Long[] percpuUsage;
    @JsonProperty("usage_in_kernelmode")
    public Long usageKernelmode;
    @JsonProperty("usage_in_usermode")
    public Long usageUsermode;
}
