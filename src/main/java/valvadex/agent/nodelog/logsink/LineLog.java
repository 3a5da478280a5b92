/*
 * Mutable record for one log line: its text, byte offset in the file, level, container and pod
 * details, and extra tags.
 */
package valvadex.agent.nodelog.logsink;

import valvadex.lang.value.MapValue;

public class LineLog {
	public String category;
	public String content;
	public String level;
	public long line;
	public String pod;
	public String containerid;
	public String namespace;
	public String containerName;
	public MapValue tags = new MapValue();

	public void setTag(String key, String val) {
		this.tags.put(key, val);
	}
}
