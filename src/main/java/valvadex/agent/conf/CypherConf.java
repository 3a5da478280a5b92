/*
 * Decodes a key packet into the static transfer, secure, hide and public IP keys and rebuilds the
 * shared Cypher from them. When cypher_level is above zero, the packet is decrypted first.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.io.DataInputX;

public class CypherConf {
	public static int TRANSFER_KEY;
	public static byte[] SECURE_KEY;
	public static int HIDE_KEY;
	public static int PUBLIC_IP;
	public static Cypher cypher = Cypher.dummy;

	public static void updateNetCypherKey(byte[] data) {
		try {
			Configure conf = Configure.getInstance();
			if (conf.cypher_level > 0) {
				data = SecurityMaster.getInstance().cypher.decrypt(data, 0,
						data.length);
			}
			DataInputX in = new DataInputX(data);
			TRANSFER_KEY = in.readInt();
			SECURE_KEY = in.readBlob();
			HIDE_KEY = in.readInt();
			// PUBLIC_IP is optional trailing data; when it is absent, the field keeps its previous
			// value.
			if (in.available() > 0) {
				PUBLIC_IP = in.readInt();
			}
			cypher = new Cypher(SECURE_KEY, HIDE_KEY);
		} catch (Exception e) {
			// Any failure falls back to the dummy cypher, while keys already read stay set.
			cypher = Cypher.dummy;

			Logger.println("A213", 10, e.getMessage());
		}

	}
}
