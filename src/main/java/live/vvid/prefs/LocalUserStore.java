/*
 * Keeps all of the app's per-user data in one private preferences file, separate from the default
 * preferences. The store has no fields, so each getter reads the file again and each setter writes
 * through apply. Users and penalties are stored as JSON text and parsed on every read, so each
 * call returns a new object, and bad JSON is logged and gives null. Session data and settings
 * share the file: clearSession removes only the session data, while clear empties both.
 */
package live.vvid.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import live.vvid.application.GlobalApplication;
import live.vvid.enums.AreaFavor;
import live.vvid.enums.Gender;
import live.vvid.model.FilterStrength;
import live.vvid.model.LutFilter;
import live.vvid.model.User;
import live.vvid.model.UserPenalty;
import live.vvid.util.Logger;

/**
 * The signed-in user, the session token and the user's own settings, kept in SharedPreferences.
 * The user is stored as the JSON the server sent; its "token" field is the session token, which
 * is kept when a later user object comes without one.
 */
public class LocalUserStore {
    private static final String PREFS_NAME = "local_user_store";
    /**
     * The matched gender list keeps no more codes than one page of match history.
     */
    private static final int MAX_MATCHED_GENDERS = 50;

    private static LocalUserStore instance;

    public static LocalUserStore getInstance() {
        // Created on the first call and kept for the process. Since all state is in the file,
        // every caller sees the same values.
        if (instance == null) {
            instance = new LocalUserStore();
        }
        return instance;
    }

    private LocalUserStore() {
    }

