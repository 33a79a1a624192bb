/*
 * Shows a user's reports as a pull-to-refresh list that loads more when scrolled to the bottom and
 * opens a report's detail screen on tap. onCreate picks the user from the user_id argument or the
 * current user; if there is still no user object in onViewCreated, a profile request fetches it
 * first and its reply calls initView. initView sets the action bar and empty text, and on the
 * first load only it fills activityList from stored reports and sends an activity request, whose
 * reply replaces the rows and clears firstLoad. Results from the detail screen either redraw the
 * rows or drop a deleted report.
 */
package de.melsanix.android.fragment.me;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.melsanix.android.R;
import de.melsanix.android.activity.ReportDetailActivity;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.AbstractRequestManagerBindingFragment;
import de.melsanix.android.fragment.listener.CommentListChangedListener;
import de.melsanix.android.request.me.ActivityListRequest;
import de.melsanix.android.request.me.ProfileRequest;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.view.adapter.BaseArrayAdapter;
import de.melsanix.android.view.adapter.ReportAdapter;

import java.util.List;

import roboguice.inject.InjectView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * ユーザーのアクティビティ一覧画面のフラグメントクラス
 */
public class MeActivityListFragment extends AbstractRequestManagerBindingFragment implements
        AdapterView.OnItemClickListener, OnRefreshListener,
        CommentListChangedListener {

    public static final String TAG = MeActivityListFragment.class.getSimpleName();

    /* Views */
    @InjectView(R.id.me_activity_layout)
    PullToRefreshLayout activityListLayout;

    /**
     * Its row positions are read against activityList in onItemClick, the scroll listener and
     * removeDeletedReport.
     */
    @InjectView(R.id.me_activity_list)
    ListView activityListView;

    @InjectView(R.id.me_activity_empty_textview)
    TextView emptyTextView;

    /* Data */
    private User user;
    /**
     * Null until initView runs its first load, which fills it from stored reports and hands it to
     * a new adapter.
     */
    private List<Report> activityList;
    private ReportAdapter activityAdapter;

    /* State tracking */
    private boolean loadingNextBatch = false;
    /**
     * True until the first activity list reply arrives; while it is true, each initView call
     * refills the list from storage and sends a request.
     */
    private boolean firstLoad = true;
    /**
     * Stays -1 unless a positive user_id argument was given; it is the id getUser sends when no
     * user object is available.
     */
    private int userId = -1;

    /**
     * ユーザーIDを引数に設定したフラグメントを生成して返却する
      * @param userId 　ユーザーID
     * @return MeActivityListFragment
     */
    public static MeActivityListFragment newInstance(final int userId) {
        final MeActivityListFragment fragment = new MeActivityListFragment();
        final Bundle args = new Bundle();
        args.putInt("user_id", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Example: user_id 42 sets userId to 42 and loads or creates user 42; otherwise the
        // current user is used and userId stays -1.
        if(args != null && args.containsKey("user_id") && args.getInt("user_id") > 0) {
            Log.d(TAG, "USERID " + String.valueOf(args.getInt("user_id")));
            final int userId = args.getInt("user_id");
            this.userId = userId;
            user = User.getOrCreateUser(userId);
        }
        else {
            user = User.getMe();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_me_activity_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Options.Builder optionsBuilder = Options.create();
        optionsBuilder.refreshOnUp(true);
        ActionBarPullToRefresh.from(activity)
                .allChildrenArePullable()
                .listener(this)
                .options(optionsBuilder.build())
                .setup(activityListLayout);

        // With no user the screen waits for the profile request, whose success calls initView; the
        // spinner runs until then, and the request's error callback stops it if it fails.
        if(user != null) {
            initView();
        }
        else {
            activityListLayout.setRefreshing(true);
            getUser(userId);
        }
    }

    /**
     * 画面初期化
     */
    public void initView() {
        setupActionBar();

        setupEmptyText();

        // Only the first load reads stored reports, keyed by getId() rather than userId, so later
        // initView calls from request replies keep the rows already shown.
        if (firstLoad) {
            activityList = Report.getAllUserReportsById(user.getId());
            activityAdapter = new ReportAdapter(activity, this, activity.getSupportFragmentManager(), activityList, false, false);
            activityListLayout.setRefreshing(true);
            refreshActivityList();
        }

        // The adapter is attached only once; later calls only notify the adapter that is already
        // attached.
        if(activityListView.getAdapter() == null) {
            activityListView.setAdapter(activityAdapter);
        }
        else {
            activityAdapter.notifyDataSetChanged();
        }

        activityListView.setOnItemClickListener(this);
        activityListView.setOnScrollListener(scrollListener);
    }

    /**
     * アクションバーの設定を変更
     */
    public void setupActionBar() {

        // Another user's name becomes the title; one's own reports, or no user at all, get the
        // fixed long title.
        if(user != null && !user.isMyself()) {
            setCustomActionBarTitle(
                    R.layout.custom_action_bar_text,
                    R.id.text_action_bar_textview,
                    user.name);
        }
        else {
            setCustomActionBarTitle(
                    R.layout.custom_action_bar_text,
                    R.id.text_action_bar_textview,
                    R.string.me_title_long);
        }
        showActionBarIcon(false);
    }

    /**
     * データが無い場合表示するテキストを変更
     */
    public void setupEmptyText(){
        // Another user's list gets a message formatted with that user's name; otherwise the
        // default activities text is used.
        if(user != null) {
            if(!user.isMyself()) {
                final String emptyText = String.format(getString(R.string.default_activities_other), user.name);
                emptyTextView.setText(emptyText);
            }
            else {
                emptyTextView.setText(R.string.default_activities);
            }
        }
        else {
            emptyTextView.setText(R.string.default_activities);
        }
    }

    /**
     * ユーザー情報を取得する
     * 取得成功すると、レポートデータを取得するリクエストを投げる
     */
    public void getUser(final int userId) {
        // On success the returned user replaces the field and the screen is built; on failure the
        // spinner only stops and the user field stays as it was.
        final ProfileRequest profileRequest = new ProfileRequest(
                activity,
                userId,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        MeActivityListFragment.this.user = user;
                        initView();
                        refreshActivityList();
                        Log.d(TAG, "User get : " + user);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "User update failed : " + error);
                        activityListLayout.setRefreshComplete();
                    }
                });

        doRequest(profileRequest, networkErrorListener);
    }

    @Override
    public void onItemClick(final AdapterView<?> container, final View view, final int position, final long id) {
        // The position indexes activityList directly; a null entry at that position opens nothing
        // and logs no event.
        final Report detailReport = this.activityList.get(position);
        if(detailReport != null) {
            final int reportId = detailReport.reportId;
            final Intent intent = new Intent();
            intent.setClass(activity, ReportDetailActivity.class);
            intent.putExtra("report_id", reportId);
            // Started for a result so the detail screen can report an edited or deleted report
            // back to onActivityResult.
            startActivityForResult(intent, ConstUtility.REQUEST_CODE_REPORT_FORM);

            GAnalyticsUtility.trackEvent(getActivity(), R.array.E150801);
        }
    }

    @Override
    public void onRefreshStarted(final View view) {
        // Without a user the profile is requested again; its answer refreshes the list.
        if (user == null) {
            getUser(userId);
            return;
        }
        refreshActivityList();
        // The analytics event is logged only for a refresh that sends the list request, not for
        // the profile retry above.
        GAnalyticsUtility.trackEvent(getActivity(), R.array.E150901);
    }

    /**
     * リストの最後までスクロールされた時に
     * 次のレポートデータを取得するリクエストを投げる
     */
    public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        }

        // Example: rows 10 to 14 of 15 visible (10 + 5 == 15) requests the next batch and sets
        // loadingNextBatch to block repeats; scrolling back to rows 9 to 13 (14 != 15) clears it,
        // so reaching the bottom again loads once more. An empty list never triggers loading.
        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            //More items
            if(!activityList.isEmpty() && (firstVisibleItem + visibleItemCount == totalItemCount) && !loadingNextBatch) {
                Log.d(TAG, "At the bottom grab next batch");
                loadNextActivityListSet();
                loadingNextBatch = true;
            }
            //At top or middle
            else if(firstVisibleItem + visibleItemCount != totalItemCount){
                loadingNextBatch = false;
            }
        }
    };

    /**
     * リストの最後のレポートより前のレポートデータを取得する
     */
    public void loadNextActivityListSet() {
        // The last loaded report sets the paging point: its postedAt as the before value and its
        // feedId as the base id. The list must not be empty, which the scroll listener checks.
        final Report lastItem = activityList.get(activityList.size() - 1);
        activityListLayout.setRefreshing(true);
        final ActivityListRequest activityListRequest = getActivityListRequest();
        activityListRequest.setBefore(lastItem.postedAt);
        activityListRequest.setBaseReportId(lastItem.feedId);
        // The reply goes through the same callback as a refresh, which clears the adapter before
        // adding the returned reports.
        doRequest(activityListRequest, networkErrorListener);
    }

    /**
     * リクエストを新規生成して送信する
     */
    public void refreshActivityList() {
        final ActivityListRequest activityListRequest = getActivityListRequest();
        doRequest(activityListRequest, networkErrorListener);
    }

    /**
     * 表示するユーザーに応じたリクエストを返却する
     * @return ActivityListRequest
     */
    public ActivityListRequest getActivityListRequest() {
        // Sends -1 when the user is missing or is the current user, otherwise that user's id; for
        // example viewing user 42 sends 42.
        int userId = -1;
        if(user != null && !user.isMyself()) {
            userId = user.userId;
        }
        return new ActivityListRequest(
                activity,
                userId,
                new Response.Listener<List<Report>>() {
                    @Override
                    public void onResponse(List<Report> reportList) {
                        Log.d(TAG, "Activity list before: " + String.valueOf(activityList));
                        // The adapter is cleared before adding, so each reply replaces all rows; a
                        // null reply leaves the list empty and shows the empty text.
                        activityAdapter.clear();
                        if(reportList != null) {
                            activityAdapter.addAll(reportList);
                        }
                        if(reportList == null || reportList.isEmpty()) {
                            emptyTextView.setVisibility(View.VISIBLE);
                        }
                        else {
                            emptyTextView.setVisibility(View.GONE);
                        }

                        // firstLoad is cleared before initView, so that call only redraws and
                        // neither refills the list from storage nor sends another request.
                        firstLoad = false;
                        initView();
                        activityListLayout.setRefreshComplete();
                        Log.d(TAG, "Activity list after: " + String.valueOf(activityList));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed load keeps the rows already shown and only stops the spinner.
                        activityListLayout.setRefreshComplete();
                    }
                });
    }

    @Override
    public void onCommentListchanged() {
        // Redraws the rows after a comment change without reloading the list.
        this.activityAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult for : " + TAG);

        // Only REPORT_FORM results are handled: an update redraws the rows, a delete drops the
        // report whose id came back, and other codes are ignored.
        switch (requestCode){
            case ConstUtility.REQUEST_CODE_REPORT_FORM: {
                switch (resultCode){
                    case ConstUtility.RESULT_CODE_REPORT_FORM_UPDATE: {
                        // コメントに変更があった場合
                        this.activityAdapter.notifyDataSetChanged();
                        break;
                    }
                    case ConstUtility.RESULT_CODE_REPORT_FORM_DELETE: {
                        // 投稿を削除した場合
                        if(data == null) {
                            break;
                        }
                        // Without a report_id extra the id is -1, which matches a row only if some
                        // report has that id.
                        final int reportId = data.getIntExtra("report_id", -1);
                        removeDeletedReport(reportId);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Removes at most one row, the first report whose reportId matches, and stops the loop right
     * after so no index is skipped; if nothing matches, nothing changes.
     */
    public void removeDeletedReport(int reportId) {
        for (int i = 0; i < activityList.size(); i++) {
            final Report report = activityList.get(i);
            if(report != null && report.reportId == reportId) {
                activityList.remove(i);
                activityAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getErrorViewId() {
        // Gives the base class the activity list view's id as its error view.
        return R.id.me_activity_list;
    }

    /**
     * Returns the same adapter this fragment draws with, so changes made through it show in the
     * list.
     */
    @Override
    public BaseArrayAdapter<Report> getAdapter() {
        return this.activityAdapter;
    }

    @Override
    public List<Report> getList() {
        // Returns the live list that row positions index, so changes to it affect the rows shown.
        return this.activityList;
    }
}
