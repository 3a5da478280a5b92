/*
 * Collects named values into a sorted map and uses them to expand `{key}` placeholders in a
 * pattern into an object name. `mkOid` then hashes that name to an int.
 */
package valvadex.agent.util;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import valvadex.util.HashUtil;
import valvadex.util.ParamText;
import valvadex.util.StringUtil;

public class OidUtil {

	public static int mkOid(String oname) {
		return HashUtil.hash(oname);
	}

	public void setIp(String ip) {
		ip = ip.replace('.', '-');
		String[] ips = StringUtil.split(ip, '-');
		oidParam.put("ip", ip);
		for (int x = 0; x < ips.length; x++) {
			oidParam.put("ip" + x, ips[x]);
		}

	}

	public void setHostName(String hostName) {
		oidParam.put("hostname", hostName);
	}

	public void setPort(int port) {
		oidParam.put("port", "" + port);
	}

	public void setPid(int pid) {
		oidParam.put("pid", "" + pid);
	}

	public void setType(String type) {
		oidParam.put("type", type);
	}

	public Map<String, String> oidParam = new TreeMap<String, String>();

	public String mkOname(String pattern) {
		ParamText p = new ParamText(pattern, "{", "}");
		List<String> keyList = p.getKeyList();
		for (String key : keyList) {
			// Each unknown key is resolved once and stored in `oidParam`, so later patterns reuse
			// the stored value even if the property changes. A key found nowhere expands to its
			// own name: "{foo}" becomes "foo".
			if (!oidParam.containsKey(key)) {
				if (System.getProperty(key) != null)
					oidParam.put(key, System.getProperty(key));
				else if (System.getenv(key) != null)
					oidParam.put(key, System.getenv(key));
				else {
					oidParam.put(key, key);
				}
			}
		}

		return p.getText(oidParam);
	}

	public void main(String[] args) {
		int port = 8080;
		String hostname = "myHost";
		String ip = "127.0.0.1";

		this.setIp(ip);
		this.setHostName(hostname);
		this.setPort(port);

		String oname = this.mkOname("{ip}-{port}");
		System.out.println(oname);

		oname = this.mkOname("{ip}");
		System.out.println(oname);

		System.out.println(oidParam);

	}

	public String toString(int oid) {
		return Integer.toString(oid);
	}

	public void setCmd(String cmd) {
		String[] cmds;
		if (StringUtil.isEmpty(cmd)) {
			cmds = new String[0];
		} else {
			cmds = StringUtil.tokenizer(cmd, " ");
		}
		// cmd0 through cmd9 are always written, and unused slots are set to "". For example, "java
		// -jar app.jar" fills cmd0 to cmd2 and blanks cmd3 to cmd9, so tokens from a longer
		// earlier command do not remain.
		for (int i = 0; i < 10; i++) {
			if (i < cmds.length) {
				oidParam.put("cmd" + i, cmds[i]);
			} else {
				oidParam.put("cmd" + i, "");
			}
		}
	}
	public void setSysProperties() {
	}

	public void setNodeName(String nodename) {
		oidParam.put("nodename", nodename);
	}
}
