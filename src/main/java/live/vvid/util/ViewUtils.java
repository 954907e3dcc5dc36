/*
 * Fills TextViews with a country's flag and name, a leading drawable, or the current local time in
 * a country.
 */
package live.vvid.util;

import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import live.vvid.application.GlobalApplication;

public class ViewUtils {
    /**
     * Shows the country of a two-letter code as its flag and its name in the device language,
     * e.g. "KR" as the Korean flag and "South Korea". An empty code clears the text.
     */
    public static void setCountry(TextView textView, String countryCode) {
        // Any code that is not exactly two characters long clears the text, not just an empty one.
        if (TextUtils.isEmpty(countryCode) || countryCode.length() != 2) {
            textView.setText(null);
            return;
        }
        // Upper-casing lets "kr" work like "KR".
        String code = countryCode.toUpperCase(Locale.US);
        // A flag is the pair of regional indicator symbols for the code's letters.
        String flag = new String(Character.toChars(0x1F1E6 + code.charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + code.charAt(1) - 'A'));
        // The name is given in the device's default language.
        textView.setText(flag + " " + new Locale("", code).getDisplayCountry());
    }

    /**
     * Puts the drawable before the text.
     */
    public static void setDrawable(TextView textView, @DrawableRes int resId) {
        // The zeros clear the other three sides.
        textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }

    /**
     * Shows the time of day now in the country of a two-letter code, in its first time zone. A
     * code with no time zone clears the text.
     */
    public static void setLocalTime(TextView textView, String countryCode) {
        // The code is upper-cased before the zone lookup, and an empty code gives no zones.
        String[] zones = TextUtils.isEmpty(countryCode) ? new String[0]
                : android.icu.util.TimeZone.getAvailableIDs(countryCode.toUpperCase(Locale.US));
        if (zones.length == 0) {
            textView.setText(null);
            return;
        }
        // The format follows the device's 12- or 24-hour setting.
        DateFormat format = android.text.format.DateFormat.getTimeFormat(GlobalApplication.context);
        // For a country with several zones, only the first listed ID is used.
        format.setTimeZone(java.util.TimeZone.getTimeZone(zones[0]));
        textView.setText(format.format(new Date()));
    }
}
