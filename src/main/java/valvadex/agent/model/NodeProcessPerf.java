/*
 * Holds one process's figures bound from PascalCase JSON keys. PPid and Pid are kept as Strings,
 * and Net and File stay untyped Object, holding whatever structure Jackson builds for that JSON,
 * such as a map or list. The numeric fields are primitives, so an absent key reads as 0 rather
 * than null.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NodeProcessPerf {

	@JsonProperty("PPid")
	public String ppid;

	@JsonProperty("Pid")
	public String pid;

	@JsonProperty("Cpu")
	public float cpu;

	@JsonProperty("MemoryBytes")
	public long memoryBytes;

	@JsonProperty("MemoryPercent")
	public float memoryPercent;

	@JsonProperty("Cmd1")
	public String cmd1;

	@JsonProperty("Cmd2")
	public String cmd2;

	@JsonProperty("User")
	public String user;

	@JsonProperty("State")
	public String state;

	@JsonProperty("CreateTime")
	public long createTime;

	@JsonProperty("Net")
	public Object net;

	@JsonProperty("File")
	public Object file;

	@JsonProperty("MemoryShared")
	public long memoryShared;

	@JsonProperty("OpenFileDescriptors")
	public int openFileDescriptors;

	@JsonProperty("Rss")
	public long rss;

	@JsonProperty("Vsz")
	public long vsz;

	@JsonProperty("Thcount")
	public int thcount;
}
