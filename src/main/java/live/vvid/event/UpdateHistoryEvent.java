package live.vvid.event;

import live.vvid.model.User;

/**
 * Has no constructor, so user stays null until the poster assigns it.
 */
public class UpdateHistoryEvent {
    public User user;
}
