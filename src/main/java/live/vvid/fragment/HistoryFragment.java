/*
 * Shows the user's recent match history as a list of two-column rows under a header, with a
 * loading spinner and an empty state. reload asks MatchHistory for entries using the stored recent
 * history id. It saves the response's min_id and a string of gender codes to LocalUserStore, then
 * fills the shared histories list that HistoryAdapter reads. EventBus handlers run on the main
 * thread and replace a matching user inside histories, so that cells redraw. reload and
 * updateEmptyState use header and the bound views, so onCreateView must have run before either is
 * called.
 */
package live.vvid.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import live.vvid.R;
import live.vvid.activity.BaseActivity;
import live.vvid.api.MatchHistory;
import live.vvid.event.match.FindUserEvent;
import live.vvid.event.HeartUpdatedEvent;
import live.vvid.event.UpdateHistoryEvent;
import live.vvid.fragment.dialog.ProfileDialogFragment;
import live.vvid.model.History;
import live.vvid.prefs.LocalUserStore;
import live.vvid.util.AnalyticsLogger;
import live.vvid.util.ColorUtils;
import live.vvid.util.Logger;
import live.vvid.util.ToastUtils;
import live.vvid.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

public class HistoryFragment extends BaseFragment {

    @BindView(R.id.tv_title)
    TextView titleTextView;
    @BindView(R.id.list_view)
    ListView listView;
    @BindView(R.id.pb_loading)
    ProgressBar progressBar;
    @BindView(R.id.ll_empty)
    View emptyView;

    private HistoryAdapter adapter;
    private HistoryHeader header;

    private final ArrayList<History> histories = new ArrayList<>();

