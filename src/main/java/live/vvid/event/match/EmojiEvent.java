package live.vvid.event.match;

/**
 * Has no constructor, so both fields stay 0 until assigned.
 */
public class EmojiEvent {
    public int matchId;
    public int emojiId;
}
