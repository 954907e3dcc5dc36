/*
 * Base for the app's screens: it records the most recently created or resumed activity in a static
 * field, logs each lifecycle step, forces portrait and binds views whenever a layout is set, and
 * reports start and stop to Tapjoy. Every instance registers with the default EventBus in onCreate
 * and unregisters in onDestroy, so each live screen receives ServiceMaintenanceEvent and, when it
 * is the current one, opens the maintenance screen and finishes.
 */
package live.vvid.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.tapjoy.Tapjoy;

import live.vvid.event.ServiceMaintenanceEvent;
import live.vvid.util.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity {
  /**
   * This is static, so one maintenance screen is opened at a time, across all activities.
   * MaintenanceActivity clears it when it is destroyed.
   */
  static boolean maintenanceStarted = false;

  protected FirebaseAnalytics analytics;
  /**
   * Set in both onCreate and onResume, and cleared on destroy only by the activity it still points
   * to, so a finishing older screen cannot null out a newer one.
   */
  public static BaseActivity current;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    current = this;

    Logger.info(this + " - onCreate()");

    this.analytics = FirebaseAnalytics.getInstance(this);

    EventBus.getDefault().register(this);
  }

  @Override
  public void setContentView(@LayoutRes int layoutResID) {
    // Orientation is requested before the layout is inflated, and views are bound after it,
    // because binding needs the inflated views.
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    super.setContentView(layoutResID);

    ButterKnife.bind(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    Logger.info(this + " - onStart()");
    Tapjoy.onActivityStart(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    Logger.info(this + " - onResume()");
    current = this;
  }

  @Override
  protected void onPause() {
    super.onPause();
    Logger.info(this + " - onPause()");
  }

  @Override
  protected void onStop() {
    Tapjoy.onActivityStop(this);
    super.onStop();
    Logger.info(this + " - onStop()");
  }

  @Override
  protected void onDestroy() {
    Logger.info(this + " - onDestroy()");
    if (current == this) {
      current = null;
    }
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  private void openMaintenance(String maintenance) {
    if (current != null && current == this) {
      maintenanceStarted = true;
      startActivity(MaintenanceActivity.createIntent(maintenance));
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onServiceMaintenance(ServiceMaintenanceEvent event) {
    // A MatchActivity leaves only when the event says the match closes; any other screen leaves on
    // every event, unless a maintenance screen is already open.
    if (this instanceof MatchActivity) {
      if (event.closesMatch && !maintenanceStarted) {
        openMaintenance(event.message);
        finish();
      }
    } else if (!maintenanceStarted) {
      openMaintenance(event.message);
      finish();
    }
  }
}
