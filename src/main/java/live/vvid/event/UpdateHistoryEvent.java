/*
 * Mutable event with a single public User field, set after construction.
 */
package live.vvid.event;

import live.vvid.model.User;

public class UpdateHistoryEvent {
    public User user;
}
