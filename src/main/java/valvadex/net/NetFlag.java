package valvadex.net;

/** Decodes the security bits of a frame code. */
public class NetFlag {
	/** 2 (block cipher) when bit 2 is set, else 1 (hide) when bit 1 is set, else 0 (plain). */
	public static int getSecureMask(byte flag) {
		// Checked first, so a flag with both bits set, such as 3, gives 2.
		if ((flag & 2) != 0)
			return 2;
		if ((flag & 1) != 0)
			return 1;
		return 0;
	}
}
