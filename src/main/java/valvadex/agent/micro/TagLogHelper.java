/*
 * Turns queued log upload requests into container log packs. uploadLogs enqueues an EventWrapper.
 * process, run by the SingletonProcess base, fetches the container's recent log and sends it as a
 * TagCountPack in category "container_log".
 */
package valvadex.agent.micro;

import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.CAdvisorHelper;
import valvadex.exec.SingletonProcess;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;

public class TagLogHelper extends SingletonProcess<EventWrapper> {
	private static TagLogHelper instance;

	public TagLogHelper() {
		super(1024);
	}

	public synchronized static TagLogHelper getInstance() {
		if (instance == null) {
			instance = new TagLogHelper();
		}
		return instance;
	}

	public void uploadLogs(String containerId, MapValue tags, long time) {
		add(new EventWrapper(containerId, tags, time));
	}

	protected void process(EventWrapper p) throws Exception {
		String containerid = p.getContainerId();
		// Asks for at most the last 100 lines from the requested start time; an end time of 0 is
		// passed unchanged to CAdvisorHelper.
		int taillines = 100;
		long since = p.getTime();
		long until = 0;

		SecurityMaster secu = SecurityMaster.getInstance();
		TagCountPack logp = new TagCountPack();
		logp.pcode = secu.PCODE;
		logp.oid = secu.OID;
		logp.time = DateUtil.currentTime();
		logp.category = "container_log";
		MapValue tags =p.getTags();
		// Copies the caller's tags, then sets "taglog" to "1", replacing any caller value under
		// that key.
		for (String key : tags.keyArray()) {
			logp.putTag(key, tags.get(key));
		}
		logp.putTag("taglog", "1");
		

		String log = CAdvisorHelper.getInstance().getContainerLastLog(containerid, taillines, since, until);
		// The pack is sent even when no log came back, just without the "log" field.
		if (log != null) {
			logp.put("log", log);
		}

		DataPackSender.send(logp.oid, logp.getPackType(), DataOutputX.toBytes(logp));
	}
}
