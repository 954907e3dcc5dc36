package live.vvid.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import live.vvid.R;
import live.vvid.ServerTest;
import live.vvid.activity.MainActivity;
import live.vvid.activity.MaintenanceActivity;
import live.vvid.enums.Gender;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * J43: a -600 answer leads to the maintenance screen showing the URL the answer gives.
 */
public class MaintenanceTest extends ServerTest {

    @After
    public void backInService() {
        server.setMaintenance(null);
    }

    @Test
    public void maintenanceAnswerOpensMaintenancePage() {
        signUpWithProfile("maintenance@example.com", "Me", Gender.MALE);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> true);
        String url = server.url() + "/maintenance.html";
        server.setMaintenance(url);
        main.findViewById(R.id.v_history_button_wrapper).performClick();
        waitFor(() -> main.isFinishing());
        WebView page = follow(main, MaintenanceActivity.class).findViewById(R.id.webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }
}
