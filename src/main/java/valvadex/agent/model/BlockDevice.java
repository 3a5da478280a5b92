/*
 * Holds the read and write counters for one device and picks one of them by operation name.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockDevice {
    public int major;
    public int minor;
    public RecursiveIo read = new RecursiveIo();
    public RecursiveIo write = new RecursiveIo();

    /**
     * Matching is case-sensitive, so only lowercase read or write match; any other name, null
     * included, returns null and callers must check for it.
     */
    public RecursiveIo getMethod(String op) {
        if ("read".equals(op))
            return read;
        else if ("write".equals(op))
            return write;
        else {
            return null;
        }
    }
}
