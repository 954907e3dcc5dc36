/*
 * A fixed list of quick phrases, each with a wire id and an English label. fromId turns a received
 * id back into its phrase by scanning the values.
 */
package live.vvid.data;

/**
 * The phrases a user can send in a match. id travels as preset_id in the match message, and the
 * other side shows the label of the same id.
 */
public enum Preset {
    HELLO(1, "Hello!"),
    NICE_TO_MEET_YOU(2, "Nice to meet you."),
    WHERE_FROM(3, "Where are you from?"),
    HOW_OLD(4, "How old are you?"),
    CANT_HEAR(5, "I can't hear you."),
    CANT_SEE(6, "I can't see you."),
    SMILE(7, "You have a nice smile."),
    BYE(8, "Bye!");

    public final int id;
    public final String label;

    Preset(int id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * Returns null for an id no preset has.
     */
    public static Preset fromId(int id) {
        // A linear scan over the eight values: 5 gives CANT_HEAR and 9 gives null, so callers must
        // check the result.
        for (Preset preset : values()) {
            if (preset.id == id) {
                return preset;
            }
        }
        return null;
    }
}
