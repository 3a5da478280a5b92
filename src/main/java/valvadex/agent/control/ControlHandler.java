/*
 * Serves control requests that arrive as packs, on a single daemon thread. add enqueues each pack
 * into a RequestQueue of capacity 100, and run takes them one at a time. process accepts only
 * PARAM packs, and handle dispatches on the numeric request id. Each case fills reply fields into
 * the same ParamPack and sends its reponse through DataPackSender.sendResponseHide. Most cases
 * report failures in an "error" field rather than throwing, and run logs anything that escapes
 * handle before continuing. Request id 39 is forwarded to the kubernetes action that the "cmd"
 * text selects from KUBERNETES_ACTIONS.
 */
package valvadex.agent.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.control.kube.ContainerList;
import valvadex.agent.control.kube.GetEvent;
import valvadex.agent.control.kube.GetLastLog;
import valvadex.agent.control.kube.GetNetstat;
import valvadex.agent.control.kube.GetVolumeList;
import valvadex.agent.control.kube.IKubeAction;
import valvadex.agent.control.kube.PrintOSInfo;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.util.HomeUtil;
import valvadex.lang.conf.ConfigMake;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.BlobValue;
import valvadex.lang.value.BooleanValue;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.lang.value.TextValue;
import valvadex.lang.value.Value;
import valvadex.util.RequestQueue;
import valvadex.util.SortUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.ThreadUtil;

public class ControlHandler extends Thread {

	/**
	 * Maps the cmd text of request 39 to its action; an unknown text finds no action.
	 */
	static StringKeyLinkedMap<IKubeAction> KUBERNETES_ACTIONS = new StringKeyLinkedMap<>();
	static {
		KUBERNETES_ACTIONS.put("container-list", new ContainerList());
		KUBERNETES_ACTIONS.put("container-simple-list", new valvadex.agent.control.kube.ContainerSimpleList());
		KUBERNETES_ACTIONS.put("getLastLog", new GetLastLog());
		KUBERNETES_ACTIONS.put("events", new GetEvent());
		KUBERNETES_ACTIONS.put("volumes", new GetVolumeList());
		KUBERNETES_ACTIONS.put("netstatex", new GetNetstat());
		KUBERNETES_ACTIONS.put("printOSInfo", new PrintOSInfo());
	}

	private static ControlHandler instance;

	public ControlHandler() {
	}

	/**
	 * Lazily creates and starts the single daemon worker; synchronized so concurrent callers share
	 * one thread.
	 */
	public static final synchronized ControlHandler getInstance() {
		if (instance == null) {
			instance = new ControlHandler();
			instance.setDaemon(true);
			instance.setName(ThreadUtil.getName(instance));
			instance.start();
		}
		return instance;
	}

	/**
	 * Holds at most 100 packs; what put does when the queue is full is up to RequestQueue.
	 */
	private RequestQueue<Pack> queue = new RequestQueue<Pack>(100);

	public void add(Pack p) {
		queue.put(p);
	}

	/**
	 * Catches Throwable around each pack, so one failing request does not end the worker loop.
	 */
	public void run() {
		while (true) {
			Pack p = queue.get();
			try {
				process(p);
			} catch (Throwable t) {
				Logger.println("A220", 10, t);
			}
		}
	}

	private void process(Pack p) {
		switch (p.getPackType()) {
		case Pack.PARAM:
			handle((ParamPack) p);
			break;
		default:
			Logger.println("A221", 10, p);
		}
	}

