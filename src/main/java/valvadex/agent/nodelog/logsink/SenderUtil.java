/*
 * Builds LogSinkPack objects stamped with the current time, category and agent OID, plus oname and
 * onodeName tags when they are set.
 */
package valvadex.agent.nodelog.logsink;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.data.ProjectNamespaceHelper;
import valvadex.lang.pack.LogSinkPack;
import valvadex.util.DateUtil;

public class SenderUtil {
	static SecurityMaster secu = SecurityMaster.getInstance();
	static Configure conf = Configure.getInstance();

	/**
	 * Resolves the project code from the namespace, so lines from different namespaces can go to
	 * different projects, and also sets the line offset and text.
	 */
	public static LogSinkPack create(String namespace, String category, long line, String content) {
		LogSinkPack p = new LogSinkPack();
		p.time = DateUtil.currentTime();
		p.category = category;
		p.pcode = ProjectNamespaceHelper.getInstance().getProjectCode(namespace);
		p.oid = SecurityMaster.getInstance().OID;
		if (secu.ONAME != null) {
			p.tags.put("oname", secu.ONAME);
		}
		// The node name tag is added only when ONODE is non-zero.
		if (conf.ONODE != 0) {
			p.tags.put("onodeName", conf.ONODE_NAME);
		}
		p.line = line;
		p.content = content;

		return p;
	}

	/**
	 * Uses the agent's own project code and leaves line and content unset.
	 */
	public static LogSinkPack create(String category) {
		LogSinkPack p = new LogSinkPack();
		p.pcode = SecurityMaster.getInstance().PCODE;
		p.oid = SecurityMaster.getInstance().OID;
		p.time = DateUtil.currentTime();
		p.category = category;
		if (secu.ONAME != null) {
			p.tags.put("oname", secu.ONAME);
		}
		if (conf.ONODE != 0) {
			p.tags.put("onodeName", conf.ONODE_NAME);
		}

		return p;
	}

}
