/*
 * Builds the history list's header view once, then lets the fragment switch it between the heart
 * count and the empty note. refresh reads the stored user's heart count each time it is called.
 * hideHeader clears both parts while the header view itself stays in the list.
 */
package live.vvid.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;

import live.vvid.R;
import live.vvid.activity.HeartListActivity;
import live.vvid.model.User;
import live.vvid.prefs.LocalUserStore;

/**
 * Header of the history list: the user's received hearts, which open the received hearts screen,
 * or an empty note while there are none.
 */
class HistoryHeader {
    private final View headerView;
    private final View heartsView;
    private final TextView heartCountView;
    private final View emptyView;

    HistoryHeader(LayoutInflater inflater, ListView listView, HistoryFragment fragment) {
        // Inflating against the list view with attachToRoot false gives the header list layout
        // params, and the fragment adds it to the list itself.
        headerView = inflater.inflate(R.layout.header_history, listView, false);
        heartsView = headerView.findViewById(R.id.ll_hearts);
        heartCountView = headerView.findViewById(R.id.tv_heart_count);
        emptyView = headerView.findViewById(R.id.tv_header_empty);
        heartsView.setOnClickListener(v -> fragment.startActivity(HeartListActivity.createIntent()));
    }

    View getHeaderView() {
        return headerView;
    }

    /**
     * Shows the count, or the empty note when there is no stored user or no heart yet.
     */
    void refresh() {
        User user = LocalUserStore.getInstance().getUser();
        int count = user == null || user.heartInfo == null ? 0 : user.heartInfo.heartCount;
        heartCountView.setText(NumberFormat.getInstance().format(count));
        // After refresh the two views are always opposite: a count of 3 shows only the hearts row,
        // and a count of 0 shows only the note.
        heartsView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
    }

    boolean isEmptyShown() {
        return emptyView.getVisibility() == View.VISIBLE;
    }

    /**
     * Leaves the list's own empty view as the only empty note.
     */
    void hideHeader() {
        heartsView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }
}
