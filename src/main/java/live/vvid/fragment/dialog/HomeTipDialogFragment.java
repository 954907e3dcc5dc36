/*
 * A dialog with one OK button that dismisses it.
 */
package live.vvid.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import live.vvid.R;

/**
 * Tip shown over the home page on the first run; its button closes it.
 */
public class HomeTipDialogFragment extends DialogFragment {
    public static DialogFragment newInstance() {
        // No arguments are set, so the dialog holds no state of its own.
        return new HomeTipDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching, because the DialogFragment puts the returned
        // view into its dialog itself.
        View view = inflater.inflate(R.layout.fragment_dialog_home_tip, container, false);
        view.findViewById(R.id.btn_ok).setOnClickListener(v -> dismiss());
        return view;
    }
}
