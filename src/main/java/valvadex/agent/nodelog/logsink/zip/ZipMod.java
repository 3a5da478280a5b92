/*
 * Pluggable compression codec made of a one-byte id and a compress function.
 */
package valvadex.agent.nodelog.logsink.zip;

public interface ZipMod {
      byte id();
      byte[] compress(byte[] data);
}
