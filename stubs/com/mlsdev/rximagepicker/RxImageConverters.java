// Stand-in for com.mlsdev.rximagepicker.RxImageConverters (RxImagePicker, not served): copies a picked image to a file.
package com.mlsdev.rximagepicker;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import rx.Observable;

public final class RxImageConverters {
    private RxImageConverters() {
    }

    /**
     * Copies what the Uri holds into the file, on the subscribing thread, and emits the file.
     */
    public static Observable<File> uriToFile(Context context, Uri uri, File file) {
        return Observable.fromCallable(() -> {
            InputStream in = context.getContentResolver().openInputStream(uri);
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return file;
        });
    }
}
