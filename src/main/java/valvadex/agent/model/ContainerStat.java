/*
 * Holds one container stats sample decoded from JSON with snake_case keys, and folds the
 * per-device blkio entries into a single read and write total. getTotalBlkio groups the flat
 * blkio_stats lists by device into BlockDevice objects keyed major:minor, then sums them. It
 * rebuilds the blkio field on every call.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import valvadex.util.StringKeyLinkedMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerStat {
    @JsonProperty("blkio_stats")
    public Map<String, List<BlockDeviceMetric>> blkioStats;
    public StringKeyLinkedMap<BlockDevice> blkio;
    @JsonProperty("cpu_stats")
    public CpuStats cpustats;
    @JsonProperty("precpu_stats")
    public CpuStats precpustats;
    @JsonProperty("memory_stats")
    public MemStats memstats;
    @JsonProperty("network_stats")
    public ContainerNetworkStats network;
    @JsonProperty("read")
    public String read;
    @JsonProperty("preread")
    public String preread;
    @JsonProperty("pids_stats")
    public PidsStats pidstat;
    @JsonProperty("num_procs")
    public Integer numprocs;
    @JsonProperty("restart_count")
    public long restartcnt;
    public long timestamp;

    public BlockDevice getTotalBlkio() {
        // A fresh map replaces any earlier one on each call; the overridden create gives intern an
        // empty BlockDevice for a device key not yet seen.
        blkio = new StringKeyLinkedMap<BlockDevice>() {
            @Override
            protected BlockDevice create(String key) {
                return new BlockDevice();
            }
        };
        // A null blkioStats, a null list or an entry with no value is skipped, leaving the
        // matching totals at zero.
        if (blkioStats != null) {
            for (String key : blkioStats.keySet()) {
                if (blkioStats.get(key) == null) continue;
                for (BlockDeviceMetric m : blkioStats.get(key)) {
                    if (m.value == null) continue;
                    // For example, major 8 and minor 0 give the key 8:0, while a null major gives
                    // null:0.
                    String deviceid = m.major + ":" + m.minor;
                    // The outer map key names the metric and is passed to setMethod to choose the
                    // counter. Only the capitalized operations Read and Write are kept; other
                    // operations are dropped.
                    if ("Read".equals(m.operation)) {
                        blkio.intern(deviceid).read.setMethod(key, m.value);
                    } else if ("Write".equals(m.operation)) {
                        blkio.intern(deviceid).write.setMethod(key, m.value);
                    }
                }
            }
        }
        // Sums each of the seven counters per direction over all devices. For example, a read
        // ioServiceBytesRecursive of 100 on 8:0 and 50 on 8:16 gives 150.
        BlockDevice total = new BlockDevice();
        for (String key : blkio.keyArray()) {
            BlockDevice bd = blkio.get(key);
            total.read.ioMergedRecursive += bd.read.ioMergedRecursive;
            total.read.ioQueueRecursive += bd.read.ioQueueRecursive;
            total.read.ioServiceBytesRecursive += bd.read.ioServiceBytesRecursive;
            total.read.ioServicedRecursive += bd.read.ioServicedRecursive;
            total.read.ioServiceTimeRecursive += bd.read.ioServiceTimeRecursive;
            total.read.ioTimeRecursive += bd.read.ioTimeRecursive;
            total.read.ioWaitTimeRecursive += bd.read.ioWaitTimeRecursive;

            total.write.ioMergedRecursive += bd.write.ioMergedRecursive;
            total.write.ioQueueRecursive += bd.write.ioQueueRecursive;
            total.write.ioServiceBytesRecursive += bd.write.ioServiceBytesRecursive;
            total.write.ioServicedRecursive += bd.write.ioServicedRecursive;
            total.write.ioServiceTimeRecursive += bd.write.ioServiceTimeRecursive;
            total.write.ioTimeRecursive += bd.write.ioTimeRecursive;
            total.write.ioWaitTimeRecursive += bd.write.ioWaitTimeRecursive;
        }
        return total;
    }
}
