/*
 * Holds container memory figures as longs: overall usage, limit, peak usage and failure count. It
 * also holds breakdowns such as active and inactive anonymous and file pages, cache, rss,
 * page-fault and paging counts, unevictable and writeback. Each breakdown also appears with a
 * total prefix. Keys missing from the JSON stay zero.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerMemStats {
    public long failcnt;
    public long limit;
    public long maxUsage;
    public long usage;

    public long activeAnon;
    public long activeFile;
    public long cache;
    public long inactiveAnon;
    public long inactiveFile;
    public long mappedFile;
    public long pgfault;

    public long pgmajfault;
    public long pgpgin;
    public long pgpgout;
    public long rss;
    public long totalActiveAnon;
    public long totalActiveFile;
    public long totalCache;
    public long totalInactiveAnon;

    public long totalInactiveFile;
    public long totalMappedFile;
    public long totalPgfault;
    public long totalPgmajfault;
    public long totalPgpgin;
    public long totalPgpgout;
    public long totalRss;
    public long totalUnevictable;

    public long totalWriteback;
    public long unevictable;
    public long writeback;
}