    public static Fragment newInstance() {
        Fragment fragment = new HistoryFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration lasts from onCreate to onDestroy, so events can arrive while no view
        // exists; the handlers only touch the adapter after finding a matching history.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        ButterKnife.bind(this, view);
        titleTextView.setText(R.string.title_recent_activity);

        adapter = new HistoryAdapter();
        header = new HistoryHeader(inflater, listView, this);
        header.refresh();

        // The header is added before setAdapter, which older ListView versions require.
        listView.addHeaderView(header.getHeaderView());
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Rows are cleared and the spinner shown before the request, so stale entries never stay
     * visible while loading.
     */
    public void reload() {
        header.refresh();
        histories.clear();
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        final MatchHistory history = new MatchHistory(LocalUserStore.getInstance().getRecentHistoryId());
        history.execute(response -> {
            progressBar.setVisibility(View.GONE);
            if (response.isSuccess()) {
                // min_id falls back to 0 when absent, and it is stored as the id the next reload
                // sends.
                int minId = response.json.optInt("min_id", 0);
                LocalUserStore.getInstance().setRecentHistoryId(minId);

                JSONArray array = response.json.optJSONArray("history");
                StringBuilder sb = new StringBuilder();
                // The list is cleared again so it holds only this response's entries, even if an
                // earlier reload's response was added after the first clear.
                histories.clear();
                final int length = array.length();
                for (int i = 0; i < length; i++) {
                    History h = History.fromJson(array.optJSONObject(i));
                    histories.add(h);
                    // Appends one gender code per history, in list order, so the saved string
                    // lines up with histories.
                    sb.append(h.user.gender.code);
                }
                LocalUserStore.getInstance().setMatchedGenderList(sb.toString());

                adapter.notifyDataSetChanged();

                // The empty view shows only when the response had no entries; updateEmptyState
                // then hides the header if the header is also showing its own empty state.
                emptyView.setVisibility(histories.size() > 0 ? View.GONE : View.VISIBLE);
                updateEmptyState();
            } else {
                ToastUtils.show(response.status.message);
            }
        }, error -> {
            // On error only the spinner is hidden, and the list stays empty with no empty view
            // shown.
            progressBar.setVisibility(View.GONE);
        });
    }

    void updateEmptyState() {
        if (emptyView.getVisibility() == View.VISIBLE && header.isEmptyShown()) {
            header.hideHeader();
        }
    }

    @OnClick(R.id.btn_find_user)
    public void onClickFindUser() {
        AnalyticsLogger.logButtonEvent(analytics, "history_start_match");
        EventBus.getDefault().post(new FindUserEvent());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateHistoryListEvent(UpdateHistoryEvent event) {
        // Only the first history whose user id matches is updated, and a single notify redraws all
        // rows.
        for (History history : histories) {
            if (history.user.id == event.user.id) {
                history.user = event.user;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeartUpdatedEvent(HeartUpdatedEvent event) {
        for (History history : histories) {
            if (history.user.id == event.user.id) {
                history.user = event.user;
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private class HistoryAdapter extends BaseAdapter {
        // Each row shows two histories side by side.
        @Override
        public int getCount() {
            final int count = histories.size();
            // Rounds up so an odd last entry still gets a row; for example, 5 histories give 2 + 1
            // = 3 rows.
            return count / 2 + count % 2;
        }

        @Override
        public Object getItem(int position) {
            // Returns only the left entry of the row.
            return histories.get(position * 2);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
                // One holder is made per inflated row and kept in its tag, so recycled rows skip
                // the view lookups. Each half binds within its own container, fl_first or
                // fl_second.
                HistoryItemHolder holder = new HistoryItemHolder();
                ButterKnife.bind(holder.first, convertView.findViewById(R.id.fl_first));
                ButterKnife.bind(holder.second, convertView.findViewById(R.id.fl_second));
                convertView.setTag(holder);
            }
            HistoryItemHolder viewHolder = (HistoryItemHolder) convertView.getTag();
            // The right entry is null past the end of the list; for example, with 5 histories, row
            // 2 takes index 4, and index 5 is not below 5, so the right cell is hidden.
            viewHolder.bind(histories.get(position * 2), histories.size() > position * 2 + 1 ? histories.get(position * 2 + 1) : null);
            return convertView;
        }
    }

    static class HistorySubItemViewHolder {
        private History history;
        @BindView(R.id.v_square)
        View squareView;
        @BindView(R.id.iv_profile)
        ImageView profileView;
        @BindView(R.id.tv_nickname)
        TextView nicknameView;
        @BindView(R.id.tv_country)
        TextView countryView;
        @BindView(R.id.tv_time)
        TextView timeView;

        public void bind(History history) {
            this.history = history;

            // A recycled cell may still have an image loading for its previous entry; cancelling
            // stops that image from landing here.
            ImageLoader.getInstance().cancelDisplayTask(profileView);
            profileView.setImageBitmap(null);
            // A fresh random color is set on each bind and stays as the placeholder until an image
            // arrives.
            profileView.setBackgroundColor(ColorUtils.randomColor());

            if (history == null) {
                // INVISIBLE rather than GONE keeps the empty half's space in the row.
                squareView.setVisibility(View.INVISIBLE);
                squareView.setOnClickListener(null);
            } else {
                squareView.setVisibility(View.VISIBLE);
                squareView.setOnClickListener(v -> {
                    // The current activity is read at click time; if it is null, the tap does
                    // nothing.
                    BaseActivity activity = BaseActivity.current;
                    if (activity != null) {
                        ProfileDialogFragment.newInstance(history).show(activity.getSupportFragmentManager(), ProfileDialogFragment.TAG);
                    }
                });
                // With an empty URL no load starts, and the colored placeholder stays.
                if (!TextUtils.isEmpty(history.user.profileUrl)) {
                    ImageLoader.getInstance().displayImage(history.user.profileUrl, profileView);
                }
                nicknameView.setText(history.user.nickname);
                ViewUtils.setCountry(countryView, history.user.country);
                timeView.setText(history.getRelativeTimeText());
            }
        }
    }

    static class HistoryItemHolder {
        /**
         * Both halves are created with the row and bound separately, so one row object serves two
         * histories.
         */
        HistorySubItemViewHolder first = new HistorySubItemViewHolder();
        HistorySubItemViewHolder second = new HistorySubItemViewHolder();

        public void bind(History first, History second) {
            this.first.bind(first);
            this.second.bind(second);
            Logger.debug("update first: " + first + ", second: " + second);
        }
    }
}
