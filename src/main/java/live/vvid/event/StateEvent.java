/*
 * Event with final fields pairing an enabled flag with an accompanying message string.
 */
package live.vvid.event;

public class StateEvent {
    public final boolean enabled;
    public final String message;

    public StateEvent(boolean enabled, String message) {
        this.enabled = enabled;
        this.message = message;
    }
}
