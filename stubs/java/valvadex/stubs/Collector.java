// Stands in for the collector that net/TcpSession, net/Sender and net/Receiver talk to (valvadex_server_host/port).
// Frames (both ways): byte ver 5, byte code, long pcode, int oid, int transfer key, int-length body;
// one-way frames (ver 10): byte 0, long pcode, long licence hash, int-length body.
// A key reset (code -1 = cypher_level 128, -3 = level from the transfer key) is answered with a fresh key block
// (transfer key, secure key blob, hide key, the agent's address as seen here), encrypted with the security key at
// cypher_level > 0; time sync (code -2) is answered with the agent's time and this host's time; a frame of another
// pcode is answered with this collector's pcode and no body. Every other body is one pack: it is decoded (hide or
// AES with the session key, by the code's secure mask, at cypher_level > 0), queued in `packs` and printed.
// control() and stdin lines "id key=value ..." send a ParamPack request to the agent and print its reply.
// Start: stubs/run Collector PCODE PORT [SECURITY_KEY_HEX]
package valvadex.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import valvadex.agent.Cypher;
import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.pack.Pack;
import valvadex.lang.pack.ParamPack;
import valvadex.net.NetFlag;
import valvadex.util.IPUtil;

public class Collector {
	static final int READ_MAX = 64 * 1024 * 1024;

	final long pcode;
	final int port;
	Cypher security = Cypher.dummy; // the licence's key; SecurityMaster's cypher on the agent side
	public final BlockingQueue<Pack> packs = new LinkedBlockingQueue<>();
	final Map<Integer, BlockingQueue<ParamPack>> waiting = new ConcurrentHashMap<>();
	final Set<Session> sessions = ConcurrentHashMap.newKeySet();
	final SecureRandom random = new SecureRandom();
	ServerSocket server;
	volatile Session current;

	public Collector(long pcode, int port) {
		this.pcode = pcode;
		this.port = port;
	}

