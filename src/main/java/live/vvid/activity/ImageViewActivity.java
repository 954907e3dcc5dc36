/*
 * A full-screen image viewer with a black background. It shows a Bitmap passed in the "bitmap"
 * extra when present. Otherwise it loads the "url" extra with Universal Image Loader behind a
 * progress dialog, which closes when the load fails, completes or is cancelled.
 */
package live.vvid.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import live.vvid.application.GlobalApplication;
import live.vvid.util.DialogUtil;
import live.vvid.widget.LoadingDialog;
import live.vvid.widget.TouchZoomImageView;

public class ImageViewActivity extends BaseActivity {
  private ImageLoader imageLoader;
  private TouchZoomImageView imageView;

  public static void open(String url) {
    // Does nothing for a null or empty url. The intent carries only the url extra, so onCreate
    // takes the loader path.
    if (TextUtils.isEmpty(url) == false) {
      Intent intent = new Intent(GlobalApplication.context, ImageViewActivity.class);
      intent.putExtra("url", url);
      current.startActivity(intent);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    imageView = new TouchZoomImageView(this.getApplicationContext());
    this.setContentView(imageView);
    imageView.setBackgroundColor(0xff000000);

    Intent intent = this.getIntent();
    // The intent must carry extras; open always adds url, so for intents built there this is
    // non-null and the bitmap is null.
    Bitmap bmp = (Bitmap) intent.getExtras().get("bitmap");
    if (bmp != null) {
      imageView.setImageBitmap(bmp);
    } else {
      imageLoader = ImageLoader.getInstance();
      String url = intent.getStringExtra("url");
      // With neither a bitmap nor a url, the screen stays blank black.
      if (url != null) {
        // The dialog is already up before loading starts, so onLoadingStarted has nothing to do;
        // every other callback dismisses it.
        final LoadingDialog dialog = DialogUtil.showProgressDialog(null, true);
        imageLoader.displayImage(url, imageView, new ImageLoadingListener() {
          @Override
          public void onLoadingStarted(String s, View view) {
          }

          @Override
          public void onLoadingFailed(String s, View view, FailReason failReason) {
            dialog.dismiss();
          }

          @Override
          public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            dialog.dismiss();
          }

          @Override
          public void onLoadingCancelled(String s, View view) {
            dialog.dismiss();
          }
        });
      }
    }
  }
}
