/*
 * Event with a final field carrying one User to its subscribers.
 */
package live.vvid.event;

import live.vvid.model.User;

public class HeartUpdatedEvent {
    public final User user;

    public HeartUpdatedEvent(User user) {
        this.user = user;
    }
}
