/*
 * Base for JSON API calls that adds version and language headers, can show a loading dialog while
 * a request runs, and can show a toast on network failure. Before execution it puts the headers
 * and, unless the mode is PROGRESS_NONE, shows the dialog on the UI thread. The response body is
 * parsed into an ApiResponse and passed to handleResponse, and then the dialog is dismissed.
 * Request failures reach onError, which dismisses the dialog and can show the toast. observe()
 * wraps one execution in an Observable.
 */
package live.vvid.api;

import java.io.IOException;
import java.util.Locale;

import live.vvid.R;
import live.vvid.application.GlobalApplication;
import live.vvid.event.ServiceMaintenanceEvent;
import live.vvid.util.DialogUtil;
import live.vvid.util.ToastUtils;
import live.vvid.widget.LoadingDialog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

public abstract class ProgressApi extends BaseApi<ApiResponse> {
    public enum ProgressMode {
        PROGRESS_NONE, PROGRESS_CANCELABLE, PROGRESS_NOT_CANCELABLE
    }

    /**
     * Set with setProgressMode before execute; a null mode is stored as PROGRESS_NONE.
     */
    ProgressMode progressMode = ProgressMode.PROGRESS_NONE;
    /**
     * Assigned later on the UI thread when the dialog is shown; each dismissal is wrapped in a
     * catch, so a null or already closed dialog is ignored.
     */
    LoadingDialog progressDialog;
    boolean toastOnError = false;

    public ProgressApi setProgressMode(ProgressMode mode) {
        this.progressMode = mode == null ? ProgressMode.PROGRESS_NONE : mode;
        return this;
    }

    public ProgressApi setToastOnError(boolean toastOnError) {
        this.toastOnError = toastOnError;
        return this;
    }

    /**
     * Each subscription executes this same instance. A response that is not a success emits its
     * status as the error, and transport errors pass through.
     */
    public Observable<ApiResponse> observe() {
        return Observable.create(new Observable.OnSubscribe<ApiResponse>() {

            @Override
            public void call(Subscriber<? super ApiResponse> subscriber) {
                execute(response -> {
                    if (response.isSuccess()) {
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                    } else {
                        subscriber.onError(response.status);
                    }
                }, error -> subscriber.onError(error));
            }
        });
    }

    @Override
    protected void onBeforeExecute() throws IOException, JSONException {
        super.onBeforeExecute();

        // These headers go on every call, including Settings, which sends no token.
        putHeader("vvid-version-android", "44");
        putHeader("Accept-Language", Locale.getDefault().getLanguage());

        // The dialog is created on a UI-thread post, so the field is set only when that post runs.
        if (progressMode != ProgressMode.PROGRESS_NONE)
            GlobalApplication.runOnUiThread(() -> progressDialog = DialogUtil.showProgressDialog(null, progressMode == ProgressMode.PROGRESS_CANCELABLE));
    }

    @Override
    protected final ApiResponse parseResponse(String responseBodyStr) throws JSONException {
        JSONObject responseBody = new JSONObject(responseBodyStr);
        ApiResponse resp = new ApiResponse(responseBody);

        handleResponse(resp);

        // Dismissal is posted after handleResponse, so handler side effects such as storing the
        // user happen first.
        if (progressMode != ProgressMode.PROGRESS_NONE) {
            GlobalApplication.runOnUiThread(() -> {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // ignore
                }
            });
        }

        return resp;
    }

    /**
     * Code -600 posts a ServiceMaintenanceEvent flagged with whether this call is a MatchesApi.
     * Overrides must call super to keep this behaviour.
     */
    protected void handleResponse(ApiResponse resp) {
        if (resp.status.code == -600) {
            EventBus.getDefault().post(new ServiceMaintenanceEvent(this instanceof MatchesApi, resp.status.message));
        }
    }

    @Override
    protected void onError(String message) {
        if (progressMode != ProgressMode.PROGRESS_NONE) {
            GlobalApplication.runOnUiThread(() -> {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {

                }
            });
        }

        if (toastOnError) {
            GlobalApplication.runOnUiThread(() -> ToastUtils.show(GlobalApplication.context.getString(R.string.toast_network_failed)));
        }
    }

}
