/*
 * Payload-free event; subscribers act on receiving its type alone.
 */
package live.vvid.event.match;

public class FindUserEvent {
    public FindUserEvent() {
    }
}
