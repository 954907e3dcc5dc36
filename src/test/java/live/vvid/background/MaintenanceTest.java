/*
 * Switches the test server into maintenance mode and taps the main screen's history button. It
 * expects MainActivity to finish into MaintenanceActivity, whose WebView loaded the URL the server
 * gave. It then turns maintenance off and makes a profile call through the app's client to show
 * that requests work again.
 */
package live.vvid.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import live.vvid.R;
import live.vvid.ServerTest;
import live.vvid.activity.MainActivity;
import live.vvid.api.ApiResponse;
import live.vvid.api.ProfileApi;
import live.vvid.activity.MaintenanceActivity;
import live.vvid.enums.Gender;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * A -600 answer leads to the maintenance screen showing the URL the answer gives; once the
 * service is back, the app's next call goes through.
 */
public class MaintenanceTest extends ServerTest {

    @After
    public void backInService() {
        // Maintenance is a setting on the server shared by all tests, so it is cleared after every
        // test, failing ones included, so later tests are not refused.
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

        // The refused history call had a body; the connection the app keeps serves the next call.
        server.setMaintenance(null);
        ApiResponse next = call(new ProfileApi("Me", 1990, Gender.MALE, "US", "en"));
        assertTrue(next != null && next.isSuccess());
    }
}
