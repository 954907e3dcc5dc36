/*
 * Maps between the genders and their numeric codes, with ANY as the fallback for any unknown code.
 */
package live.vvid.enums;

/**
 * A user's gender, and the gender wanted when matching. code is the number the server sends and
 * takes; ANY stands for "not set" on a user and for "either" as a preference.
 */
public enum Gender {
    ANY(0),
    MALE(1),
    FEMALE(2);

    public final int code;

    Gender(int code) {
        this.code = code;
    }

    /**
     * Any code other than MALE's or FEMALE's, such as -1 for a missing value, gives ANY.
     */
    public static Gender fromCode(int code) {
        // A scan of the three values: 2 gives FEMALE and 7 gives ANY, so the result is never null.
        for (Gender gender : values()) {
            if (gender.code == code) {
                return gender;
            }
        }
        return ANY;
    }
}
