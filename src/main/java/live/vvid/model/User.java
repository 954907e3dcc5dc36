/*
 * Models a user profile parsed from server JSON and carried between Android components as a
 * Parcelable, with a nested HeartInfo for heart counts. The JSON can be a single object, wrapped
 * list entries or a flagged list. writeToParcel and the Parcel constructor must keep the same
 * field order. extra holds free-form JSON that is parsed on input and written back out as text.
 * Equality goes by id alone.
 */
package live.vvid.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import live.vvid.enums.Gender;
import live.vvid.util.JsonUtils;
import live.vvid.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    public int id;
    public String email;
    public String nickname;
    public String profileUrl;
    public String profileThumbUrl;
    public String profileVideoUrl;

    public Gender gender;
    public int birthYear;
    public String country;
    public Date updatedAt;
    public int coin;

    public int dailyHeart;
    public HeartInfo heartInfo;

    public String phoneNumber;

    /**
     * Starts as an empty object so getProfileVideoUrl and writeToParcel work even when no extra
     * text was parsed.
     */
    public JSONObject extra = new JSONObject();

    public User() {

    }

    /**
     * Mirrors writeToParcel field by field; reordering either side shifts every later value.
     */
    public User(Parcel source) {
        id = source.readInt();
        email = source.readString();
        nickname = source.readString();
        profileUrl = source.readString();
        profileThumbUrl = source.readString();
        profileVideoUrl = source.readString();
        gender = Gender.fromCode(source.readInt());
        birthYear = source.readInt();
        country = source.readString();
        // 0 stands for a null date, so any timestamp at or before the epoch also comes back as
        // null.
        long updatedAtMillis = source.readLong();
        if (updatedAtMillis > 0) {
            updatedAt = new Date(updatedAtMillis);
        }
        coin = source.readInt();
        dailyHeart = source.readInt();
        heartInfo = source.readParcelable(HeartInfo.class.getClassLoader());
        phoneNumber = source.readString();
        try {
            // If the string is not valid JSON, the stack trace is printed and extra keeps its
            // empty default.
            extra = new JSONObject(source.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the URL from extra's profileVideoUrl key, not from the profileVideoUrl field, so a
     * user whose extra lacks that key reports no video.
     */
    public boolean hasProfileVideo() {
        return !TextUtils.isEmpty(getProfileVideoUrl());
    }

    public String getProfileVideoUrl() {
        return extra.optString("profileVideoUrl", null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(email);
        parcel.writeString(nickname);
        parcel.writeString(profileUrl);
        parcel.writeString(profileThumbUrl);
        parcel.writeString(profileVideoUrl);
        // Requires gender to be non-null, since its code is dereferenced here.
        parcel.writeInt(gender.code);
        parcel.writeInt(birthYear);
        parcel.writeString(country);
        parcel.writeLong(updatedAt == null ? 0 : updatedAt.getTime());
        parcel.writeInt(coin);
        parcel.writeInt(dailyHeart);
        parcel.writeParcelable(heartInfo, 1);
        parcel.writeString(phoneNumber);
        parcel.writeString(extra.toString());
    }

    /**
     * The URL of the photo shown for this user: the thumbnail, else the full photo.
     */
    public String getPhotoUrl() {
        return TextUtils.isEmpty(profileThumbUrl) ? profileUrl : profileThumbUrl;
    }

    public static final Parcelable.Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel parcel) {
            return new User(parcel);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Returns null for a null json, so callers passing optJSONObject results must handle a null
     * user. Missing strings go through JsonUtils.optString, numbers default to 0, and gender
     * defaults to code -1.
     */
    public static User fromJson(JSONObject json) {
        User u = null;

        if (json != null) {
            u = new User();

            u.id = json.optInt("id");
            u.email = JsonUtils.optString(json, "email");
            u.nickname = JsonUtils.optString(json, "nickname");
            u.profileUrl = JsonUtils.optString(json, "profileUrl");
            u.profileThumbUrl = JsonUtils.optString(json, "profileThumbUrl");
            u.profileVideoUrl = JsonUtils.optString(json, "profileVideoUrl");
            u.country = JsonUtils.optString(json, "country");
            u.gender = Gender.fromCode(json.optInt("gender", -1));
            u.birthYear = json.optInt("birthyear");
            u.coin = json.optInt("coin");
            u.dailyHeart = json.optInt("dailyHeart");
            u.heartInfo = HeartInfo.fromJson(json.optJSONObject("heartInfo"));
            u.phoneNumber = JsonUtils.optString(json, "phonenum");
            // A malformed extra is only logged and leaves extra as the empty default, so one bad
            // field does not drop the whole user.
            try {
                String extraText = JsonUtils.optString(json, "extra");
                if (!TextUtils.isEmpty(extraText)) {
                    u.extra = new JSONObject(extraText);
                }
            } catch (Exception e) {
                Logger.logException(e);
            }

        }

        return u;
    }

    /**
     * Each element may be the user itself or a wrapper holding the user under "user". Either way
     * updatedAt comes from the element: {"user":{"id":5},"updatedAt":...} gives user 5 with the
     * wrapper's date.
     */
    public static List<User> listFromJson(JSONArray array) {
        List<User> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                User user = fromJson(object.has("user") ? object.optJSONObject("user") : object);
                if (object.has("updatedAt")) {
                    user.updatedAt = JsonUtils.optDate(object, "updatedAt");
                }
                result.add(user);
            }
        }
        return result;
    }

    /**
     * Same parsing as listFromJson, then sets every user's highlighted flag to the given value.
     */
    public static List<User> listFromJsonWithFlag(JSONArray array, boolean highlighted) {
        List<User> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                User user = fromJson(object.has("user") ? object.optJSONObject("user") : object);
                if (object.has("updatedAt")) {
                    user.updatedAt = JsonUtils.optDate(object, "updatedAt");
                }
                user.highlighted = highlighted;
                result.add(user);
            }
        }
        return result;
    }

    /**
     * Not written to the Parcel, so it is false again after a parcel round trip.
     */
    public boolean highlighted;

    @Override
    public boolean equals(Object obj) {
        // Two users are equal whenever their ids match, whatever their other fields, so list
        // lookups such as contains also match by id alone.
        return obj != null && obj instanceof User && this.id == ((User) obj).id;
    }

    @Override
    public String toString() {
        return "User(" + id + "/" + nickname + ")";
    }

    /**
     * Three heart counters, parcelled as ints in a fixed order that createFromParcel reads back
     * the same way.
     */
    public static class HeartInfo implements Parcelable {
        /**
         * 我给某人加心数
         */
        public int heartFromMe;
        /**
         * 某人给我加心数
         */
        public int heartToMe;
        /**
         * 红心数
         */
        public int heartCount;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(heartFromMe);
            parcel.writeInt(heartToMe);
            parcel.writeInt(heartCount);
        }

        public static final Parcelable.Creator<HeartInfo> CREATOR = new Creator<HeartInfo>() {
            @Override
            public HeartInfo createFromParcel(Parcel parcel) {
                HeartInfo info = new HeartInfo();
                info.heartFromMe = parcel.readInt();
                info.heartToMe = parcel.readInt();
                info.heartCount = parcel.readInt();
                return info;
            }

            @Override
            public HeartInfo[] newArray(int size) {
                return new HeartInfo[size];
            }
        };

        /**
         * Unlike User.fromJson, this never returns null: a null json gives an object with all
         * three counts at 0.
         */
        public static HeartInfo fromJson(JSONObject json) {
            HeartInfo info = new HeartInfo();

            if (json != null) {
                info.heartFromMe = json.optInt("heartFromMe", 0);
                info.heartToMe = json.optInt("heartToMe", 0);
                info.heartCount = json.optInt("heartCount", 0);
            }

            return info;
        }
    }

}
