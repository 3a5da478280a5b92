/*
 * ContainerVolume holds one mounted volume's source, type, driver, mount point and its total, used
 * and percent-used figures. These are read from JSON with unknown keys ignored.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import valvadex.lang.value.MapValue;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerVolume {
    @JsonProperty("Source")
    public String source;
    @JsonProperty("MountType")
    public String mountType;
    @JsonProperty("Driver")
    public String driver;
    @JsonProperty("Mount")
    public String mount;
    @JsonProperty("Total")
    public long total;
    @JsonProperty("Used")
    public long used;
    @JsonProperty("UsedPercent")
    public float usedPercent;


    /**
     * Copies every field into a new MapValue under the same names used as JSON keys, so both forms
     * share one vocabulary.
     */
    public MapValue toMapValue() {
        MapValue mv = new MapValue();
        mv.put("Source", this.source);
        mv.put("MountType", this.mountType);
        mv.put("Driver", this.driver);
        mv.put("Mount", this.mount);
        mv.put("Total", this.total);
        mv.put("Used", this.used);
        mv.put("UsedPercent", this.usedPercent);
        return mv;
    }

}
