/*
 * Records one health check run's start and end times, exit code and output, bound by field name.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HealthLog {

    public Date start;
    public Date end;
    public Long exitCode;
    public String output;

}
