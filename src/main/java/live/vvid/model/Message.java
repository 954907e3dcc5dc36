/*
 * Models a chat message that is either built locally for sending (text or image, marked PENDING)
 * or parsed from server JSON (marked SUCCESS). Image details live in the extra JSON string, which
 * hasImage, getImageUrl and getImageSize parse lazily into extraJson and then reuse. recall and
 * isRecalled share a sentinel user id that replaces the author's.
 */
package live.vvid.model;

import android.graphics.BitmapFactory;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import live.vvid.prefs.LocalUserStore;
import live.vvid.util.ImageSize;
import live.vvid.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    /**
     * Static and shared by every message: the time is always 24-hour HH:mm, while the date uses
     * the device's default locale in full style.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);

    public int userId;
    /**
     * Stays -1 for messages built by the create methods, since neither of them sets a chat id.
     */
    public int chatId = -1;
    public String text;
    public Date createdAt;
    public Date updatedAt;
    public User sender;
    public int type;
    public JSONObject extraJson;
    public String extra;
    public long id;

    public SendStatus status;
    public File localFile;

    public boolean isRecalled() {
        return this.userId == -123;
    }

    public boolean isMine() {
        return this.userId == LocalUserStore.getInstance().getUserId();
    }

    public static Message createTextMessage(String text) {
        Message m = new Message();

        m.userId = LocalUserStore.getInstance().getUserId();
        m.text = text;
        m.sender = LocalUserStore.getInstance().getUser();
        m.createdAt = new Date();
        m.status = Message.SendStatus.PENDING;

        return m;
    }

    public static Message createImageMessage(File localImage) {
        Message m = new Message();

        m.userId = LocalUserStore.getInstance().getUserId();
        m.text = "";
        m.localFile = localImage;

        // inJustDecodeBounds reads only the image dimensions without allocating pixels; if the
        // file cannot be decoded, outWidth and outHeight come back as -1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(localImage.getAbsolutePath(), options);
        int width = options.outWidth;
        int height = options.outHeight;

        // Both image_url and image_thumb_url point at the same local file; a 640 by 480 photo
        // gives "image_size":"640x480", the form getImageSize later parses.
        m.extra = "{\"image_url\":\"file://" + localImage.getAbsolutePath() + "\",\"image_thumb_url\":\"file://" + localImage.getAbsolutePath() + "\",\"image_size\":\"" + width + "x" + height + "\"}";
        m.sender = LocalUserStore.getInstance().getUser();
        m.createdAt = new Date();
        m.status = SendStatus.PENDING;

        return m;
    }

    public static Message fromJson(JSONObject json) {
        Message m = new Message();

        m.id = json.optLong("id");
        m.text = JsonUtils.optString(json, "text");
        m.chatId = json.optInt("chat_id");
        m.userId = json.optInt("user_id");
        m.type = json.optInt("type");
        m.extra = JsonUtils.optString(json, "extra");
        m.createdAt = JsonUtils.optDate(json, "createdAt");
        m.updatedAt = JsonUtils.optDate(json, "updatedAt");
        m.status = SendStatus.SUCCESS;

        // m is freshly created, so sender is always a blank placeholder User rather than anything
        // parsed from the JSON.
        if (m.sender == null) {
            m.sender = new User();
        }

        return m;
    }

    public boolean hasImage() {
        parseExtraJson();
        return extraJson != null && extraJson.has("image_url") && !extraJson.isNull("image_url");
    }

    /**
     * With thumb true, image_thumb_url is used when present and non-null, otherwise image_url; the
     * result is null when neither is usable or extra is not valid JSON.
     */
    public String getImageUrl(boolean thumb) {
        parseExtraJson();

        String url = null;

        if (extraJson != null) {
            if (thumb && extraJson.has("image_thumb_url") && !extraJson.isNull("image_thumb_url")) {
                url = extraJson.optString("image_thumb_url");
            } else if (extraJson.has("image_url") && !extraJson.isNull("image_url")) {
                url = extraJson.optString("image_url");
            }
        }

        return url;
    }

    public ImageSize getImageSize() {
        parseExtraJson();

        ImageSize size = null;

        if (extraJson != null) {
            String sizeStr = JsonUtils.optString(extraJson, "image_size");

            if (sizeStr != null) {
                size = ImageSize.parse(sizeStr);
            }
        }

        return size;
    }

    /**
     * Parses extra at most once and caches the result; if parsing fails, extraJson stays null and
     * the next call tries again.
     */
    private void parseExtraJson() {
        if (extraJson == null && extra != null) {
            try {
                extraJson = new JSONObject(extra);
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * Afterwards isRecalled returns true and isMine returns false even for the sender, because
     * userId no longer matches.
     */
    public void recall() {
        this.userId = -123;
    }

    /**
     * Needs createdAt to be non-null; the create methods always set it.
     */
    public String getTimeText() {
        return timeFormat.format(createdAt);
    }

    public String getDateText() {
        return dateFormat.format(createdAt);
    }

    public static enum SendStatus {
        SUCCESS,
        PENDING,
        FAILED
    }
}
