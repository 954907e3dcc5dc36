/*
 * Keeps a process-wide list of users fetched from FaceModelList, reordered so that users with and
 * without a profile video alternate at the front. refresh replaces the list and resets index on
 * each successful response. A failed request keeps the previous list.
 */
package live.vvid.session;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import live.vvid.api.FaceModelList;
import live.vvid.model.User;
import live.vvid.util.Logger;

public class UserQueue {
    private static UserQueue instance = null;
    private LinkedList<User> users = new LinkedList<>();
    /**
     * Reset to zero whenever refresh stores a new list.
     */
    private int index = 0;

    public static UserQueue getInstance() {
        if (instance == null) {
            instance = new UserQueue();
        }
        return instance;
    }

    private UserQueue() {}

    public void refresh() {
        // Requested with argument 0. The users come from the response's users array.
        new FaceModelList(0).observe().subscribe(apiResponse -> {
            List<User> listTmp = User.listFromJson(apiResponse.json.optJSONArray("users"));
            // Reordering happens only when there are more than three users. The front becomes one
            // user without a video, then one with a video, then another without a video, each if
            // any, then the rest in server order.
            if (listTmp.size() > 3) {
                // For example, [A with video, B, C with video, D] becomes [B, A, D, C]. Each pick
                // is removed from listTmp before the rest is appended, so no user appears twice.
                List<User> listNew = new ArrayList<>();
                User user = takeWithoutProfileVideo(listTmp);
                if (user != null) {
                    //预加载第一个美女的头像
                    ImageLoader.getInstance().loadImage(user.getPhotoUrl(), null);
                    listNew.add(user);
                }
                User userWithVideo = takeWithProfileVideo(listTmp);
                if (userWithVideo != null) {
                    listNew.add(userWithVideo);
                }
                User userWithoutVideo = takeWithoutProfileVideo(listTmp);
                if (userWithoutVideo != null) {
                    listNew.add(userWithoutVideo);
                }
                listNew.addAll(listTmp);
                listTmp = listNew;
            }
            for (User user : listTmp) {
                Logger.debug(user + " => profileVideoUrl = " + user.profileVideoUrl);
            }
            users = new LinkedList<>(listTmp);
            index = 0;
        }, throwable -> {
        });
    }

    /**
     * 取出无视频的美女
     *
     * @param listTmp 待取的list
     * @return 取出的美女
     */
    private User takeWithoutProfileVideo(List<User> listTmp) {
        // Returns and removes the first user in list order whose profileVideoUrl is null. If none
        // matches, it returns null and calls remove with null.
        User bestUser = null;
        for (int i = 0; i < listTmp.size(); i++) {
            User user = listTmp.get(i);
            if (user.profileVideoUrl == null) {
                bestUser = user;
                break;
            }
        }
        listTmp.remove(bestUser);
        return bestUser;
    }

    /**
     * 取出有视频的美女
     *
     * @param listTmp 待取的list
     * @return 取出的美女
     */
    private User takeWithProfileVideo(List<User> listTmp) {
        // Returns and removes the first user in list order that has a profileVideoUrl. If none has
        // one, it returns null and calls remove with null.
        User bestUser = null;
        for (int i = 0; i < listTmp.size(); i++) {
            User user = listTmp.get(i);
            if (user.profileVideoUrl != null) {
                bestUser = user;
                break;
            }
        }
        listTmp.remove(bestUser);
        return bestUser;
    }
}
