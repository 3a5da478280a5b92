/*
 * Turns one ValvadexSysLog into a LogSinkPack and sends it under the agent's OID, behind a single
 * global rate limit: a call that falls within exception_alert_silent_time of the last sent alert
 * is dropped, not deferred.
 */
package valvadex.agent.exception;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.nodelog.logsink.SenderUtil;
import valvadex.agent.nodelog.logsink.ValvadexSysLog;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.DateUtil;

public class sendValvadexSysLog {
	/**
	 * This value is shared by all callers and starts at 0, so the first call passes.
	 */
	static long last_alert_time = 0;
	public static void process(ValvadexSysLog valvadexSysLog) {

		long now = DateUtil.currentTime();
		// With a silent time of 60000 and a previous send at time T, a call at T+30000 returns
		// here. Dropped calls do not move last_alert_time, so the window always counts from the
		// last alert that was actually sent.
		if (now - last_alert_time < Configure.getInstance().exception_alert_silent_time) {
			return;
		}

		last_alert_time = now;

		LogSinkPack p = SenderUtil.create(valvadexSysLog.category);
		p.category = valvadexSysLog.category;
		p.content = valvadexSysLog.message;
		p.tags.put("product", valvadexSysLog.product);
		p.tags.put("origin", valvadexSysLog.origin);

		p.tags.put("title", valvadexSysLog.title);

		// Copied last, so entries in valvadexSysLog.tags override the product, origin and title
		// tags.
		p.tags.putAll(valvadexSysLog.tags);

		DataPackSender.send(SecurityMaster.getInstance().OID, p.getPackType(), DataOutputX.toBytes(p));
	}

}
