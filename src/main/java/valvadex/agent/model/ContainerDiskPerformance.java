/*
 * Describes one container disk: its device name and numbers, capacity and inode figures, and then
 * diskStats counters for reads, writes and I/O time. The numeric fields are primitives, so any key
 * absent from the JSON reads as zero.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerDiskPerformance {
    public String device;
    public int major;
    public int minor;
    public String type;
    public long capacity;
    public long free;
    public long available;
    public long inodes;
    public long inodesFree;
    public long diskStatsReadsCompleted;

    public long diskStatsReadsMerged;
    public long diskStatsSectorsRead;
    public long diskStatsReadTime;
    public long diskStatsWritesCompleted;
    public long diskStatsWritesMerged;
    public long diskStatsSectorsWritten;
    public long diskStatsWriteTime;
    public long diskStatsIoInProgress;
    public long diskStatsIoTime;
    public long diskStatsWeightedIoTime;
}