	private void handle(ParamPack p) {
		switch (p.id) {
		case 4: {
			MapValue m = CmdConfig.readConfig();
			p.setMapValue(m);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 7: {
			MapValue m = ThreadUtil.getThreadList();
			p.put("thread_list", m);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 8: {
			long threadId = p.getLong("thread_id");
			MapValue m = ThreadUtil.getThreadDetail(threadId);
			// The detail is stored under the thread id as text, for example key "42" for thread
			// 42.
			p.put("" + threadId, m);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		// These ids are answered by echoing the request back with no added data.
		case 9:
		case 10:
		case 11:
		case 15:
		case 16:
		case 17:
		case 24:
		case 25:
		case 26:
		case 27:
		case 31:
		case 32:
		case 37:
		case 38:
		case 301:
		case 302:
		case 303:
			DataPackSender.sendResponseHide(p.reponse());
			break;
		case 12: {
			try {
				MapValue m = new MapValue();
				Properties pp = System.getProperties();
				// Property names are sorted before they are inserted; environment variables are
				// added afterwards by getSysEnv.
				String[] keys = SortUtil.sort_string(pp.keys(), pp.size());
				for (String key : keys) {
					String value = pp.getProperty(key);
					m.put(key, new TextValue(value));
				}
				getSysEnv(m);
				p.put("env", m);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 13: {
			try {
				Runtime rt = Runtime.getRuntime();
				long total1 = rt.totalMemory();
				long used1 = total1 - rt.freeMemory();
				// Used memory is sampled as total minus free both before and after an explicit
				// System.gc, so the reply shows what the collection freed. For example, a total of
				// 512 MB with 112 MB free gives 400 MB used.
				System.gc();
				long total2 = rt.totalMemory();
				long used2 = total2 - rt.freeMemory();
				MapValue m = new MapValue();
				m.put("before-t", total1);
				m.put("before-u", used1);
				m.put("after-t", total2);
				m.put("after-u", used2);
				p.put("gc", m);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 14: {
			try {
				Configure conf = Configure.getInstance();
				MapValue map = (MapValue) p.get("config");
				if (map != null) {
					List<String> removes = new ArrayList<>();
					List<String> keys = new ArrayList<>();
					List<String> values = new ArrayList<>();
					StringEnumer en = map.keys();
					// Keys with empty values are collected for removal from the property file. The
					// others are written as key/value pairs at matching indexes of the two lists.
					while (en.hasMoreElements()) {
						String key = en.nextString();
						String value = map.getText(key);
						if (StringUtil.isEmpty(value))
							removes.add(key);
						else {
							keys.add(key);
							values.add(value);
						}
					}
					ConfigMake.reset(conf.getPropertyFile(), keys, values, removes);
				}
				// The file is reloaded even when no config was sent, so the reply holds the file
				// contents as read after any change.
				map = ConfigMake.load(conf.getPropertyFile());
				p.put("config", map);
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}

		case 18: {
			try {
				String[] jarSet = HomeUtil.getTraceJarFiles();
				p.put("files", new ListValue().add(jarSet));
				p.put("ok", new BooleanValue(true));
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 19: {
			try {
				String file = p.getText("file");
				long pos = p.getLong("pos");
				Value v = p.get("data");
				long size = p.getLong("size");
				int crc = p.getInt("crc");

				// When data is missing or is not a BLOB, the request counts as a completion call
				// only if no data value was sent, crc is non-zero and size is positive;
				// HomeUtil.done then receives file, size and crc. A BLOB value is instead saved as
				// a chunk at offset pos.
				if (file == null || v == null || v.getValueType() != Value.BLOB) {
					if (crc == 0 || size <= 0 || v != null) {
						p.put("error", "invalid data");
					} else {
						HomeUtil.done(file, size, crc);
						p.put("ok", new BooleanValue(true));
					}
				} else {
					byte[] data = ((BlobValue) v).value;
					HomeUtil.save(file, pos, data);
					p.put("ok", new BooleanValue(true));
				}
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 20: {
			try {
				String jarName = p.getText("file");
				if (jarName != null) {
					HomeUtil.delete(jarName);
				}
				p.put("ok", new BooleanValue(true));
			} catch (Throwable t) {
				p.put("error", t.getMessage());
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}

		case 21: {
			// Resets the text agent; no reply is sent for this id.
			DataTextAgent.getInstance().reset();
			break;
		}
		case 22: {
			MapValue names = Logger.getLogFiles();
			p.put("files", names);
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}
		case 23: {
			String file = p.getText("file");
			long endpos = p.getLong("pos");
			long length = p.getLong("length");
			// The requested length is capped at 8000, so a request for 20000 is cut to 8000.
			length = Math.min(length, 8000);
			Logger.LogData log = Logger.read(file, endpos, length);
			// If the log cannot be read, the request is still answered, only without the before,
			// next and text fields.
			if(log != null) {
				p.put("before", log.before);
				p.put("next", log.next);
				p.put("text", log.text);
			}
			DataPackSender.sendResponseHide(p.reponse());
			break;
		}

		case 39: {

			String cmd = p.getText("cmd");
			IKubeAction kact = KUBERNETES_ACTIONS.get(cmd);
			if (kact != null) {
				// An action may return a different pack or null; null means no reply is sent here.
				// An unknown cmd gets the request echoed back unchanged.
				p = kact.process(p);
			}
			if (p != null) {
				DataPackSender.sendResponseHide(p.reponse());
			}
			break;

		}

		default:
		}
	}

	/**
	 * Adds environment variables under an "(env) " prefix to keep them apart from system property
	 * names in the same map. Failures are ignored, so the property part is still returned.
	 */
	private void getSysEnv(MapValue m) {
		try {
			Map<String, String> env = System.getenv();
			String[] keys = SortUtil.sort_string(env.keySet().iterator(), env.size());
			for (String key : keys) {
				String value = env.get(key);
				m.put("(env) " + key, new TextValue(value));
			}
		} catch (Throwable e) {
		}
	}

}
