/*
 * Builds an intent that carries the given URL as the "url" extra, and resets the inherited
 * maintenanceStarted flag to false before the superclass's onDestroy runs.
 */
package live.vvid.activity;

import android.content.Intent;

import live.vvid.application.GlobalApplication;

public class MaintenanceActivity extends WebViewActivity {
  public static Intent createIntent(String url) {
    Intent intent = new Intent(GlobalApplication.instance, MaintenanceActivity.class);
    intent.putExtra("url", url);
    return intent;
  }

  @Override protected void onDestroy() {
    maintenanceStarted = false;
    super.onDestroy();
  }
}
