/*
 * Models a match between an initiator and an optional participant, parsed from JSON and passed as
 * a Parcelable. It decides from the local user id which side is the opponent. isMine, getOpponent
 * and hasOpponentProfileVideo call each other in a chain, so all three depend on initiator being
 * set.
 */
package live.vvid.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import live.vvid.prefs.LocalUserStore;
import live.vvid.util.JsonUtils;

import org.json.JSONObject;

public class Match implements Parcelable {

    public int id;
    public User initiator; // match的发起者
    public User participant; // match另一个人
    public Date finishedAt;
    public Date createdAt;
    public long timeMillis;


    public Match() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any mismatch would shift every
     * later value.
     */
    public Match(Parcel source) {
        id = source.readInt();
        initiator = source.readParcelable(User.class.getClassLoader());
        participant = source.readParcelable(User.class.getClassLoader());
        finishedAt = (Date) source.readSerializable();
        createdAt = (Date) source.readSerializable();
    }

    public static Match fromJson(JSONObject json) {
        Match m = new Match();

        m.id = json.optInt("id");
        m.initiator = User.fromJson(json.optJSONObject("initiator"));
        m.participant = User.fromJson(json.optJSONObject("participant"));
        m.finishedAt = JsonUtils.optDate(json, "finishedAt");
        m.createdAt = JsonUtils.optDate(json, "createdAt");

        return m;
    }

    /**
     * Dereferences initiator, so it needs a non-null initiator; fromJson leaves it null when the
     * "initiator" key is missing.
     */
    public boolean isMine() {
        return initiator.id == LocalUserStore.getInstance().getUserId();
    }

    public boolean hasParticipant() {
        return participant != null;
    }

    /**
     * When the local user started the match, the opponent is the participant, which may still be
     * null; otherwise it is the initiator.
     */
    public User getOpponent() {
        return isMine() ? participant : initiator;
    }

    /**
     * Returns false rather than throwing when the opponent is not known yet.
     */
    public boolean hasOpponentProfileVideo() {
        User opponent = getOpponent();
        if (opponent == null) {
            return false;
        }
        return opponent.hasProfileVideo();
    }

    @Override
    public String toString() {
        return "{match id:" + id + ", init:" + initiator + ", parti:" + participant + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeParcelable(initiator, 1);
        parcel.writeParcelable(participant, 1);
        parcel.writeSerializable(finishedAt);
        parcel.writeSerializable(createdAt);
    }

    public static final Parcelable.Creator<Match> CREATOR = new Creator<Match>() {
        @Override
        public Match createFromParcel(Parcel parcel) {
            return new Match(parcel);
        }

        @Override
        public Match[] newArray(int size) {
            return new Match[size];
        }
    };
}
