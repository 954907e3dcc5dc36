/*
 * Mutable event pairing a match id with an emoji id.
 */
package live.vvid.event.match;

public class EmojiEvent {
    public int matchId;
    public int emojiId;
}
