/*
 * Event with a final field carrying the Chat model of a created chat room.
 */
package live.vvid.event;

import live.vvid.model.Chat;

public class ChatRoomCreatedEvent {
    public final Chat model;

    public ChatRoomCreatedEvent(Chat model) {
        this.model = model;
    }
}
