/*
 * Holds one disk's identity, space, inode and throughput figures bound from PascalCase JSON keys,
 * with a nested NodeDiskStats. Boxed fields such as Capacity, Blksize or ReadBps stay null when
 * their key is absent. Primitive fields such as FreePercent, UsedSpace or WriteBps fall back to 0
 * instead, so a missing value of that kind reads the same as a real zero.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeDiskPerf {

	@JsonProperty("Device")
	public String device;

	@JsonProperty("DeviceID")
	public String deviceID;
	
	@JsonProperty("MountPoint")
	public String mountPoint;

	@JsonProperty("FileSystem")
	public String fileSystem;
	
	@JsonProperty("Major")
	public Integer major;

	@JsonProperty("Minor")
	public Integer minor;
	
	@JsonProperty("Type")
	public String type;

	@JsonProperty("Capacity")
	public Long capacity;

	@JsonProperty("Free")
	public Long free;

	@JsonProperty("Available")
	public Long available;

	@JsonProperty("DiskStats")
	public NodeDiskStats diskStats;

	@JsonProperty("FreePercent")
	public float freePercent;

	@JsonProperty("UsedSpace")
	public long usedSpace;

	@JsonProperty("UsedPercent")
	public float usedPercent;

	@JsonProperty("AvailablePercent")
	public float availablePercent;

	@JsonProperty("Blksize")
	public Integer Blksize;

	@JsonProperty("IOPercent")
	public Float IOPercent;

	@JsonProperty("QueueLength")
	public Float QueueLength;

	@JsonProperty("ReadBps")
	public Float ReadBps;

	@JsonProperty("ReadIops")
	public Float ReadIops;

	@JsonProperty("InodeTotal")
	public Long InodeTotal;

	@JsonProperty("InodeUsed")
	public Long InodeUsed;

	@JsonProperty("InodeUsedPercent")
	public float InodeUsedPercent;

	@JsonProperty("WriteBps")
	public float WriteBps;

	@JsonProperty("WriteIops")
	public float WriteIops;

	/**
	 * Inodes and InodesFree are float while InodeTotal and InodeUsed are Long; a JSON integer
	 * binds to either type.
	 */
	@JsonProperty("Inodes")
	public float Inodes;

	@JsonProperty("InodesFree")
	public float InodesFree;
}