    private SharedPreferences prefs() {
        return GlobalApplication.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no user is signed in.
     */
    public User getUser() {
        // Every call parses the stored text anew, so changes made to a returned User stay in that
        // object and never reach the file.
        String json = prefs().getString("user", null);
        if (json == null) {
            return null;
        }
        try {
            return User.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * A null object changes nothing.
     */
    public void setUser(JSONObject json) {
        if (json == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs().edit().putString("user", json.toString());
        // optString falls back to null when there is no token. A missing or empty token leaves the
        // stored one in place, so a profile update without a token keeps the session.
        String token = json.optString("token", null);
        if (!TextUtils.isEmpty(token)) {
            editor.putString("token", token);
        }
        editor.apply();
    }

    /**
     * Returns 0 when no user is signed in.
     */
    public int getUserId() {
        User user = getUser();
        return user == null ? 0 : user.id;
    }

    /**
     * Returns null when there is no session.
     */
    public String getToken() {
        return prefs().getString("token", null);
    }

    /**
     * A profile lacks what the profile form asks for: nickname, birth year, gender or photo.
     */
    public boolean isProfileIncomplete() {
        User user = getUser();
        // A missing user also counts as incomplete, and a birth year of 0 or ANY as gender is
        // treated as unset.
        return user == null || TextUtils.isEmpty(user.nickname) || user.birthYear == 0
                || user.gender == Gender.ANY || TextUtils.isEmpty(user.profileUrl);
    }

    /**
     * A null object removes the stored penalty.
     */
    public void setPenalty(JSONObject json) {
        if (json == null) {
            prefs().edit().remove("penalty").apply();
        } else {
            prefs().edit().putString("penalty", json.toString()).apply();
        }
    }

    /**
     * Returns null when no penalty is stored.
     */
    public UserPenalty getPenalty() {
        String json = prefs().getString("penalty", null);
        if (json == null) {
            return null;
        }
        try {
            return UserPenalty.fromJson(new JSONObject(json));
        } catch (JSONException e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * A blocked user is penalized; a warned one is not.
     */
    public boolean isPenalized() {
        UserPenalty penalty = getPenalty();
        return penalty != null && penalty.blocked;
    }

    public void setUnreadNotiCount(int count) {
        prefs().edit().putInt("unread_noti_count", count).apply();
    }

    public int getLastHeartCount() {
        return prefs().getInt("last_heart_count", 0);
    }

    public void setLastHeartCount(int count) {
        prefs().edit().putInt("last_heart_count", count).apply();
    }

    /**
     * The count never goes below 0.
     */
    public void reduceLastHeartCount(int count) {
        // For example, a stored 3 reduced by 5 stores 0, not -2.
        setLastHeartCount(Math.max(0, getLastHeartCount() - count));
    }

    public Gender getGenderFavor() {
        // With nothing stored, the default is ANY's code, which fromCode maps back to ANY.
        return Gender.fromCode(prefs().getInt("gender_favor", Gender.ANY.code));
    }

    public void setGenderFavor(Gender gender) {
        prefs().edit().putInt("gender_favor", gender.code).apply();
    }

    /**
     * Nothing in the app sets a region, so every match is asked for any region.
     */
    public AreaFavor getAreaFavor() {
        return AreaFavor.ANY;
    }

    /**
     * Puts the gender of the latest match in front of the stored list of codes.
     */
    public void addMatchedGender(Gender gender) {
        // The int code becomes one digit put in front of the text. For example, a stored "12" plus
        // FEMALE gives "212".
        String list = gender.code + prefs().getString("matched_genders", "");
        if (list.length() > MAX_MATCHED_GENDERS) {
            // Keeping the first 50 characters drops the oldest codes from the end.
            list = list.substring(0, MAX_MATCHED_GENDERS);
        }
        setMatchedGenderList(list);
    }

    /**
     * The list holds one gender code per match, newest first.
     */
    public void setMatchedGenderList(String list) {
        prefs().edit().putString("matched_genders", list).apply();
    }

    /**
     * The gender met most in the stored matches, or ANY when neither is met more.
     */
    public Gender getMatchedGender() {
        String list = prefs().getString("matched_genders", "");
        int male = 0;
        int female = 0;
        for (int i = 0; i < list.length(); i++) {
            // Any character that is not a decimal digit gives -1 and, like ANY's 0, counts for
            // neither side.
            int code = Character.digit(list.charAt(i), 10);
            if (code == Gender.MALE.code) {
                male++;
            } else if (code == Gender.FEMALE.code) {
                female++;
            }
        }
        // For example, "2211" is a tie and gives ANY, "221" gives FEMALE, and an empty list gives
        // ANY.
        return male > female ? Gender.MALE : female > male ? Gender.FEMALE : Gender.ANY;
    }

    public void incrementTriedMatchCount() {
        // Reads the current count, 0 when none is stored, and writes it back plus one.
        prefs().edit().putInt("tried_match_count", prefs().getInt("tried_match_count", 0) + 1).apply();
    }

    /**
     * Records when a profile photo was last uploaded for the gender check.
     */
    public void updateGenderCheckTime() {
        // Stores wall-clock milliseconds, so a change to the device clock shifts the recorded
        // time.
        prefs().edit().putLong("gender_check_time", System.currentTimeMillis()).apply();
    }

    public int getRecentHistoryId() {
        return prefs().getInt("recent_history_id", 0);
    }

    public void setRecentHistoryId(int id) {
        prefs().edit().putInt("recent_history_id", id).apply();
    }

    public FilterStrength getFilterStrength() {
        // With nothing stored, the strength defaults to STRENGTH_2.
        return FilterStrength.fromValue(prefs().getInt("filter_strength", FilterStrength.STRENGTH_2.value));
    }

    public void setFilterStrength(FilterStrength strength) {
        prefs().edit().putInt("filter_strength", strength.value).apply();
    }

    /**
     * Nothing in the app picks another lookup table, so the first one is used.
     */
    public LutFilter getLutFilter() {
        return LutFilter.LUT00;
    }

    public boolean isMicOn() {
        // The mic and the alarm both default to on until the user turns them off.
        return prefs().getBoolean("mic_on", true);
    }

    public void setMicOn(boolean on) {
        prefs().edit().putBoolean("mic_on", on).apply();
    }

    public boolean isAlarmOn() {
        return prefs().getBoolean("alarm_on", true);
    }

    public void setAlarmOn(boolean on) {
        prefs().edit().putBoolean("alarm_on", on).apply();
    }

    public boolean shouldShowMatchSwipeTip() {
        // The tip shows until markMatchSwipeTipShown stores the flag.
        return !prefs().getBoolean("match_swipe_tip_shown", false);
    }

    public void markMatchSwipeTipShown() {
        prefs().edit().putBoolean("match_swipe_tip_shown", true).apply();
    }

    public boolean isFirstExecution() {
        // True until setFirstExecution(false) is stored, and true again after clear.
        return prefs().getBoolean("first_execution", true);
    }

    public void setFirstExecution(boolean firstExecution) {
        prefs().edit().putBoolean("first_execution", firstExecution).apply();
    }

    /**
     * Returns the given default until a height has been stored.
     */
    public int getKeyboardHeight(int defaultHeight) {
        return prefs().getInt("keyboard_height", defaultHeight);
    }

    public void setKeyboardHeight(int height) {
        prefs().edit().putInt("keyboard_height", height).apply();
    }

    /**
     * Ends the session: the user, the token and the penalty go; the settings stay.
     */
    public void clearSession() {
        // Settings such as the gender wanted, the filter strength and the tip flags stay, so they
        // carry over to the next login.
        prefs().edit().remove("user").remove("token").remove("penalty").apply();
    }

    /**
     * Removes everything this store holds.
     */
    public void clear() {
        // Unlike clearSession, this also resets every setting and tip flag to its default. The
        // default preferences file is not touched.
        prefs().edit().clear().apply();
    }
}
