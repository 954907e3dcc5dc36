/*
 * Each report reason pairs a fixed server text with a string resource, and the label is looked up
 * through the application context.
 */
package live.vvid.enums;

import live.vvid.R;
import live.vvid.application.GlobalApplication;

/**
 * The reasons a user can give when reporting another. comment is sent as reported_comment and
 * the label is what the report dialog lists.
 */
public enum ChatRoomHelper {
    NUDITY("nudity", R.string.report_nudity),
    PROFANITY("profanity", R.string.report_profanity),
    INCORRECT_SEX("incorrect_sex", R.string.report_incorrect_sex);

    public final String comment;
    private final int labelResId;

    ChatRoomHelper(String comment, int labelResId) {
        this.comment = comment;
        this.labelResId = labelResId;
    }

    public String getLabel() {
        // The label is read on each call, so it follows the current locale. This needs the
        // application to have set its context first.
        return GlobalApplication.context.getString(labelResId);
    }
}
