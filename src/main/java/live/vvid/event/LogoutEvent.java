/*
 * Payload-free event; subscribers react to its type alone, nothing else.
 */
package live.vvid.event;

public class LogoutEvent {
    public LogoutEvent() {
    }
}
