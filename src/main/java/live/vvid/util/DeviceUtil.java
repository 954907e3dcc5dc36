/*
 * Reports device facts for the rest of the app: a CPU core count that drives a thread-pool scale
 * factor, a JSON snapshot of build and telephony values, and a persistent device identifier.
 * getDeviceId reads and writes the shared preferences from GlobalApplication, and caches a
 * generated "emdevid" value there when no hardware identifier is usable. Each method catches its
 * own exceptions, so callers get a fallback or partial result instead of an exception.
 */
package live.vvid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.regex.Pattern;

import live.vvid.application.GlobalApplication;

import org.json.JSONObject;

public class DeviceUtil {
    /**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     * @return The number of cores, or the number of available processors if failed to get result
     */
    public static int getCpuCoreCount() {
        // If the directory cannot be listed, listFiles returns null and reading its length throws,
        // which the catch turns into the JVM's processor count. The regex accepts names like
        // "cpu0" and "cpu7" but not "cpufreq" or "cpuidle", so a device exposing cpu0 through cpu7
        // yields 8.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles((file, s) -> Pattern.compile("cpu[0-9]+").matcher(s).matches());
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            return Runtime.getRuntime().availableProcessors();
        }
    }

    /**
     * Maps the core count to a multiplier: 8 or more cores give 0.5, 4 to 7 give 0.75, and fewer
     * than 4 give 1.0. For example, 6 cores return 0.75.
     */
    public static float getThreadPoolScale() {
        int coreCount = getCpuCoreCount();
        if (coreCount >= 8)
            return 0.5f;
        return coreCount >= 4 ? 0.75f : 1.f;
    }

    /**
     * Collects build and telephony specs of the device.
     *
     * @return JSONObject with the "build" and "tm" sections.
     */
    public static JSONObject getDeviceInfo() {
        // Both sections are optional. A failure while building one drops only that key, so the
        // result may be empty but is never null.
        JSONObject root = new JSONObject();
        try {
            // Getting all build specs.
            JSONObject os = new JSONObject();
            os.put("BOARD", Build.BOARD);
            os.put("BOOTLOADER", Build.BOOTLOADER);
            os.put("BRAND", Build.BRAND);
            os.put("DEVICE", Build.DEVICE);
            os.put("DISPLAY", Build.DISPLAY);
            os.put("FINGERPRINT", Build.FINGERPRINT);
            os.put("HARDWARE", Build.HARDWARE);
            os.put("HOST", Build.HOST);
            os.put("ID", Build.ID);
            os.put("MANUFACTURER", Build.MANUFACTURER);
            os.put("MODEL", Build.MODEL);
            os.put("PRODUCT", Build.PRODUCT);
            os.put("SERIAL", Build.SERIAL);
            os.put("TAGS", Build.TAGS);
            os.put("TIME", Build.TIME);
            os.put("TYPE", Build.TYPE);
            os.put("USER", Build.USER);
            os.put("SDK_INT", Build.VERSION.SDK_INT);
            os.put("CODENAME", Build.VERSION.CODENAME);
            os.put("RELEASE", Build.VERSION.RELEASE);
            os.put("INCREMENTAL", Build.VERSION.INCREMENTAL);
            // "build" is attached only after every field is written, so an exception on any put
            // leaves the whole section out.
            root.put("build", os);
        } catch (Exception e) {
        }
        // Needs GlobalApplication.context to be set before this is called.
        TelephonyManager telephonyManager = (TelephonyManager) GlobalApplication.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // If any telephony getter throws, for example a SecurityException when a required
            // permission is not granted, the whole "tm" object is discarded.
            try {
                JSONObject telephonyObject = new JSONObject();
                {
                    telephonyObject.put("nci", telephonyManager.getNetworkCountryIso());
                    telephonyObject.put("lm", telephonyManager.getLine1Number());
                    telephonyObject.put("no", telephonyManager.getNetworkOperator());
                    telephonyObject.put("non", telephonyManager.getNetworkOperatorName());
                    telephonyObject.put("di", telephonyManager.getDeviceId());
                }
                root.put("tm", telephonyObject);
            } catch (Exception e) {
            }
        }
        return root;
    }

    /**
     * Returns the cached "emdevid" preference if present. Otherwise it tries the telephony device
     * ID, then Build.SERIAL, and finally generates a random ID with an "emulator" prefix. Only the
     * generated ID is saved, so an ID derived from hardware is computed again on each call.
     */
    public static String getDeviceId() {
        Context context = GlobalApplication.context;

        SharedPreferences prefs = GlobalApplication.getPreferences();
        String deviceId = prefs.getString("emdevid", null);
        if (deviceId == null) {
            boolean isEmDeviceId = false;

            try {
                TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tManager != null)
                    deviceId = tManager.getDeviceId();
                // A null, empty, fifteen-zero or "0" value counts as no usable ID. A null manager
                // leaves deviceId null, so it also lands here.
                if (deviceId == null || deviceId.length() == 0 || deviceId.equals("000000000000000") || deviceId.equals("0")) {
                    isEmDeviceId = true;
                } else {
                    deviceId = deviceId.toLowerCase();
                }
                if (isEmDeviceId) {
                    deviceId = Build.SERIAL;
                    // The serial fallback also rejects "unknown".
                    if (deviceId == null || deviceId.length() == 0 || deviceId.equals("000000000000000") || deviceId.equals("0") || deviceId.equals("unknown")) {
                        isEmDeviceId = true;
                    } else {
                        isEmDeviceId = false;
                        deviceId = deviceId.toLowerCase();
                    }
                }
            } catch (Exception e) {
                // Setting the value to null makes the empty check below choose the generated ID,
                // even when isEmDeviceId was left false.
                deviceId = null;
            }

            if (isEmDeviceId || TextUtils.isEmpty(deviceId)) {
                StringBuilder builder = new StringBuilder();
                builder.append("EMULATOR");
                // Reads the preference again before generating, so a value that is already stored
                // is reused instead of replaced.
                deviceId = prefs.getString("emdevid", null);
                if (deviceId == null || deviceId.equals("")) {
                    for (int i = 0; i < 32; i++) {
                        // rand runs from 0 to 99, and the modulo keeps only indexes 0 to 29 of the
                        // alphabet, so its last three characters are never picked. For example,
                        // rand 57 gives index 27, which is 'r'.
                        int rand = (int) (Math.random() * 100);
                        builder.append("1234567890abcdefghijklmnopqrstuvw".charAt(rand % 30));
                    }
                    // Lowercasing also turns the prefix into "emulator". The result is a
                    // 40-character ID: 8 prefix characters plus 32 random ones.
                    deviceId = builder.toString().toLowerCase();
                    SharedPreferences.Editor editor = prefs.edit();
                    // apply writes asynchronously. The stored value lasts until these preferences
                    // are cleared, which performLogout in DialogUtil does.
                    editor.putString("emdevid", deviceId);
                    editor.apply();
                }
            }
        }
        return deviceId;
    }
}
