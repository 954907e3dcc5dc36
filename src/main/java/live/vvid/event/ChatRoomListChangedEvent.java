/*
 * Payload-free event; subscribers react to its type alone.
 */
package live.vvid.event;

public class ChatRoomListChangedEvent {
    public ChatRoomListChangedEvent() {
    }
}
