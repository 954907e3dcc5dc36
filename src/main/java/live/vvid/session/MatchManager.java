/*
 * Keeps the single current match for this device and moves it through request, wait, call and
 * finish. requestMatch asks the server for a match. An own match with no participant yet is held
 * in currentMatch while a repeating timer polls MatchDetail; a pushed MatchedEvent, a push that
 * raced ahead of the response, or a poll showing the match finished moves it on. setCurrentMatch
 * is the one place currentMatch is assigned, and it posts MatchCallStartEvent or
 * MatchCallEndEvent. SDP and candidate pushes that have no subscriber yet are buffered, and
 * postPendingEvents replays them.
 */
package live.vvid.session;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

import live.vvid.R;
import live.vvid.enums.Gender;
import live.vvid.api.ApiResponse;
import live.vvid.api.FinishMatch;
import live.vvid.api.FinishMatch.FinishReason;
import live.vvid.api.MatchDetail;
import live.vvid.api.MatchFmApi;
import live.vvid.api.MatchImageUpload;
import live.vvid.api.MatchesApi;
import live.vvid.application.GlobalApplication;
import live.vvid.event.LoginRequiredEvent;
import live.vvid.event.match.MatchCallEndEvent;
import live.vvid.event.match.MatchCallStartEvent;
import live.vvid.event.match.NotEnoughCoinEvent;
import live.vvid.event.push.CandidateEvent;
import live.vvid.event.push.FinishedEvent;
import live.vvid.event.push.MatchedEvent;
import live.vvid.event.push.SessionDescriptionEvent;
import live.vvid.config2.SettingsManager;
import live.vvid.model.Match;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.Logger;
import live.vvid.util.ToastUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MatchManager {
    private static MatchManager instance = null;
    /**
     * Holds a push for this user's own match that arrived while requestMatch was still waiting for
     * its response. requestMatch replays it only if the ids agree, and clears it either way.
     */
    private MatchedEvent pendingMatchEvent;
    private Match currentMatch;
    /**
     * Taken and cleared by the next successful requestMatch, which uploads it against the returned
     * match id.
     */
    private File pendingFile; // 当前用户提交p2p请求时的图片文件
    /**
     * 服务器主动推送过来的匹配信息
     */
    private boolean matchEventReceived;

    /**
     * Set before the MatchesApi call and cleared in both callbacks, so a requestMatch made while
     * one is in flight is dropped.
     */
    private boolean requesting = false; // Match请求是否在执行

    /**
     * Holds events that EventBus delivered to no subscriber. Only SessionDescriptionEvent and
     * CandidateEvent are kept, in arrival order.
     */
    private final ArrayList<Object> pendingEvents = new ArrayList<Object>();

    /**
     * Registers the process-wide instance for its whole life, so the handlers below receive every
     * MatchedEvent and FinishedEvent that is posted.
     */
    private MatchManager() {
        EventBus.getDefault().register(this);
    }

    public static MatchManager getInstance() {
        if (instance == null) {
            instance = new MatchManager();
        }
        return instance;
    }

    public Match getCurrentMatch() {
        return currentMatch;
    }

    /**
     * Posts before assigning, because the end event carries the match being replaced; clearing
     * first would send null. A non-null match without a participant is stored silently. postEvent
     * false lets requestMatch and cancelCurrentMatch change the match without telling listeners.
     */
    private void setCurrentMatch(Match match, boolean postEvent, String errorMsg) {
        if (match != null) {
            if (match.hasParticipant() && postEvent) {
                EventBus.getDefault().post(new MatchCallStartEvent(match));
            }
            currentMatch = match;
        } else {
            if (postEvent) {
                EventBus.getDefault().post(new MatchCallEndEvent(currentMatch, errorMsg));
            }
            currentMatch = null;
        }
    }

    /**
     * 服务器进行匹配
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatched(MatchedEvent matchEvent) {
        // Pushes that lack either side are ignored before any state or counter changes.
        if (!matchEvent.match.hasParticipant()) {
            Logger.debug("wrong match: not complete match");
            return;
        }
        // The opponent's gender is recorded for every complete match, including ones later
        // rejected for a wrong id.
        LocalUserStore.getInstance().addMatchedGender(matchEvent.match.getOpponent().gender);
        if (matchEvent.match.isMine()) {
            // An own match can be pushed before requestMatch's response has set currentMatch. It
            // is parked here so the response handler can replay it.
            if (currentMatch == null) {
                pendingMatchEvent = matchEvent;
                return;
            }
            if (currentMatch.id != matchEvent.match.id) {
                Logger.debug("wrong match: currentMatch: " + currentMatch.id + ", incomingMatch: " + matchEvent.match.id);
                return;
            }
            // Tells a pending scheduleMatchTimer run to stop polling.
            matchEventReceived = true;

            // Reports the wait in seconds since the response was stored. For example, 4500 ms
            // elapsed gives 4.5, and a zero timeMillis gives 0.
            Answers.getInstance().logCustom(new CustomEvent("Match Triggered")
                    .putCustomAttribute("Matched", "true")
                    .putCustomAttribute("Offer Wait Time",
                            (currentMatch.timeMillis > 0 ? ((System.currentTimeMillis() - currentMatch.timeMillis) / 1000.0f) : 0f)));
        } else {
            Answers.getInstance().logCustom(new CustomEvent("Match Triggered")
                    .putCustomAttribute("Matched", "true"));
        }
        // Complete matches of both kinds, own and others', end here and post MatchCallStartEvent.
        setCurrentMatch(matchEvent.match, true, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMatchFinished(FinishedEvent finishedEvent) {
        // Only a finish for the current match id ends the call. Setting the flag also keeps the
        // poll timer from acting on that match.
        if (currentMatch != null && currentMatch.id == finishedEvent.matchId) {
            setCurrentMatch(null, true, null);
            matchEventReceived = true;
        }
    }

    /**
     * EventBus wraps any posted event that has no subscriber in a NoSubscriberEvent. Signalling
     * pushes that arrive before a PeerSession registers are kept here instead of being lost.
     */
    @Subscribe
    public void onNoSubscriberEvent(NoSubscriberEvent event) {
        if (event.originalEvent instanceof SessionDescriptionEvent ||
                event.originalEvent instanceof CandidateEvent) {
            Logger.error("pending event added: " + event.originalEvent);
            pendingEvents.add(event.originalEvent);
        }
    }

    public void postPendingEvents() {
        if (pendingEvents.size() == 0) {
            return;
        }
        // Copies the list and then clears it, because reposting an event that still has no
        // subscriber calls back into onNoSubscriberEvent and adds it to pendingEvents while the
        // loop runs.
        ArrayList<Object> copy = new ArrayList<Object>(pendingEvents);
        pendingEvents.clear();
        final EventBus bus = EventBus.getDefault();
        for (Object object : copy) {
            Logger.error("post pending event: " + object);
            bus.post(object);
        }
    }

    /**
     * With a current match, this finishes it on the server and then requests the next one. With
     * none, it just requests.
     */
    public void cancelMatch(FinishReason reason) {
        if (currentMatch != null) {
            cancelCurrentMatch(true, reason);
        } else {
            requestMatch();
        }
    }

    private void requestMatch() {
        if (requesting) {
            return;
        }
        requesting = true;
        new MatchesApi().execute(response -> {
            requesting = false;
            if (!response.isSuccess()) {
                pendingMatchEvent = null;
                // The status codes are handled as returned: -100 and -321 retry through
                // cancelMatch, -540 asks for login, and -910 takes the coin branch. Any other code
                // ends the match with the server message.
                if (response.status.code == -100 ||
                        response.status.code == -321) {
                    cancelMatch(FinishReason.NOT_FOUND);
                } else if (response.status.code == -540) {
                    EventBus.getDefault().post(new LoginRequiredEvent());
                } else if (response.status.code == -910) {
                    User user = LocalUserStore.getInstance().getUser();
                    // A female user who asks only for male partners is switched to ANY and retried
                    // instead of getting the coin prompt.
                    if (user != null && user.gender == Gender.FEMALE && LocalUserStore.getInstance().getGenderFavor() == Gender.MALE) {
                        LocalUserStore.getInstance().setGenderFavor(Gender.ANY);
                        cancelMatch(FinishReason.NOT_ENOUGH_COIN);
                        FirebaseAnalytics.getInstance(GlobalApplication.context).logEvent("convert_match_to_any", null);
                    } else {
                        EventBus.getDefault().post(new NotEnoughCoinEvent(response));
                    }
                } else {
                    // For example, message "Bad Request" with json msg "busy" gives "Server Error:
                    // Bad Request: busy".
                    String errorMsg = response.status.message;
                    if (response.json != null && response.json.has("msg")) {
                        errorMsg += ": " + response.json.optString("msg");
                    }
                    setCurrentMatch(null, true, "Server Error: " + errorMsg);
                }
                return;
            }
            Match match = Match.fromJson(response.json.optJSONObject("match"));
            if (match == null) {
                ToastUtils.show("match is null");
                return;
            }
            // The image is taken and cleared before the ownership check, so it is uploaded once
            // for whichever match came back.
            File file = pendingFile;
            pendingFile = null;
            if (file != null) {
                new MatchImageUpload(match.id, file).upload();
            }
            // A match owned by the other side already includes this user, so it is started
            // directly.
            if (!match.isMine()) {
                onMatched(new MatchedEvent(match));
                return;
            }
            // Stores local time for the offer wait metric in onMatched.
            match.timeMillis = System.currentTimeMillis(); // Save local time
            // Set without an event, so listeners only hear about the match once a participant
            // exists.
            setCurrentMatch(match, false, null);

            final MatchedEvent matchEvent = pendingMatchEvent;
            pendingMatchEvent = null;
            // A push that raced ahead of this response is replayed only when it is for the same
            // match.
            if (matchEvent != null && matchEvent.match.id == match.id) {
                onMatched(matchEvent);
            } else if (match.hasParticipant()) {
                onMatched(new MatchedEvent(match));
            } else {
                // With no participant yet, this polls for one. With proactiveVideoMatch on, it
                // also fires the one-shot timeout check.
                scheduleMatchTimer(match.id);
                if (SettingsManager.INSTANCE.proactiveVideoMatch) {
                    scheduleTimeoutCheck(match.id);
                }
            }
        }, error -> {
            requesting = false;
            Logger.logException(error);
            pendingMatchEvent = null;
            setCurrentMatch(null, true, GlobalApplication.context.getString(R.string.toast_network_failed));
        });
        // Counts the attempt as soon as the request is sent, whatever its outcome.
        LocalUserStore.getInstance().incrementTriedMatchCount();
    }

    private void scheduleTimeoutCheck(final int matchId) {
        // 等待3-4秒钟
        GlobalApplication.handler.postDelayed(() -> {
            if (currentMatch != null && currentMatch.id == matchId && !currentMatch.hasParticipant()) {
                new MatchFmApi(matchId).execute(null, null);
            }
        }, (long) (3 * 1000 + Math.random() * 1000));
    }

    private void scheduleMatchTimer(final int matchId) {
        Logger.info("scheduleMatchTimer");
        // Reset here so that only pushes arriving after this call stop this round.
        matchEventReceived = false;
        GlobalApplication.handler.postDelayed(() -> {
            // Stops quietly if the match changed, ended or gained a participant in the meantime.
            if (currentMatch == null || currentMatch.id != matchId || currentMatch.hasParticipant()) {
                return;
            }
            if (matchEventReceived) {
                matchEventReceived = false;
                return;
            }
            // The response and error paths each test the flag again, because a push may land while
            // MatchDetail is in flight.
            new MatchDetail(currentMatch.id).observe().subscribe(apiResponse -> {
                if (matchEventReceived) {
                    matchEventReceived = false;
                    return;
                }
                Match match = Match.fromJson(apiResponse.json.optJSONObject("match"));
                // If the match finished on the server without a push, a fresh match is requested.
                // Otherwise the timer waits another interval.
                if (match.finishedAt != null) {
                    requestMatch();
                } else {
                    scheduleMatchTimer(matchId);
                }
            }, throwable -> {
                if (matchEventReceived) {
                    matchEventReceived = false;
                    return;
                }
                // Only failures that are not ApiStatus end the match, with the network failure
                // text. An ApiStatus error just stops polling.
                if (!(throwable instanceof ApiResponse.ApiStatus)) {
                    setCurrentMatch(null, true, GlobalApplication.context.getString(R.string.toast_network_failed));
                }
            });
        }, SettingsManager.INSTANCE.matchCheckInterval);
    }

    public void cancelCurrentMatch(boolean requestNext, FinishReason reason) {
        if (currentMatch == null) {
            if (requestNext) {
                requestMatch();
            }
        } else {
            Match match = currentMatch;
            // Cleared without an end event before the finish call, so later pushes for the old id
            // no longer match currentMatch.
            setCurrentMatch(null, false, null);
            new FinishMatch(match.id, reason).execute(response -> {
                // The next request waits for FinishMatch's success callback.
                if (requestNext) {
                    requestMatch();
                }
            }, null);
        }
    }

    /**
     * The file must be set before requestMatch's response arrives to be uploaded with that match.
     */
    public void setPendingFile(File file) {
        pendingFile = file;
    }
}
