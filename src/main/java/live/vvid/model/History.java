/*
 * Represents one past session entry parsed from JSON: a user, when it finished and whether it was
 * thumbed up. It travels between Android components as a Parcelable. The Parcel constructor must
 * read the fields in exactly the order writeToParcel writes them.
 */
package live.vvid.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.util.Date;

import live.vvid.application.GlobalApplication;
import live.vvid.util.JsonUtils;

import org.json.JSONObject;

public class History implements Parcelable {

    public User user;
    public boolean thumbedUp;

    private Date finishedAt;

    public static History fromJson(JSONObject json) {
        History h = new History();

        // User.fromJson returns null when "user" is absent, so user can be null here and after a
        // parcel round trip.
        h.user = User.fromJson(json.optJSONObject("user"));
        h.finishedAt = JsonUtils.optDate(json, "finishedAt");
        h.thumbedUp = json.optBoolean("thumbedUp");

        return h;
    }

    public History() {
    }

    public History(Parcel source) {
        user = source.readParcelable(User.class.getClassLoader());
        finishedAt = (Date) source.readSerializable();
        thumbedUp = source.readInt() == 1;
    }

    public String getRelativeTimeText() {
        // A null finishedAt gives an empty string instead of a span; the false argument drops the
        // preposition from the span text.
        return finishedAt == null ? "" : DateUtils.getRelativeTimeSpanString(GlobalApplication.context, finishedAt.getTime(), false).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order here is user, date, flag; the Parcel constructor reads them back in the same
        // order, with the boolean stored as 1 or 0.
        parcel.writeParcelable(user, 1);
        parcel.writeSerializable(finishedAt);
        parcel.writeInt(thumbedUp ? 1 : 0);
    }

    public static final Parcelable.Creator<History> CREATOR = new Creator<History>() {
        @Override
        public History createFromParcel(Parcel parcel) {
            return new History(parcel);
        }

        @Override
        public History[] newArray(int size) {
            return new History[size];
        }
    };
}
