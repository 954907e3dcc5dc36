/*
 * Connects MyProfileDialogFragment's view fields to views in the inflated layout by id, and clears
 * them again in unbind.
 */
package live.vvid.fragment.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import live.vvid.R;
import live.vvid.widget.PunchHoleView;
import live.vvid.widget.RemoteCircleImageView;

public class MyProfileDialogFragment_ViewBinding implements Unbinder {
    /**
     * Non-null between construction and unbind; a null value marks the bindings as cleared.
     */
    private MyProfileDialogFragment target;

    @UiThread
    public MyProfileDialogFragment_ViewBinding(MyProfileDialogFragment target, View source) {
        this.target = target;

        target.profileUiLayout = Utils.findRequiredView(source, R.id.ll_profile, "field 'profileUiLayout'");
        target.editUiLayout = Utils.findRequiredView(source, R.id.v_edit_mode, "field 'editUiLayout'");
        target.nicknameView = Utils.findRequiredViewAsType(source, R.id.tv_nickname, "field 'nicknameView'", TextView.class);
        target.birthYearView = Utils.findRequiredViewAsType(source, R.id.tv_birthyear, "field 'birthYearView'", TextView.class);
        target.countryView = Utils.findRequiredViewAsType(source, R.id.tv_country, "field 'countryView'", TextView.class);
        target.likeCountView = Utils.findRequiredViewAsType(source, R.id.tv_like, "field 'likeCountView'", TextView.class);
        target.profileView = Utils.findRequiredViewAsType(source, R.id.iv_profile, "field 'profileView'", RemoteCircleImageView.class);
        target.uploadProgressView = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'uploadProgressView'", TextView.class);
        target.punchHoleView = Utils.findRequiredViewAsType(source, R.id.v_punch, "field 'punchHoleView'", PunchHoleView.class);
        target.profileFrameLayout = Utils.findRequiredViewAsType(source, R.id.fl_profile, "field 'profileFrameLayout'", FrameLayout.class);
        target.capturedImageView = Utils.findRequiredViewAsType(source, R.id.iv_captured, "field 'capturedImageView'", ImageView.class);
        target.filterGroup = Utils.findRequiredViewAsType(source, R.id.rg_beauty_filter, "field 'filterGroup'", RadioGroup.class);
        target.filterButton = Utils.findRequiredViewAsType(source, R.id.btn_filter, "field 'filterButton'", ImageButton.class);
        target.captureButton = Utils.findRequiredViewAsType(source, R.id.btn_capture, "field 'captureButton'", ImageButton.class);
        target.loadingView = Utils.findRequiredView(source, R.id.v_loading, "field 'loadingView'");
        target.closeButton = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'closeButton'", ImageButton.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        // A second call throws, because the first one clears target.
        MyProfileDialogFragment target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clears every bound field so the fragment no longer references the old view hierarchy.
        target.profileUiLayout = null;
        target.editUiLayout = null;
        target.nicknameView = null;
        target.birthYearView = null;
        target.countryView = null;
        target.likeCountView = null;
        target.profileView = null;
        target.uploadProgressView = null;
        target.punchHoleView = null;
        target.profileFrameLayout = null;
        target.capturedImageView = null;
        target.filterGroup = null;
        target.filterButton = null;
        target.captureButton = null;
        target.loadingView = null;
        target.closeButton = null;
    }
}
