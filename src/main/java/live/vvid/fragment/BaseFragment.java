/*
 * Sets up analytics when the fragment attaches and offers a helper that hides the soft keyboard
 * for a given text field.
 */
package live.vvid.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base for the app's fragments. It gives each fragment the analytics its button events go to and
 * a way to close the soft keyboard.
 */
public class BaseFragment extends Fragment {
    protected FirebaseAnalytics analytics;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // analytics stays null until attach, so subclasses can use it only from onAttach onward.
        analytics = FirebaseAnalytics.getInstance(context);
    }

    protected void hideKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's own window token chooses which window's keyboard closes; flag 0 asks for no
        // special handling.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
