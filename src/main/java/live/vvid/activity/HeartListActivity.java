/*
 * Shows how many hearts the current user has received. The title carries a red heart icon, and the
 * subtitle shows the count formatted for the default locale. titleView and subTitleView must be
 * bound by the time setContentView returns, because onCreate uses them straight after it.
 */
package live.vvid.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import butterknife.BindView;

import java.text.NumberFormat;

import live.vvid.R;
import live.vvid.application.GlobalApplication;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.ViewUtils;

public class HeartListActivity extends BaseActivity {
  @BindView(R.id.tv_title)
  TextView titleView;
  @BindView(R.id.tv_sub_title)
  TextView subTitleView;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_heart_list);

    titleView.setText(R.string.title_received_hearts);
    ViewUtils.setDrawable(titleView, R.drawable.ic_heart_red_40);

    // Opaque ARGB colour: the leading ff is full alpha.
    subTitleView.setTextColor(0xffe95337);

    // A user with no heartInfo shows 0 instead of failing.
    int count = LocalUserStore.getInstance().getUser().heartInfo == null ? 0 :
        LocalUserStore.getInstance().getUser().heartInfo.heartCount;
    // NumberFormat applies the locale's digit grouping, so 12345 shows as "12,345" in an English
    // locale.
    subTitleView.setText(NumberFormat.getInstance().format(count));

    findViewById(R.id.btn_close).setOnClickListener(v -> finish());
  }

  public static Intent createIntent() {
    return new Intent(GlobalApplication.context, HeartListActivity.class);
  }
}
