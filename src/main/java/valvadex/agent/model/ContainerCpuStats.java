/*
 * Holds container CPU time and throttling figures as longs, filled by Jackson with unknown keys
 * ignored.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerCpuStats {
    public long total;
    public long sys;
    public long user;
    public long throttled_periods;
    public long throttled_time;
    public long system;
}
