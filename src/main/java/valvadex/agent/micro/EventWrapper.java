/*
 * Carries one log upload request (container id, tags and start time) from TagLogHelper.uploadLogs
 * to its queued processing; the time can't be changed after construction.
 */
package valvadex.agent.micro;

import valvadex.lang.value.MapValue;

public class EventWrapper {
	private String containerId;
	private MapValue tags;
	private long time;

	public EventWrapper(String containerId, MapValue tags, long time) {
		this.setContainerId(containerId);
		this.setTags(tags);
		this.setTime(time);
	}

	private void setTime(long time) {
		this.time = time;
	}

	public String getContainerId() {
		return containerId;
	}
	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}
	public MapValue getTags() {
		return tags;
	}
	public void setTags(MapValue tags) {
		this.tags = tags;
	}
	public long getTime() {
		return time;
	}

}
