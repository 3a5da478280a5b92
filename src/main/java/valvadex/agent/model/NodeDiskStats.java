/*
 * Holds the disk counters bound from PascalCase JSON keys, all as boxed Long, so an absent key
 * leaves null rather than 0.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeDiskStats {
	@JsonProperty("ReadsCompleted")
	public Long readsCompleted;

	@JsonProperty("ReadsMerged")
	public Long readsMerged;

	@JsonProperty("SectorsRead")
	public Long sectorsRead;

	@JsonProperty("ReadTime")
	public Long readTime;

	@JsonProperty("WritesCompleted")
	public Long writesCompleted;

	@JsonProperty("WritesMerged")
	public Long writesMerged;

	@JsonProperty("SectorsWritten")
	public Long sectorsWritten;

	@JsonProperty("WriteTime")
	public Long writeTime;

	@JsonProperty("IoInProgress")
	public Long ioInProgress;

	@JsonProperty("IoTime")
	public Long ioTime;

	@JsonProperty("WeightedIoTime")
	public Long weightedIoTime;
	
	public Long timestamp;
}
