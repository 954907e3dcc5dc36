// Stand-in for rx_activity_result.Result (RxActivityResult, not served): an activity's result.
package rx_activity_result;

import android.content.Intent;

/**
 * There is no targetUI() here, unlike the library's Result.
 */
public class Result<T> {
    private final int resultCode;
    private final Intent data;

    Result(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public int resultCode() {
        return resultCode;
    }

    public Intent data() {
        return data;
    }
}
