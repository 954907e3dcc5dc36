// Stand-in for com.mlsdev.rximagepicker.RxImagePicker (RxImagePicker, not served): starts the system pick or capture intent.
package com.mlsdev.rximagepicker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import rx.Observable;
import rx.Subscriber;

/**
 * Picks an image with the system's own screens: the camera's capture intent, writing to a new
 * MediaStore entry, or the gallery's get-content intent. A hidden fragment in the context's
 * activity starts it and emits the image's Uri once the user is done; a cancelled pick emits
 * nothing and completes.
 */
public class RxImagePicker {
    private static final String TAG = "RxImagePicker";
    private final Context context;

    private RxImagePicker(Context context) {
        this.context = context;
    }

    /**
     * The context must be the activity that shows the system screen.
     */
    public static RxImagePicker with(Context context) {
        return new RxImagePicker(context);
    }

    public Observable<Uri> requestImage(Sources source) {
        // Casts the context to FragmentActivity when subscribed, so any other context throws
        // ClassCastException; the real picker starts its own hidden activity and works from any
        // context.
        return Observable.create(subscriber -> {
            PickerFragment fragment = new PickerFragment();
            fragment.source = source;
            fragment.subscriber = subscriber;
            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                    .add(fragment, TAG)
                    .commitAllowingStateLoss();
        });
    }

    /**
     * Starts the pick as it is added, and removes itself once the result is in. It is retained, so
     * a configuration change keeps the waiting subscriber.
     */
    public static class PickerFragment extends Fragment {
        private static final int REQUEST_IMAGE = 1;
        Sources source;
        Subscriber<? super Uri> subscriber;
        private Uri cameraUri;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
            if (source == null) {
                return;
            }
            Intent intent;
            if (source == Sources.CAMERA) {
                cameraUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
            startActivityForResult(intent, REQUEST_IMAGE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_IMAGE || subscriber == null) {
                return;
            }
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = cameraUri != null ? cameraUri : (data != null ? data.getData() : null);
                if (uri != null) {
                    subscriber.onNext(uri);
                }
            }
            subscriber.onCompleted();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
