// Stands in for the app's backend: the state the replacement server keeps in memory, and its endpoints.
package live.vvid.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each call from the state it holds. Every call runs under this object's lock.
 */
class Backend {
    static final int OK = 0, BAD_REQUEST = -400, NOT_FOUND = -404, PEER_NOT_CONNECTED = -410, WRONG_PASSWORD = -510,
            EMAIL_TAKEN = -520, INVALID_SESSION = -540, NOT_ENOUGH_COIN = -910, NOT_ENOUGH_HEART = -920,
            PURCHASE_NOT_VERIFIED = -930;
    /**
     * Gender codes as user.gender carries them; a favor that is neither is "any".
     */
    static final int MALE = 1, FEMALE = 2;
    static final int START_COINS = 3, DAILY_HEARTS = 30, CHAT_LOG_PAGE = 20;
    private static final long DAY = 24L * 60 * 60 * 1000;

    static class Failure extends Exception {
        final int code;
        final JSONObject extra = new JSONObject();

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class StoredFile {
        final byte[] bytes;
        final String contentType;

        StoredFile(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    private static class Account {
        int id, gender = -1, birthYear, coin = START_COINS, dailyHeart = DAILY_HEARTS, heartsReceived, lastReadNotification;
        String email, password, login, token, nickname, profileUrl, profileThumbUrl, profileVideoUrl, country,
                language, timezone, deviceId, deviceInfo, pushToken, heartDay;
        double latitude, longitude;
        boolean mock, deactivated;
        long createdAt, updatedAt;
    }

    private static class MatchRecord {
        int id, genderFavor;
        String countryFavor, finishReason;
        Account initiator, participant;
        long createdAt, finishedAt;
        final Map<Integer, String> feedback = new HashMap<>();
        final List<String> images = new ArrayList<>();

        Account opponentOf(Account user) {
            return user == initiator ? participant : initiator;
        }
    }

    private static class ChatRecord {
        int id;
        final Account[] members = new Account[2];
        final boolean[] left = new boolean[2];
        final long[] lastRead = new long[2];
        long createdAt, updatedAt;
        ChatLog last;

        int indexOf(Account user) {
            return members[0] == user ? 0 : members[1] == user ? 1 : -1;
        }
    }

    private static class ChatLog {
        long id;
        int chatId, userId, type;
        String text;
        JSONObject extra;
        long createdAt;
    }

    private static class NotificationRecord {
        int id, userId, objectUserId;
        String type, message;
        long createdAt;
    }

    private final ReplacementServer server;
    /**
     * The last id given, for each kind of record.
     */
    private final Map<String, Integer> lastIds = new HashMap<>();
    private final Map<Integer, Account> users = new LinkedHashMap<>();
    private final Map<String, Account> byEmail = new HashMap<>(), byLogin = new HashMap<>(), byToken = new HashMap<>();
    private final Map<Integer, MatchRecord> matches = new LinkedHashMap<>();
    private final Map<Integer, ChatRecord> chats = new LinkedHashMap<>();
    private final List<ChatLog> chatLogs = new ArrayList<>();
    private final List<NotificationRecord> notifications = new ArrayList<>();
    /**
     * Keyed "from/to": hearts given, the time of the last one, pending friend requests; friendships
     * are keyed both ways.
     */
    private final Map<String, Integer> hearts = new HashMap<>();
    private final Map<String, Long> heartTimes = new HashMap<>(), friendRequests = new LinkedHashMap<>(),
            friendships = new LinkedHashMap<>();
    private final List<JSONObject> reports = new ArrayList<>(), feedbacks = new ArrayList<>(), purchases = new ArrayList<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private final JSONObject settings = new JSONObject();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    Backend(ReplacementServer server) {
        this.server = server;
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            settings.put("iceServers", new JSONArray()).put("matchTriggerTimerCount", 3).put("minMatchingTimerCount", 3)
                    .put("maxMatchingTimerCount", 15).put("minVersionCode", 1).put("maxVersionCode", 44)
                    .put("matchCheckInterval", 10000).put("pingInterval", 60000).put("pingTimeout", 5000)
                    .put("matchVideoUpload", false).put("proactiveVideoMatch", false);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized Integer userIdOfToken(String token) {
        Account account = token == null ? null : byToken.get(token);
        return account == null ? null : account.id;
    }

    synchronized StoredFile file(String name) {
        return files.get(name);
    }

    /**
     * Returns the answer in the client's envelope, or null when no endpoint has this path.
     */
    synchronized JSONObject handle(String method, String path, String token, Map<String, String> params,
            Map<String, byte[]> uploads) {
        try {
            try {
                JSONObject answer = route(method, path.substring(1).split("/"), token, params, uploads);
                return answer == null ? null : answer.put("status", status(OK, "OK"));
            } catch (Failure failure) {
                return failure.extra.put("status", status(failure.code, failure.getMessage()));
            } catch (JSONException | NumberFormatException e) {
                return new JSONObject().put("status", status(BAD_REQUEST, "Bad request: " + e.getMessage()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject route(String method, String[] segments, String token, Map<String, String> params, Map<String, byte[]> uploads)
            throws Failure, JSONException {
        String path = "/" + String.join("/", segments);
        if (method.equals("GET") && path.equals("/settings")) {
            return new JSONObject().put("setting", settings);
        }
        if (method.equals("POST")) {
            switch (path) {
                case "/users": return signUpWithEmail(params);
                case "/users/login": return login(params);
                case "/users/facebook": return signIn("facebook", params, "facebook");
                case "/users/google": return signIn("google", params, null);
                default: break;
            }
        }
        Account me = token == null ? null : byToken.get(token);
        if (me == null) {
            if (!knownPath(method, segments)) {
                return null;
            }
            throw new Failure(INVALID_SESSION, "Your session has expired. Please log in again.");
        }
        refreshDailyHearts(me);
        if (method.equals("GET")) {
            if (path.equals("/users/profile")) return profile(me);
            if (segments.length == 3 && segments[0].equals("users") && segments[1].equals("facemodels")) return faceModels(me, Integer.parseInt(segments[2]));
            if (segments.length == 6 && segments[0].equals("users") && segments[1].equals("notification")) return notificationList(me, Integer.parseInt(segments[3]), Integer.parseInt(segments[5]));
            if (segments.length == 6 && segments[0].equals("users") && segments[2].equals("page")) return heartList(me, segments[1], Integer.parseInt(segments[3]), Integer.parseInt(segments[5]));
            if (segments.length == 2 && segments[0].equals("users")) return new JSONObject().put("user", userJson(user(Integer.parseInt(segments[1])), me, false));
            if (segments.length == 2 && segments[0].equals("matches")) return new JSONObject().put("match", matchJson(memberMatch(me, segments[1]), me));
            return null;
        }
        if (segments.length == 3 && segments[0].equals("matches")) {
            MatchRecord match = memberMatch(me, segments[1]);
            switch (segments[2]) {
                case "finish": return finishMatch(me, match, params.get("reason"));
                case "fm": return videoMatch(me, match, genderCode(params.get("fmGender")));
                case "feedback": return matchFeedback(me, match, required(params, "feedback"));
                case "message": return matchMessage(me, match, required(params, "message"));
                default: return null;
            }
        }
        switch (path) {
            case "/users/profile": return updateProfile(me, params);
            case "/users/deactivate": return deactivate(me);
            case "/users/locate": return locate(me, params);
            case "/users/thumbsup": return thumbsUp(me, params);
            case "/users/report": return report(me, params);
            case "/users/feedback": return record(feedbacks, me, params, "content");
            case "/pushtokens": me.pushToken = params.get("token"); return new JSONObject().put("type", params.get("type"));
            case "/imgs/upload": return upload(uploads, "uploadFile", "image/jpeg", "profile_url", "profile_thumb_url");
            case "/imgs/upload/video": return upload(uploads, "uploadVideoFile", "video/mp4", "profile_video_url", null);
            case "/imgs/upload/match": return upload(uploads, "uploadVideoFile", "video/mp4", "url", null);
            case "/matches": return requestMatch(me, genderCode(params.get("genderFavor")), params.get("countryFavor"));
            case "/matches/upload2": return matchImage(me, params);
            case "/matches/history": return history(me, intParam(params, "min_id", 0), intParam(params, "limit", 50));
            case "/chats/create": return createChat(me, user(intParam(params, "user_id", 0)));
            case "/chats/list": return chatList(me);
            case "/chats/logs": return chatLogs(me, memberChat(me, params), intParam(params, "first_log_id", 0));
            case "/chats/write": return writeChat(me, memberChat(me, params), 0, required(params, "message"), null);
            case "/chats/upload": return writeChat(me, memberChat(me, params), 1, "", upload(uploads, "uploadFile", "image/jpeg", "image_url", "image_thumb_url"));
            case "/chats/leave": return leaveChat(me, memberChat(me, params));
            case "/friends/send": return sendFriendRequest(me, user(intParam(params, "to", 0)));
            case "/friends/list": return friendList(me);
            case "/friends/top": return new JSONObject().put("friendrequest", !requestsTo(me).isEmpty());
            case "/friends/accept": return answerFriendRequest(me, user(intParam(params, "friend_id", 0)), true);
            case "/friends/reject": return answerFriendRequest(me, user(intParam(params, "friend_id", 0)), false);
            case "/inab/create": return billingCreate(me, params);
            default: return null;
        }
    }

    /**
     * Tells an authenticated path apart from an unknown one, so that a call without a session gets
     * -540 only on a path that exists.
     */
    private boolean knownPath(String method, String[] segments) {
        return segments.length > 0 && (segments[0].equals("users") || segments[0].equals("matches") || segments[0].equals("chats")
                || segments[0].equals("friends") || segments[0].equals("imgs") || segments[0].equals("pushtokens") || segments[0].equals("inab"));
    }

    // ---- users

    private JSONObject signUpWithEmail(Map<String, String> params) throws Failure, JSONException {
        String email = required(params, "email").trim().toLowerCase(Locale.US);
        String password = required(params, "password");
        if (byEmail.containsKey(email)) {
            throw new Failure(EMAIL_TAKEN, "An account with this email already exists.");
        }
        Account account = newAccount(params);
        account.email = email;
        account.password = password;
        byEmail.put(email, account);
        return new JSONObject().put("user", userJson(account, account, true));
    }

    private JSONObject login(Map<String, String> params) throws Failure, JSONException {
        Account account = byEmail.get(required(params, "email").trim().toLowerCase(Locale.US));
        if (account == null || !account.password.equals(required(params, "password"))) {
            throw new Failure(WRONG_PASSWORD, "Wrong email or password.");
        }
        account.deviceId = params.get("deviceId");
        account.deviceInfo = params.get("extra");
        return new JSONObject().put("user", userJson(account, account, true));
    }

    /**
     * The account of a sign-in provider is the one its token was first given for; the profile the
     * client sends under extra[profileKey] gives a new account its name and email.
     */
    private JSONObject signIn(String provider, Map<String, String> params, String profileKey) throws Failure, JSONException {
        String login = provider + ":" + required(params, "token");
        Account account = byLogin.get(login);
        if (account == null) {
            account = newAccount(params);
            account.login = login;
            byLogin.put(login, account);
            JSONObject profile = profileKey == null ? null : new JSONObject(params.getOrDefault("extra", "{}")).optJSONObject(profileKey);
            if (profile != null) {
                account.nickname = profile.optString("name", null);
                account.email = profile.optString("email", null);
            }
        }
        return new JSONObject().put("user", userJson(account, account, true));
    }

    private Account newAccount(Map<String, String> params) {
        Account account = new Account();
        account.id = nextId("user");
        account.token = UUID.randomUUID().toString().replace("-", "");
        account.country = params.get("country");
        account.language = params.get("language");
        account.timezone = params.get("timezone");
        account.deviceId = params.get("deviceId");
        account.deviceInfo = params.get("extra");
        account.createdAt = account.updatedAt = System.currentTimeMillis();
        account.heartDay = today();
        users.put(account.id, account);
        byToken.put(account.token, account);
        notify(account, "NOTI_DEFAULT_COIN", null, "Welcome! You received " + START_COINS + " coins.");
        return account;
    }

    private JSONObject profile(Account me) throws JSONException {
        List<Long> against = new ArrayList<>();
        for (JSONObject report : reports) {
            if (report.optInt("reported_user_id") == me.id) {
                against.add(report.optLong("time"));
            }
        }
        long last = against.isEmpty() ? 0 : against.get(against.size() - 1);
        long now = System.currentTimeMillis();
        // Three reports warn a user for a day after the last one, five block.
        boolean warned = against.size() >= 3 && last + DAY > now, blocked = against.size() >= 5 && last + DAY > now;
        JSONObject penalty = new JSONObject().put("blocked", blocked).put("warned", warned)
                .put("blockExpireAt", blocked ? date(last + DAY) : null).put("warnExpireAt", warned ? date(last + DAY) : null);
        int unread = 0;
        for (NotificationRecord notification : notifications) {
            if (notification.userId == me.id && notification.id > me.lastReadNotification) {
                unread++;
            }
        }
        return new JSONObject().put("user", userJson(me, me, true)).put("penalty", penalty).put("unreadNotification", unread);
    }

    private JSONObject updateProfile(Account me, Map<String, String> params) throws JSONException {
        if (params.containsKey("nickname")) me.nickname = params.get("nickname");
        if (params.containsKey("birthyear")) me.birthYear = Integer.parseInt(params.get("birthyear"));
        if (params.containsKey("gender")) me.gender = genderCode(params.get("gender"));
        if (params.containsKey("country")) me.country = params.get("country");
        if (params.containsKey("language")) me.language = params.get("language");
        if (params.containsKey("profile_url")) me.profileUrl = params.get("profile_url");
        if (params.containsKey("profile_thumb_url")) me.profileThumbUrl = params.get("profile_thumb_url");
        if (params.containsKey("profile_video_url")) me.profileVideoUrl = params.get("profile_video_url").isEmpty() ? null : params.get("profile_video_url");
        me.updatedAt = System.currentTimeMillis();
        return new JSONObject().put("user", userJson(me, me, true));
    }

    private JSONObject deactivate(Account me) throws JSONException {
        me.deactivated = true;
        byToken.remove(me.token);
        byEmail.remove(me.email);
        byLogin.remove(me.login);
        for (MatchRecord match : matches.values()) {
            if (match.finishedAt == 0 && (match.initiator == me || match.participant == me)) {
                finishMatch(me, match, "DEACTIVATED");
            }
        }
        return new JSONObject();
    }

    private JSONObject locate(Account me, Map<String, String> params) throws Failure, JSONException {
        me.latitude = Double.parseDouble(required(params, "latitude"));
        me.longitude = Double.parseDouble(required(params, "longitude"));
        me.mock = Boolean.parseBoolean(params.get("mock"));
        return new JSONObject().put("latitude", me.latitude).put("longitude", me.longitude);
    }

    private JSONObject faceModels(Account me, int limit) throws JSONException {
        JSONArray list = new JSONArray();
        for (Account user : users.values()) {
            if (user != me && !user.deactivated && user.profileVideoUrl != null && list.length() < limit) {
                list.put(userJson(user, me, false));
            }
        }
        return new JSONObject().put("users", list);
    }

    private JSONObject notificationList(Account me, int lastId, int limit) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = notifications.size() - 1; i >= 0 && list.length() < limit; i--) {
            NotificationRecord notification = notifications.get(i);
            if (notification.userId == me.id && notification.id < lastId) {
                Account object = users.get(notification.objectUserId);
                list.put(new JSONObject().put("id", notification.id).put("user_id", notification.userId).put("type", notification.type)
                        .put("objectUser_id", notification.objectUserId).put("profileThumbUrl", object == null ? null : object.profileThumbUrl)
                        .put("message", notification.message).put("createdAt", date(notification.createdAt)).put("updatedAt", date(notification.createdAt)));
                me.lastReadNotification = Math.max(me.lastReadNotification, notification.id);
            }
        }
        return new JSONObject().put("notifications", list);
    }

    private void notify(Account user, String type, Account object, String message) {
        NotificationRecord notification = new NotificationRecord();
        notification.id = nextId("notification");
        notification.userId = user.id;
        notification.type = type;
        notification.objectUserId = object == null ? 0 : object.id;
        notification.message = message;
        notification.createdAt = System.currentTimeMillis();
        notifications.add(notification);
    }

    private JSONObject report(Account me, Map<String, String> params) throws Failure, JSONException {
        Account reported = user(intParam(params, "reported_user_id", 0));
        JSONObject report = new JSONObject().put("user_id", me.id).put("reported_user_id", reported.id)
                .put("reported_chat_id", params.get("reported_chat_id")).put("reported_comment", params.get("reported_comment"))
                .put("reported_screenshot", params.get("reported_screenshot")).put("time", System.currentTimeMillis());
        reports.add(report);
        return new JSONObject().put("report", report);
    }

    private JSONObject record(List<JSONObject> list, Account me, Map<String, String> params, String key) throws Failure, JSONException {
        JSONObject entry = new JSONObject().put("user_id", me.id).put(key, required(params, key)).put("createdAt", date(System.currentTimeMillis()));
        list.add(entry);
        return new JSONObject();
    }

    /**
     * The store signature can't be checked here, so every purchase is refused and no coin is
     * added.
     */
    private JSONObject billingCreate(Account me, Map<String, String> params) throws Failure, JSONException {
        purchases.add(new JSONObject().put("user_id", me.id).put("data", params.get("data")).put("signature", params.get("signature")));
        throw new Failure(PURCHASE_NOT_VERIFIED, "The purchase could not be verified.");
    }

    // ---- hearts

    private void refreshDailyHearts(Account user) {
        if (!today().equals(user.heartDay)) {
            user.heartDay = today();
            user.dailyHeart = DAILY_HEARTS;
        }
    }

    private JSONObject thumbsUp(Account me, Map<String, String> params) throws Failure, JSONException {
        Account to = user(intParam(params, "user_id", 0));
        int quantity = intParam(params, "quantity", 1);
        if (to == me || quantity < 1) {
            throw new Failure(BAD_REQUEST, "You can't send hearts to yourself.");
        }
        if (me.dailyHeart < quantity) {
            throw new Failure(NOT_ENOUGH_HEART, "You have " + me.dailyHeart + " hearts left today.");
        }
        me.dailyHeart -= quantity;
        to.heartsReceived += quantity;
        hearts.merge(me.id + "/" + to.id, quantity, Integer::sum);
        heartTimes.put(me.id + "/" + to.id, System.currentTimeMillis());
        String message = name(me) + " sent you " + quantity + (quantity == 1 ? " heart." : " hearts.");
        notify(to, "NOTI_HEART_RECEIVED", me, message);
        JSONObject push = new JSONObject().put("type", "like")
                .put("extra", new JSONObject().put("user_id", me.id).put("nickname", me.nickname).put("quantity", quantity));
        // With push_flag the push also carries the notification text.
        if (Boolean.parseBoolean(params.get("push_flag"))) {
            push.put("title", name(me)).put("message", message).put("url", me.profileThumbUrl);
        }
        server.push(to.id, push);
        return new JSONObject().put("user", userJson(to, me, false));
    }

    private JSONObject heartList(Account me, String which, int page, int limit) throws Failure, JSONException {
        boolean fromMe = which.equals("heartfromme");
        if (!fromMe && !which.equals("hearttome")) {
            throw new Failure(NOT_FOUND, "No such list.");
        }
        List<Map.Entry<String, Long>> entries = new ArrayList<>(heartTimes.entrySet());
        entries.sort((first, second) -> Long.compare(second.getValue(), first.getValue()));
        JSONArray list = new JSONArray();
        int skip = Math.max(page - 1, 0) * limit;
        for (Map.Entry<String, Long> entry : entries) {
            String[] ids = entry.getKey().split("/");
            int mine = Integer.parseInt(ids[fromMe ? 0 : 1]), other = Integer.parseInt(ids[fromMe ? 1 : 0]);
            if (mine == me.id && skip-- <= 0 && list.length() < limit) {
                list.put(new JSONObject().put("user", userJson(users.get(other), me, false)).put("updatedAt", date(entry.getValue())));
            }
        }
        return new JSONObject().put("users", list);
    }

    // ---- uploads

    private JSONObject upload(Map<String, byte[]> uploads, String field, String contentType, String urlKey, String thumbKey)
            throws Failure, JSONException {
        byte[] bytes = uploads.get(field);
        if (bytes == null) {
            throw new Failure(BAD_REQUEST, "No file in " + field + ".");
        }
        String name = nextId("file") + (contentType.startsWith("image") ? ".jpg" : ".mp4");
        files.put(name, new StoredFile(bytes, contentType));
        String url = server.url() + "/files/" + name;
        JSONObject answer = new JSONObject().put(urlKey, url);
        // No smaller copy is made: the thumbnail is the picture itself.
        if (thumbKey != null) {
            answer.put(thumbKey, url);
        }
        if (contentType.startsWith("image")) {
            answer.put("image_size", imageSize(bytes));
        }
        return answer;
    }

    /**
     * "WxH" from a JPEG's frame header, or null when none is found.
     */
    private static String imageSize(byte[] bytes) {
        for (int i = 2; i + 8 < bytes.length; ) {
            if ((bytes[i] & 0xFF) != 0xFF) {
                return null;
            }
            int marker = bytes[i + 1] & 0xFF, length = ((bytes[i + 2] & 0xFF) << 8) | (bytes[i + 3] & 0xFF);
            if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                return (((bytes[i + 7] & 0xFF) << 8) | (bytes[i + 8] & 0xFF)) + "x" + (((bytes[i + 5] & 0xFF) << 8) | (bytes[i + 6] & 0xFF));
            }
            i += 2 + length;
        }
        return null;
    }

    // ---- matches

    private JSONObject requestMatch(Account me, int genderFavor, String countryFavor) throws Failure, JSONException {
        if (filtered(genderFavor) && me.coin <= 0) {
            Failure failure = new Failure(NOT_ENOUGH_COIN, "Choosing a gender costs 1 coin, and you have none.");
            failure.extra.put("msg", "Not enough coins");
            throw failure;
        }
        long now = System.currentTimeMillis();
        MatchRecord found = null;
        for (MatchRecord match : matches.values()) {
            if (match.initiator == me && match.participant == null && match.finishedAt == 0) {
                match.finishedAt = now;
                match.finishReason = "REQUESTED_AGAIN";
            } else if (found == null && match.participant == null && match.finishedAt == 0 && server.isOnline(match.initiator.id)
                    && fits(genderFavor, countryFavor, match.initiator) && fits(match.genderFavor, match.countryFavor, me)
                    && (!filtered(match.genderFavor) || match.initiator.coin > 0)) {
                found = match;
            }
        }
        if (found == null) {
            found = new MatchRecord();
            found.id = nextId("match");
            found.initiator = me;
            found.genderFavor = genderFavor;
            found.countryFavor = countryFavor;
            found.createdAt = now;
            matches.put(found.id, found);
            return new JSONObject().put("match", matchJson(found, me));
        }
        found.participant = me;
        // A gender choice costs its chooser a coin once paired.
        if (filtered(genderFavor)) me.coin--;
        if (filtered(found.genderFavor)) found.initiator.coin--;
        server.push(found.initiator.id, new JSONObject().put("type", "matched").put("match", matchJson(found, found.initiator)));
        return new JSONObject().put("match", matchJson(found, me));
    }

    private static boolean filtered(int genderFavor) {
        return genderFavor == MALE || genderFavor == FEMALE;
    }

    /**
     * Whether other suits a gender favor and a country favor; a country favor counts only when it
     * is a two-letter country code.
     */
    private static boolean fits(int genderFavor, String countryFavor, Account other) {
        boolean country = countryFavor == null || !countryFavor.matches("[A-Za-z]{2}") || countryFavor.equalsIgnoreCase(other.country);
        return !other.deactivated && (!filtered(genderFavor) || other.gender == genderFavor) && country;
    }

    /**
     * Pairs my waiting match with a user who has a profile video, whose video the client plays.
     */
    private JSONObject videoMatch(Account me, MatchRecord match, int gender) throws Failure, JSONException {
        if (match.initiator != me || match.participant != null || match.finishedAt != 0) {
            throw new Failure(BAD_REQUEST, "This match is not waiting.");
        }
        for (Account user : users.values()) {
            if (user != me && user.profileVideoUrl != null && fits(gender, null, user)) {
                match.participant = user;
                server.push(me.id, new JSONObject().put("type", "matched").put("match", matchJson(match, me)));
                return new JSONObject().put("match", matchJson(match, me));
            }
        }
        throw new Failure(NOT_FOUND, "No profile video to match.");
    }

    private JSONObject finishMatch(Account me, MatchRecord match, String reason) throws JSONException {
        if (match.finishedAt == 0) {
            match.finishedAt = System.currentTimeMillis();
            match.finishReason = reason;
            Account other = match.opponentOf(me);
            if (other != null) {
                server.push(other.id, new JSONObject().put("type", "finished").put("match_id", match.id));
            }
        }
        return new JSONObject().put("match", matchJson(match, me));
    }

    private JSONObject matchFeedback(Account me, MatchRecord match, String feedback) throws Failure, JSONException {
        Account other = opponent(me, match);
        match.feedback.put(me.id, feedback);
        if ("O".equals(feedback)) {
            notify(other, "NOTI_LIKE_YOU", me, name(me) + " liked you.");
        }
        return new JSONObject().put("feedback", feedback);
    }

    /**
     * Relays the message, with match_id set, to the other user of the match.
     */
    private JSONObject matchMessage(Account me, MatchRecord match, String message) throws Failure, JSONException {
        Account other = opponent(me, match);
        if (!server.push(other.id, new JSONObject(message).put("match_id", match.id))) {
            throw new Failure(PEER_NOT_CONNECTED, "The other user is not connected.");
        }
        return new JSONObject();
    }

    private JSONObject matchImage(Account me, Map<String, String> params) throws Failure, JSONException {
        MatchRecord match = memberMatch(me, required(params, "match_id"));
        match.images.add(required(params, "url"));
        return new JSONObject();
    }

    /**
     * My paired matches with an id of at least minId, newest first; min_id is the oldest one given.
     */
    private JSONObject history(Account me, int minId, int limit) throws JSONException {
        JSONArray list = new JSONArray();
        List<MatchRecord> all = new ArrayList<>(matches.values());
        int oldest = minId;
        for (int i = all.size() - 1; i >= 0 && list.length() < limit; i--) {
            MatchRecord match = all.get(i);
            Account other = match.participant == null ? null : match.opponentOf(me);
            if (match.id >= minId && (match.initiator == me || match.participant == me) && other != null) {
                list.put(new JSONObject().put("id", match.id).put("user", userJson(other, me, false))
                        .put("finishedAt", match.finishedAt == 0 ? null : date(match.finishedAt))
                        .put("thumbedUp", hearts.containsKey(me.id + "/" + other.id)));
                oldest = match.id;
            }
        }
        return new JSONObject().put("history", list).put("min_id", oldest);
    }

    private MatchRecord memberMatch(Account me, String id) throws Failure {
        MatchRecord match = matches.get(Integer.parseInt(id));
        if (match == null || match.initiator != me && match.participant != me) {
            throw new Failure(NOT_FOUND, "No such match.");
        }
        return match;
    }

    private static Account opponent(Account me, MatchRecord match) throws Failure {
        Account other = match.opponentOf(me);
        if (other == null) {
            throw new Failure(BAD_REQUEST, "This match has no partner yet.");
        }
        return other;
    }

    // ---- chats

    private JSONObject createChat(Account me, Account other) throws Failure, JSONException {
        if (other == me || other.deactivated) {
            throw new Failure(BAD_REQUEST, "You can't chat with this user.");
        }
        for (ChatRecord chat : chats.values()) {
            if (chat.indexOf(me) >= 0 && chat.indexOf(other) >= 0 && !chat.left[0] && !chat.left[1]) {
                return new JSONObject().put("chat", chatJson(chat, me));
            }
        }
        if (me.coin <= 0) {
            Failure failure = new Failure(NOT_ENOUGH_COIN, "A new chat costs 1 coin, and you have none.");
            failure.extra.put("msg", "Not enough coins");
            throw failure;
        }
        me.coin--;
        ChatRecord chat = new ChatRecord();
        chat.id = nextId("chat");
        chat.members[0] = me;
        chat.members[1] = other;
        chat.createdAt = chat.updatedAt = System.currentTimeMillis();
        chats.put(chat.id, chat);
        ChatLog begins = addLog(chat, 0, 0, "chatroom begins", null);
        notify(other, "NOTI_ROOM_CREATED", me, name(me) + " started a chat with you.");
        server.push(other.id, new JSONObject().put("type", "chatlog").put("extra", logJson(begins)));
        return new JSONObject().put("chat", chatJson(chat, me));
    }

    private JSONObject chatList(Account me) throws JSONException {
        List<ChatRecord> mine = new ArrayList<>();
        for (ChatRecord chat : chats.values()) {
            if (chat.indexOf(me) >= 0 && !chat.left[chat.indexOf(me)]) {
                mine.add(chat);
            }
        }
        mine.sort((first, second) -> Long.compare(second.updatedAt, first.updatedAt));
        JSONArray list = new JSONArray(), others = new JSONArray();
        for (ChatRecord chat : mine) {
            list.put(chatJson(chat, me));
            others.put(userJson(chat.members[1 - chat.indexOf(me)], me, false));
        }
        return new JSONObject().put("chats", list).put("users", others);
    }

    /**
     * One page of logs older than firstLogId (all when 0), newest first. Reading marks the room
     * read.
     */
    private JSONObject chatLogs(Account me, ChatRecord chat, long firstLogId) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = chatLogs.size() - 1; i >= 0 && list.length() < CHAT_LOG_PAGE; i--) {
            ChatLog log = chatLogs.get(i);
            if (log.chatId == chat.id && (firstLogId <= 0 || log.id < firstLogId)) {
                list.put(logJson(log));
            }
        }
        chat.lastRead[chat.indexOf(me)] = chat.last == null ? 0 : chat.last.id;
        return new JSONObject().put("chatlogs", list);
    }

    private JSONObject writeChat(Account me, ChatRecord chat, int type, String text, JSONObject extra) throws Failure, JSONException {
        int index = chat.indexOf(me);
        if (chat.left[index]) {
            throw new Failure(BAD_REQUEST, "You left this chat.");
        }
        ChatLog log = addLog(chat, me.id, type, text, extra);
        chat.lastRead[index] = log.id;
        if (!chat.left[1 - index]) {
            server.push(chat.members[1 - index].id, new JSONObject().put("type", "chatlog").put("extra", logJson(log))
                    .put("title", name(me)).put("message", type == 0 ? text : "Photo"));
        }
        return new JSONObject().put("chatlog", logJson(log));
    }

    private JSONObject leaveChat(Account me, ChatRecord chat) {
        chat.left[chat.indexOf(me)] = true;
        return new JSONObject();
    }

    private ChatLog addLog(ChatRecord chat, int userId, int type, String text, JSONObject extra) {
        ChatLog log = new ChatLog();
        log.id = nextId("chatlog");
        log.chatId = chat.id;
        log.userId = userId;
        log.type = type;
        log.text = text;
        log.extra = extra;
        log.createdAt = chat.updatedAt = System.currentTimeMillis();
        chatLogs.add(log);
        chat.last = log;
        return log;
    }

    private ChatRecord memberChat(Account me, Map<String, String> params) throws Failure {
        ChatRecord chat = chats.get(intParam(params, "chat_id", 0));
        if (chat == null || chat.indexOf(me) < 0) {
            throw new Failure(NOT_FOUND, "No such chat.");
        }
        return chat;
    }

    // ---- friends

    private JSONObject sendFriendRequest(Account me, Account to) throws Failure, JSONException {
        if (to == me || friendships.containsKey(me.id + "/" + to.id)) {
            throw new Failure(BAD_REQUEST, to == me ? "You can't befriend yourself." : "You are already friends.");
        }
        if (friendRequests.containsKey(to.id + "/" + me.id)) {
            return answerFriendRequest(me, to, true);
        }
        friendRequests.put(me.id + "/" + to.id, System.currentTimeMillis());
        String message = name(me) + " wants to be your friend.";
        notify(to, "NOTI_FRIEND_REQUEST", me, message);
        server.push(to.id, new JSONObject().put("type", "friendRequest").put("title", name(me)).put("message", message)
                .put("extra", new JSONObject().put("user_id", me.id).put("nickname", me.nickname)));
        return new JSONObject();
    }

    private JSONObject answerFriendRequest(Account me, Account from, boolean accepted) throws Failure, JSONException {
        if (friendRequests.remove(from.id + "/" + me.id) == null) {
            throw new Failure(NOT_FOUND, "No friend request from this user.");
        }
        if (accepted) {
            long now = System.currentTimeMillis();
            friendships.put(me.id + "/" + from.id, now);
            friendships.put(from.id + "/" + me.id, now);
        }
        return new JSONObject().put("accepted", accepted);
    }

    private List<Map.Entry<String, Long>> requestsTo(Account me) {
        List<Map.Entry<String, Long>> list = new ArrayList<>();
        for (Map.Entry<String, Long> entry : friendRequests.entrySet()) {
            if (entry.getKey().endsWith("/" + me.id) && !users.get(Integer.parseInt(entry.getKey().split("/")[0])).deactivated) {
                list.add(entry);
            }
        }
        return list;
    }

    private JSONObject friendList(Account me) throws JSONException {
        JSONArray requests = new JSONArray(), friends = new JSONArray();
        for (Map.Entry<String, Long> entry : requestsTo(me)) {
            requests.put(new JSONObject().put("user", userJson(users.get(Integer.parseInt(entry.getKey().split("/")[0])), me, false))
                    .put("updatedAt", date(entry.getValue())));
        }
        for (Map.Entry<String, Long> entry : friendships.entrySet()) {
            Account friend = users.get(Integer.parseInt(entry.getKey().split("/")[1]));
            if (entry.getKey().startsWith(me.id + "/") && !friend.deactivated) {
                friends.put(new JSONObject().put("user", userJson(friend, me, false)).put("updatedAt", date(entry.getValue())));
            }
        }
        return new JSONObject().put("friendrequests", requests).put("friends", friends);
    }

    // ---- JSON

    /**
     * A user as the viewer sees it: email, coins and hearts left only for oneself, and the session
     * token only where the client stores the user as its own (withToken).
     */
    private JSONObject userJson(Account user, Account viewer, boolean withToken) throws JSONException {
        JSONObject extra = new JSONObject().put("profileVideoUrl", user.profileVideoUrl);
        JSONObject heartInfo = new JSONObject().put("heartFromMe", hearts.getOrDefault(viewer.id + "/" + user.id, 0))
                .put("heartToMe", hearts.getOrDefault(user.id + "/" + viewer.id, 0)).put("heartCount", user.heartsReceived);
        JSONObject json = new JSONObject().put("id", user.id).put("nickname", user.nickname).put("profileUrl", user.profileUrl)
                .put("profileThumbUrl", user.profileThumbUrl).put("profileVideoUrl", user.profileVideoUrl)
                .put("country", user.country).put("birthyear", user.birthYear).put("heartInfo", heartInfo)
                .put("extra", extra.toString()).put("updatedAt", date(user.updatedAt));
        if (user.gender >= 0) {
            json.put("gender", user.gender);
        }
        if (user == viewer) {
            json.put("email", user.email).put("coin", user.coin).put("dailyHeart", user.dailyHeart).put("language", user.language);
        }
        if (withToken) {
            json.put("token", user.token);
        }
        return json;
    }

    private JSONObject matchJson(MatchRecord match, Account viewer) throws JSONException {
        return new JSONObject().put("id", match.id).put("initiator", userJson(match.initiator, viewer, false))
                .put("participant", match.participant == null ? null : userJson(match.participant, viewer, false))
                .put("finishedAt", match.finishedAt == 0 ? null : date(match.finishedAt)).put("createdAt", date(match.createdAt));
    }

    private JSONObject chatJson(ChatRecord chat, Account viewer) throws JSONException {
        int index = chat.indexOf(viewer);
        Account other = chat.members[1 - index];
        int unread = 0;
        for (ChatLog log : chatLogs) {
            if (log.chatId == chat.id && log.userId == other.id && log.id > chat.lastRead[index]) {
                unread++;
            }
        }
        int status = other.deactivated ? 2 : chat.left[1 - index] ? 3 : 1;
        String lastMessage = chat.last == null ? null : chat.last.type == 0 ? chat.last.text : "Photo";
        return new JSONObject().put("id", chat.id).put("chat_id", chat.id).put("user_id", viewer.id).put("other_user_id", other.id)
                .put("type", 0).put("lastMessage", lastMessage).put("lastUpdatedAt", date(chat.updatedAt))
                .put("updatedAt", date(chat.updatedAt)).put("createdAt", date(chat.createdAt)).put("unreadCount", unread)
                .put("status", status);
    }

    private JSONObject logJson(ChatLog log) throws JSONException {
        return new JSONObject().put("id", log.id).put("text", log.text).put("chat_id", log.chatId).put("user_id", log.userId)
                .put("type", log.type).put("extra", log.extra == null ? null : log.extra.toString())
                .put("createdAt", date(log.createdAt)).put("updatedAt", date(log.createdAt));
    }

    private static JSONObject status(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    // ---- helpers

    private Account user(int id) throws Failure {
        Account user = users.get(id);
        if (user == null) {
            throw new Failure(NOT_FOUND, "No such user.");
        }
        return user;
    }

    private static String required(Map<String, String> params, String key) throws Failure {
        String value = params.get(key);
        if (value == null) {
            throw new Failure(BAD_REQUEST, "Missing " + key + ".");
        }
        return value;
    }

    private static int intParam(Map<String, String> params, String key, int fallback) {
        String value = params.get(key);
        return value == null || value.isEmpty() ? fallback : (int) Long.parseLong(value);
    }

    /**
     * A gender sent as its code, or as a word or letter (M..., F...); anything else is "any".
     */
    static int genderCode(String value) {
        if (value == null || value.isEmpty()) return -1;
        if (value.matches("-?\\d+")) return Integer.parseInt(value);
        char first = Character.toUpperCase(value.charAt(0));
        return first == 'M' ? MALE : first == 'F' ? FEMALE : 0;
    }

    private int nextId(String kind) {
        return lastIds.merge(kind, 1, Integer::sum);
    }

    private static String name(Account user) {
        return user.nickname == null ? "Someone" : user.nickname;
    }

    private String date(long millis) {
        return dateFormat.format(new Date(millis));
    }

    private String today() {
        return date(System.currentTimeMillis()).substring(0, 10);
    }
}
