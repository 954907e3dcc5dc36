/*
 * Models a server notification, parsed from JSON and passed as a Parcelable, with its type string
 * mapped to NotificationType and a relative time text. Instances come only from fromJson or from a
 * Parcel, since the no-argument constructor is private.
 */
package live.vvid.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import live.vvid.util.DateHelper;
import live.vvid.util.JsonUtils;

import org.json.JSONObject;

public class Notification implements Parcelable {

    public int id;
    public int userId;
    public NotificationType type;
    /**
     * 与userId 关联的用户id
     */
    public int objectUserId;
    public String profileThumbUrl;
    public String message;
    public Date createdAt;
    public Date updatedAt;

    public static enum NotificationType {
        ROOM_CREATED,
        OTHER_LOGIN,
        LIKE_YOU,
        FRIEND_REQUEST,
        HEART_RECEIVED,
        DEFAULT_COIN,
        UNKNOWN;

        /**
         * Accepts only strings of the form NOTI_ plus a constant name. "NOTI_LIKE_YOU" gives
         * LIKE_YOU. "NOTI_FOO" makes valueOf throw and "LIKE_YOU" lacks the prefix, so both give
         * UNKNOWN. A null str would throw on length().
         */
        public static NotificationType fromString(String str) {
            NotificationType type;

            if (str.length() > 5 && str.startsWith("NOTI_")) {
                try {
                    type = valueOf(str.substring(5));
                } catch (Exception e) {
                    type = UNKNOWN;
                }
            } else {
                type = UNKNOWN;
            }

            return type;
        }
    }

    private Notification() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, with type carried as a Serializable enum.
     */
    public Notification(Parcel source) {
        id = source.readInt();
        userId = source.readInt();
        type = (NotificationType) source.readSerializable();
        objectUserId = source.readInt();
        profileThumbUrl = source.readString();
        message = source.readString();
        createdAt = (Date) source.readSerializable();
        updatedAt = (Date) source.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(userId);
        parcel.writeSerializable(type);
        parcel.writeInt(objectUserId);
        parcel.writeString(profileThumbUrl);
        parcel.writeString(message);
        parcel.writeSerializable(createdAt);
        parcel.writeSerializable(updatedAt);
    }

    public static Notification fromJson(JSONObject json) {
        Notification n = new Notification();

        n.id = json.optInt("id");
        n.userId = json.optInt("user_id");
        // optString returns an empty string for a missing key, so fromString never gets null from
        // here and yields UNKNOWN instead.
        n.type = NotificationType.fromString(json.optString("type"));
        // This key mixes camelCase and snake_case and must match the server exactly.
        n.objectUserId = json.optInt("objectUser_id");
        n.profileThumbUrl = json.optString("profileThumbUrl");
        n.message = json.optString("message");
        n.createdAt = JsonUtils.optDate(json, "createdAt");
        n.updatedAt = JsonUtils.optDate(json, "updatedAt");

        return n;
    }

    public String getCreatedAtText() {
        return DateHelper.formatRelative(createdAt);
    }

    public static final Parcelable.Creator<Notification> CREATOR = new Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel parcel) {
            return new Notification(parcel);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };
}
