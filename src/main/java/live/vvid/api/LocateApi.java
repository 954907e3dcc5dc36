/*
 * Reports the device's location to the server, along with whether it came from a mock provider.
 */
package live.vvid.api;

import android.location.Location;
import android.os.Build;

public class LocateApi extends AuthenticatedApi {
    @Override
    protected String path() {
        return "/users/locate";
    }

    public LocateApi(Location loc) {
        super();

        putParam("latitude", loc.getLatitude());
        putParam("longitude", loc.getLongitude());
        // isFromMockProvider exists only from API 18, so older devices send no "mock" field at
        // all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            putParam("mock", loc.isFromMockProvider());
        }
    }
}