	public int start() throws Exception {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Session s = new Session(server.accept());
					sessions.add(s);
					s.start();
				} catch (Exception e) {
					if (!server.isClosed())
						System.out.println("accept: " + e);
				}
			}
		}, "Collector-accept");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	/** Sends a control request to the agent that last connected; its reply, or null after timeoutMs. */
	public ParamPack control(ParamPack req, long timeoutMs) {
		Session s = current;
		if (s == null)
			return null;
		BlockingQueue<ParamPack> q = new ArrayBlockingQueue<>(1);
		waiting.put(req.id, q);
		try {
			req.pcode = pcode;
			byte[] b = DataOutputX.toBytes(req);
			if (s.level > 0)
				s.send((byte) 2, s.cypher.encrypt(b));
			else
				s.send((byte) 0, b);
			return q.poll(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		} finally {
			waiting.remove(req.id);
		}
	}

	public void close() {
		try {
			server.close();
		} catch (Exception e) {
		}
		for (Session s : sessions)
			s.close();
	}

	class Session extends Thread {
		final Socket socket;
		final DataInputX in;
		final DataOutputX out;
		int level = -1; // the agent's cypher_level, known after its key reset
		int oid;
		int transferKey;
		Cypher cypher = Cypher.dummy;

		Session(Socket socket) throws Exception {
			this.socket = socket;
			in = new DataInputX(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputX(new BufferedOutputStream(socket.getOutputStream()));
			setName("Collector-" + socket.getPort());
			setDaemon(true);
		}

		public void run() {
			try {
				while (true) {
					byte ver = in.readByte();
					byte code = in.readByte();
					long pc = in.readLong();
					if (ver == 10) {
						long licenseHash = in.readLong();
						received(pc, 0, "licenseHash=" + licenseHash + " ", in.readIntBytes(READ_MAX));
						continue;
					}
					int frameOid = in.readInt();
					int trkey = in.readInt();
					byte[] body = in.readIntBytes(READ_MAX);
					if (pc != pcode) {
						System.out.println("refused pcode=" + pc + " code=" + code + " oid=" + frameOid);
						send(code, new byte[0]);
					} else if (code == -1 || code == -3) {
						keyReset(code, frameOid, trkey, body);
					} else if (code == -2) {
						long agentTime = new DataInputX(body).readLong();
						send(code, new DataOutputX().writeLong(agentTime).writeLong(System.currentTimeMillis()).toByteArray());
					} else if (level > 0 && trkey != transferKey) {
						System.out.println("dropped: transfer key " + trkey + " is not the session's " + transferKey);
					} else {
						if (level > 0) {
							switch (NetFlag.getSecureMask(code)) {
							case 1:
								body = cypher.hide(body);
								break;
							case 2:
								body = cypher.decrypt(body, 0, body.length);
								break;
							}
						}
						received(pc, frameOid, "", body);
					}
				}
			} catch (Exception e) {
				System.out.println("session " + socket.getRemoteSocketAddress() + " ended: " + e);
			} finally {
				close();
			}
		}

		void keyReset(byte code, int frameOid, int trkey, byte[] hello) {
			level = code == -1 ? 128 : ((trkey >>> 16) & 0xff) * 8;
			if (level > 0)
				hello = security.decrypt(hello, 0, hello.length);
			DataInputX h = new DataInputX(hello);
			String word = h.readText();
			String oname = h.readText();
			int ip = h.readInt();
			oid = frameOid;
			transferKey = random.nextInt();
			byte[] secureKey = new byte[level == 256 ? 32 : 16];
			random.nextBytes(secureKey);
			int hideKey = random.nextInt();
			cypher = new Cypher(secureKey, hideKey);
			byte[] block = new DataOutputX().writeInt(transferKey).writeBlob(secureKey).writeInt(hideKey)
					.writeInt(DataInputX.toInt(socket.getInetAddress().getAddress(), 0)).toByteArray();
			if (level > 0)
				block = security.encrypt(block);
			send(code, block);
			current = this;
			System.out.println("key reset " + word + " oid=" + oid + " oname=" + oname + " ip=" + IPUtil.toString(ip)
					+ " cypher_level=" + level);
		}

		void received(long pc, int frameOid, String note, byte[] body) {
			try {
				Pack p = new DataInputX(body).readPack();
				packs.add(p);
				System.out.println("pack type=" + p.getPackType() + " oid=" + frameOid + " pcode=" + pc + " " + note + p);
				if (p instanceof ParamPack) {
					BlockingQueue<ParamPack> q = waiting.get(((ParamPack) p).id);
					if (q != null)
						q.offer((ParamPack) p);
				}
			} catch (Exception e) {
				System.out.println("undecodable pack oid=" + frameOid + " (" + body.length + " bytes): " + e);
			}
		}

		void send(byte code, byte[] body) {
			synchronized (out) {
				out.writeByte(5).writeByte(code).writeLong(pcode).writeInt(oid).writeInt(transferKey).writeIntBytes(body).flush();
			}
		}

		void close() {
			sessions.remove(this);
			if (current == this)
				current = null;
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Collector c = new Collector(Long.parseLong(args[0]), Integer.parseInt(args[1]));
		if (args.length > 2)
			c.security = new Cypher(HexFormat.of().parseHex(args[2]), 0);
		System.out.println("collector pcode=" + c.pcode + " listening on 127.0.0.1:" + c.start());
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = stdin.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty())
				continue;
			ParamPack req = new ParamPack();
			req.id = Integer.parseInt(words[0]);
			for (int i = 1; i < words.length; i++) {
				String[] kv = words[i].split("=", 2);
				String v = kv.length > 1 ? kv[1] : "";
				if (v.matches("-?\\d+"))
					req.put(kv[0], Long.parseLong(v));
				else
					req.put(kv[0], v);
			}
			ParamPack reply = c.control(req, 10000);
			System.out.println(reply == null ? "no reply to request " + req.id : "reply " + reply.toFormatString());
		}
		Thread.sleep(Long.MAX_VALUE);
	}
}
