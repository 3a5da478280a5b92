/*
 * Defines one-character codes for container states and maps upper-case state names to them.
 */
package valvadex.agent.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContainerStateConstants {

    public static final char RUNNING = 'r';
    public static final char PAUSED = 'p';
    public static final char RESTARTING = 'e';
    public static final char OOMKILLED = 'o';
    public static final char DEAD = 'd';
    public static final char WARNING = 'w';
    public static final char FATAL = 'f';

    /**
     * Matching is exact and case-sensitive. An unknown name returns 0, and a null name throws
     * NullPointerException from the string switch. The char code comes back widened to int, so
     * RUNNING gives 114.
     */
    public static int parseInt(String state) {
        switch (state) {
            case "RUNNING":     return RUNNING;
            case "PAUSED":      return PAUSED;
            case "RESTARTING":  return RESTARTING;
            case "OOMKILLED":   return OOMKILLED;
            case "DEAD":        return DEAD;
            case "WARNING":     return WARNING;
            case "FATAL":       return FATAL;
        }

        return 0;
    }

}
