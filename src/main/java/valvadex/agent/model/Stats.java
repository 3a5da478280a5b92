/*
 * Holds the memory breakdown bound from snake_case JSON keys and used as the nested stats object
 * of MemStats. Each of the thirteen plain counters has a total_ prefixed counterpart, for example
 * rss beside total_rss and cache beside total_cache. Every field is a primitive long, so an absent
 * key leaves 0. Under Jackson's default settings a JSON null for a primitive is also read as 0,
 * which means a reader cannot tell a missing counter from a zero one.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Stats {
	 @JsonProperty("active_anon")
	 public long activeAnon;
	 
	 @JsonProperty("active_file")
	 public long activeFile;
	 
	 @JsonProperty("cache")
	 public long cache;

	 @JsonProperty("inactive_anon")
	 public long inactiveAnon;
	 
	 @JsonProperty("inactive_file")
	 public long inactiveFile;
	 
	 @JsonProperty("mapped_file")
	 public long mappedFile;
	 
	 @JsonProperty("pgfault")
	 public long pgfault;
	 
	 @JsonProperty("pgmajfault")
	 public long pgmajfault;
	 
	 @JsonProperty("pgpgin")
	 public long pgpgin;
	 
	 @JsonProperty("pgpgout")
	 public long pgpgout;
	 
	 @JsonProperty("rss")
	 public long rss;
	 
	 /**
	  * The total_ counterparts start here, and each maps onto the plain key with total_ added in
	  * front.
	  */
	 @JsonProperty("total_active_anon")
	 public long totalActiveAnon;
	 
	 @JsonProperty("total_active_file")
	 public long totalActiveFile;
	 
	 @JsonProperty("total_cache")
	 public long totalCache;
	 
	 @JsonProperty("total_inactive_anon")
	 public long totalInactiveAnon;
	 
	 @JsonProperty("total_inactive_file")
	 public long totalInactiveFile;
	 
	 @JsonProperty("total_mapped_file")
	 public long totalMappedFile;
	 
	 @JsonProperty("total_pgfault")
	 public long totalPgfault;
	 
	 @JsonProperty("total_pgmajfault")
	 public long totalPgmajfault;
	 
	 @JsonProperty("total_pgpgin")
	 public long totalPgpgin;
	 
	 @JsonProperty("total_pgpgout")
	 public long totalPgpgout;
	 
	 @JsonProperty("total_rss")
	 public long totalRss;
	 
	 @JsonProperty("total_unevictable")
	 public long totalUnevictable;
	 
	 @JsonProperty("total_writeback")
	 public long totalWriteback;
	 
	 @JsonProperty("unevictable")
	 public long unevictable;
	 
	 @JsonProperty("writeback")
	 public long writeback;
}
