/*
 * Holds eight I/O counters that are filled one at a time through setMethod, not by named JSON
 * binding.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class RecursiveIo {
	public long ioMergedRecursive;
	public long ioQueueRecursive;
	public long ioServiceBytesRecursive;
	public long ioServicedRecursive;
	public long ioServiceTimeRecursive;
	public long ioTimeRecursive;
	public long ioWaitTimeRecursive;
	public long sectorsRecursive;

	/**
	 * Matches a snake_case property name to its field and stores v there. A null or unknown name
	 * matches no branch and is ignored, so that field keeps its earlier value, which is 0 if it
	 * was never set. For example, setMethod("io_time_recursive", 5) sets ioTimeRecursive to 5.
	 */
	public void setMethod(String prop, long v) {
		if ("io_merged_recursive".equals(prop)) {
			this.ioMergedRecursive = v;
		} else if ("io_queue_recursive".equals(prop)) {
			this.ioQueueRecursive = v;
		} else if ("io_service_bytes_recursive".equals(prop)) {
			this.ioServiceBytesRecursive = v;
		} else if ("io_serviced_recursive".equals(prop)) {
			this.ioServicedRecursive = v;
		} else if ("io_service_time_recursive".equals(prop)) {
			this.ioServiceTimeRecursive = v;
		} else if ("io_time_recursive".equals(prop)) {
			this.ioTimeRecursive = v;
		} else if ("io_wait_time_recursive".equals(prop)) {
			this.ioWaitTimeRecursive = v;
		} else if ("sectors_recursive".equals(prop)) {
			this.sectorsRecursive = v;
		}
	}
}
