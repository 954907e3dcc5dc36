/*
 * Runs the avatar change as one RxJava chain. A chooser dialog selects camera or gallery, and the
 * picked image can be cropped in UCrop. The image is then copied into a cache file and uploaded
 * with progress callbacks, and the returned URLs are saved through ProfileApi. Each stage is a
 * flatMap, so a stage that emits nothing, such as a cancelled crop, ends the chain without an
 * upload. UploadProgressListener turns the byte counts reported during the upload into a
 * percentage label.
 */
package live.vvid.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mlsdev.rximagepicker.RxImageConverters;
import com.mlsdev.rximagepicker.RxImagePicker;
import com.mlsdev.rximagepicker.Sources;
import com.yalantis.ucrop.UCrop;

import java.io.File;

import live.vvid.R;
import live.vvid.api.ApiResponse;
import live.vvid.api.ImageUploadApi;
import live.vvid.api.ProfileApi;
import live.vvid.application.GlobalApplication;
import live.vvid.prefs.LocalUserStore;
import live.vvid.widget.RemoteCircleImageView;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

import rx_activity_result.Result;
import rx_activity_result.RxActivityResult;

public class AvatarUploader {
    /**
     * Wraps a UCrop activity launch in an Observable. On success it emits the cropped file's Uri
     * once and then completes; on a cancel or any other result it completes without emitting.
     */
    public static Observable<Uri> cropImage(final Uri source, final Fragment fragment) { return Observable.create(new Observable.OnSubscribe<Uri>() {
            @Override public void call(final Subscriber<? super Uri> subscriber) {
                // The output file name is fixed per user id, so an earlier crop for the same user
                // is deleted before UCrop writes the new one.
                String destFilename = "profile" + LocalUserStore.getInstance().getUserId() + ".jpg";
                File f = new File(GlobalApplication.context.getCacheDir(), destFilename);
                if (f.exists()) f.delete();

                UCrop ucrop = UCrop.of(source, Uri.fromFile(f));

                UCrop.Options options = new UCrop.Options();
                options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
                options.setCompressionQuality(90);
                options.setHideBottomControls(true);
                options.setAllowedGestures(1, 0, 1);
                options.setStatusBarColor(ContextCompat.getColor(GlobalApplication.context, R.color.colorPrimaryDark));
                options.setToolbarColor(ContextCompat.getColor(GlobalApplication.context, R.color.colorPrimary));

                // Forces a square crop and caps the result at 640 by 640 pixels; with the options
                // above, the result is saved as JPEG at quality 90.
                ucrop = ucrop.withAspectRatio(1, 1).withMaxResultSize(640, 640);
                ucrop = ucrop.withOptions(options);

                Observable<Result<Fragment>> result =
                        RxActivityResult.on(fragment)
                                        .startIntent(ucrop.getIntent(fragment.getContext()));

                // onCompleted is sent whatever the result code, so a cancelled crop still ends the
                // stream instead of leaving it open.
                result.subscribe((res) -> {
                    if (res.resultCode() == Activity.RESULT_OK)
                        subscriber.onNext(UCrop.getOutput(res.data()));

                    subscriber.onCompleted();
                });
            }
        });
    }

    public static Observable<ApiResponse> uploadAvatar(Fragment fragment, RemoteCircleImageView imageView, boolean cropEnabled, ProgressRequestBody.ProgressListener progressListener, String callerId) {
        // The analytics event is logged as soon as this method is called, before anything
        // subscribes to the returned chain.
        AnalyticsLogger.logButtonEvent(FirebaseAnalytics.getInstance(fragment.getContext()), callerId);

        Observable<Uri> resultObservable = DialogUtil.showPhotoChooser(fragment.getContext())
                .flatMap(new Func1<Integer, Observable<Uri>>() {
                    @Override
                    public Observable<Uri> call(Integer index) {
                        // Chooser index 0 means the camera; any other index selects the gallery.
                        Sources source = index == 0 ? Sources.CAMERA : Sources.GALLERY;
                        return RxImagePicker.with(fragment.getContext()).requestImage(source);
                    }
                });

        if (cropEnabled)
            resultObservable = resultObservable.flatMap(new Func1<Uri, Observable<Uri>>() {
                @Override
                public Observable<Uri> call(Uri uri) {
                    return cropImage(uri, fragment);
                }
            });

        return resultObservable
                .flatMap(new Func1<Uri, Observable<File>>() {
                    @Override
                    public Observable<File> call(Uri croppedUri) {
                        Logger.debug("thread: " + Thread.currentThread() + ":, loading = true");
                        // Loading is switched on once a Uri arrives; nothing in this chain
                        // switches it off again.
                        imageView.setLoading(true);

                        // A name with the current millisecond count gives each upload its own
                        // cache file, so repeated uploads do not overwrite each other.
                        File tempFile = new File(fragment.getContext().getCacheDir(), "temp" + System.currentTimeMillis());
                        return RxImageConverters.uriToFile(fragment.getContext(), croppedUri, tempFile);
                    }
                })
                .flatMap(new Func1<File, Observable<ApiResponse>>() {
                    @Override
                    public Observable<ApiResponse> call(File file) {
                        return new ImageUploadApi(file, progressListener).observe();
                    }
                })
                .flatMap(new Func1<ApiResponse, Observable<ApiResponse>>() {
                    @Override
                    public Observable<ApiResponse> call(ApiResponse r) {
                        // The upload response's profile_url and profile_thumb_url are sent as the
                        // new profile image URLs, and the ProfileApi response is what subscribers
                        // finally receive.
                        return new ProfileApi(r.json.optString("profile_url"), r.json.optString("profile_thumb_url")).observe();
                    }
                });
    }

    /**
     * Shows upload progress as a whole-number percentage in a TextView and hides it once every
     * byte is written. It is called on the thread that writes the body, so all view changes are
     * posted through GlobalApplication.handler.
     */
    public static class UploadProgressListener implements ProgressRequestBody.ProgressListener {
        private final TextView progressView;
        private int lastPercent = -1;

        public UploadProgressListener(TextView progressView) {
            this.progressView = progressView;
        }

        @Override
        public void onProgress(final long bytesWritten, final long contentLength) {
            // The percentage is truncated: 512 of 2048 bytes gives 25, and 2047 of 2048 gives 99.
            // A repeat of the last percentage returns early, so the handler gets one post per step
            // rather than one per write.
            final int percent = (int)((100 * bytesWritten)/(((double)contentLength)));
            if(lastPercent == percent) return;

            lastPercent = percent;

            Logger.debug("upload percent: " + percent);
            GlobalApplication.handler.post(new Runnable() {
                @Override
                public void run() {
                    if(bytesWritten < contentLength) {
                        progressView.setVisibility(View.VISIBLE);
                        progressView.setText(String.format("%d%%", percent));
                    } else if (bytesWritten == contentLength) {
                        progressView.setVisibility(View.GONE);
                        lastPercent = -1;
                    }
                }
            });
        }
    }
}
