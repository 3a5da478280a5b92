package valvadex.lang.pack;

/** Cluster statistics gathered on the master side; carries only the identity fields. */
public class KubeMasterStatPack extends AbstractPack {
	/**
	 * There is no write override, so the encoding is only the 24 identity bytes.
	 */
	public short getPackType() {
		return KUBE_MASTER_STAT;
	}
}
