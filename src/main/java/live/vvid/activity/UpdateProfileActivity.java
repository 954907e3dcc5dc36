/*
 * Hosts the profile form on its own. It adds UpdateProfileFragment only on first creation, and
 * when the fragment reports a save it simply closes, returning to whichever screen opened it
 * rather than moving on to the main screen.
 */
package live.vvid.activity;

import android.os.Bundle;

import live.vvid.R;
import live.vvid.fragment.signin.UpdateProfileFragment;

public class UpdateProfileActivity extends BaseActivity implements UpdateProfileFragment.ProfileSavedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile);
        // A recreated activity keeps the fragment that the system restored.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, UpdateProfileFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public void onProfileSaved() {
        finish();
    }
}
