/*
 * Date and hashing helpers. parseDate wraps DateParser and returns null after logging any failure.
 * formatRelative turns a date into a short relative label, and sha256Hex produces a lowercase hex
 * SHA-256 digest.
 */
package live.vvid.util;

import android.text.format.DateUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import live.vvid.R;
import live.vvid.application.GlobalApplication;

public class DateHelper {
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("a h:mm", Locale.KOREA);
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM월 dd일", Locale.KOREA);
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM월 dd일 a h:mm", Locale.KOREA);

    public static Date parseDate(String dateString) {
        Date date = null;

        try {
            date = DateParser.parse(dateString);
        } catch (Exception e) {
            Logger.logException(e);
        }

        return date;
    }

    public static String formatRelative(Date date) {
        String dateStr = null;
        // Anything less than a minute old, including a date in the future (which gives a negative
        // difference), gets the time_just_before string resource; older dates get the platform's
        // relative time span.
        if(System.currentTimeMillis() - date.getTime() < DateUtils.MINUTE_IN_MILLIS) {
            dateStr = GlobalApplication.context.getString(R.string.time_just_before);
        } else {
            dateStr = DateUtils.getRelativeTimeSpanString(date.getTime()).toString();
        }

        return dateStr;
    }

    public static String sha256Hex(String src) {
        // Null input returns an empty string without hashing.
        if (src == null) {
            return "";
        }

        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] buffer = new byte[]{0};
        try {
            buffer = mDigest.digest(src.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String shaHex = "";
        // Each byte becomes two hex digits, with values below 16 padded with a leading zero; for
        // example, 0x0a gives "0a" rather than "a". A 32-byte digest therefore always gives 64
        // characters.
        for (int i = 0; i < buffer.length; i++) {
            int bt = buffer[i] & 0xFF;
            if (bt < 16) {
                shaHex += 0;
            }
            shaHex += Integer.toHexString(bt);
        }

        return shaHex.toLowerCase();
    }
}
