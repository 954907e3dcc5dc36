/*
 * Uploads a local file with an HTTP PUT to a storage host and hands the resulting URL to the
 * subclass. Subclasses supply the file, the object path and what to do after success. Host and
 * credentials come from SettingsManager, and the id and secret are decrypted with AesCipher on
 * each call. The request is signed with HMAC-SHA1 over the method, content type, date and path.
 * The local file is deleted when settings are missing, when signing fails, when the transfer fails
 * and after any server response.
 */
package live.vvid.api;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import live.vvid.util.AesCipher;
import live.vvid.util.Logger;
import live.vvid.config2.SettingsManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class ImageUploader {
    public abstract File getFile();

    public abstract String getPath();
    /**
     * Called on OkHttp's callback thread only after a 2xx response, with the full URL the file was
     * PUT to.
     */
    protected abstract void onUploaded(String url);

    public void upload() {
        final File file = getFile();
        final String host = SettingsManager.INSTANCE.s3Host;
        final String id = new AesCipher().decrypt(SettingsManager.INSTANCE.s3AccessKeyId);
        final String secret = new AesCipher().decrypt(SettingsManager.INSTANCE.s3SecretKey);

        // Without all three values no request can be built, so the file is discarded rather than
        // left on disk.
        if ((id == null) || (secret == null) || (host == null)) {
            file.delete();
            return;
        }

        String path = getPath();
        String signStr;
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

        // A GMT zone and US-English day and month names keep the signed date and the Date header
        // identical on any device locale.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String time = sdf.format(cal.getTime());
        // The lines are the method, an empty line, the content type, the date and the path. The
        // Content-Type and Date headers below must carry these same values.
        signStr = "PUT\n" +
            "\n" +
            "image/jpg\n" +
            time + "\n" +
            path;

        String sign;
        try {
            sign = sign(id, secret, signStr);
        } catch (Exception e) {
            file.delete();
            return;
        }

        final String url;

        // Only this one host is reached over plain HTTP; every other host uses HTTPS.
        if ("i0.service.example".equals(host)) {
            url = "http://" + host + path;
        } else {
            url = "https://" + host + path;
        }

        Request request = new Request.Builder().
            header("Content-Type", "image/jpg").
            header("Authorization", sign).
            header("Date", time).
            url(url).
            put(RequestBody.create(MediaType.parse("image/jpg"), file)).build();

        // The call is enqueued, so upload() returns before the transfer ends and the callbacks run
        // on another thread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                file.delete();
                Logger.error("upload2 failed >>>> " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                file.delete();

                if (response.isSuccessful()) {
                    onUploaded(url);
                } else {
                    Logger.error("upload2 failed >>>> " + response);
                }

                // The body is never read here; closing releases the connection.
                response.close();
            }
        });
    }

    /**
     * Returns the Authorization value "AWS id:signature", where signature is the Base64 of the
     * HMAC-SHA1 of str keyed by secret. Flag 0 is Base64.DEFAULT, which adds line breaks, so those
     * are stripped to keep the header on one line.
     */
    private static String sign(String id, String secret, String str)
        throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
        return "AWS " + id + ":" +
            Base64.encodeToString(mac.doFinal(str.getBytes("UTF-8")), 0).
                replaceAll("\n", "");
    }
}
