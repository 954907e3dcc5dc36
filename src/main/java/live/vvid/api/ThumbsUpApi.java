/*
 * Groups quick repeated thumbs-ups for the same user into one request that carries a quantity.
 * enqueue keeps at most one pending entry in static state and restarts a 500 ms timer on each
 * call. When the timer fires, the pending entry is sent on the UI thread. A thumbs-up for a
 * different user sends the current entry at once and starts a new one.
 */
package live.vvid.api;

import java.util.Timer;
import java.util.TimerTask;

import live.vvid.application.GlobalApplication;
import live.vvid.event.HeartUpdatedEvent;
import live.vvid.model.User;

import org.greenrobot.eventbus.EventBus;

public class ThumbsUpApi extends AuthenticatedApi {
    /**
     * One pending batch holds a single user id and count. The push flag of the first thumbs-up in
     * the batch is the one that is sent.
     */
    private static class PendingThumbsUp {
        private int userId, quantity;
        private boolean pushFlag;

        private PendingThumbsUp(int userId, boolean pushFlag) {
            super();

            this.userId = userId;
            this.quantity = 1;
            this.pushFlag = pushFlag;
        }

        /**
         * On success, a HeartUpdatedEvent with the user parsed from the reply is posted. Failures
         * have no listener and are dropped.
         */
        void send() {
            new ThumbsUpApi(userId, quantity, pushFlag).execute(new BaseApi.ResponseListener<ApiResponse>() {
                @Override
                public void onResponse(ApiResponse response) {
                    if (response.isSuccess()) {
                        EventBus.getDefault().post(new HeartUpdatedEvent(User.fromJson(response.json.optJSONObject("user"))));
                    }
                }
            }, null);
        }
    }

    private static PendingThumbsUp pending = null;
    private static Timer timer;
    private static TimerTask timerTask;

    @Override
    protected String path() {
        return "/users/thumbsup";
    }

    private ThumbsUpApi(int userId, int quantity, boolean pushFlag) {
        super();

        putParam("user_id", userId);
        putParam("quantity", quantity);
        putParam("push_flag", pushFlag);
    }

    public static void enqueue(int userId, boolean pushFlag) {
        // For example, enqueue(7), enqueue(7), enqueue(7) within 500 ms sends one request with
        // quantity 3. Then enqueue(9) sends user 7 right away and starts a batch for 9.
        if (pending == null) {
            pending = new PendingThumbsUp(userId, pushFlag);
        } else if (pending.userId == userId) {
            pending.quantity++;
        } else {
            pending.send();
            pending = new PendingThumbsUp(userId, pushFlag);
        }
        scheduleFlush();
    }

    /**
     * Each call cancels the previous task, so the flush happens only 500 ms after the last
     * enqueue.
     */
    private static void scheduleFlush() {
        if (timerTask != null)
            timerTask.cancel();
        if (timer == null)
            timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // A task that was already running when it was cancelled sees that it is no longer
                // the current task and does nothing.
                if (timerTask == this) {
                    // Sending and clearing pending happen on the UI thread, so the timer thread
                    // never changes pending itself.
                    GlobalApplication.runOnUiThread(() -> {
                        if (pending != null) {
                            pending.send();
                            pending = null;
                        }
                    });
                }
            }
        };
        timer.schedule(timerTask, 500);
    }
}
