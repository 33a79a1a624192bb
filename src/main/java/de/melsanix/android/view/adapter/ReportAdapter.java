/*
 * Binds each Report to a reusable row that shows the author, text, figures, likes, a comment
 * preview and a swipeable pager of summary pages. getView builds or reuses a ViewHolder and reads
 * the report's related records in one database transaction. It then calls setupOwnerViews,
 * updateLikes and updateComments, fills the text and stat fields, and picks the ReportPagerAdapter
 * pages. A like or unlike request that succeeds calls notifyDataSetChanged, so visible rows are
 * bound again and the like text and button label are worked out afresh. The list given to the
 * constructor is passed to the base adapter and also kept in items, which getCorrespondingItem
 * searches.
 */
package de.melsanix.android.view.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.activity.LemonadeActivity;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.activity.ReportFormActivity;
import de.melsanix.android.data.database.model.Comment;
import de.melsanix.android.data.database.model.Like;
import de.melsanix.android.data.database.model.PerformanceData;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.ReportPictureContent;
import de.melsanix.android.data.database.model.Setting;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.database.model.Stat;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.BaseFragment;
import de.melsanix.android.fragment.dialog.CommentAlertDialog;
import de.melsanix.android.fragment.dialog.CommentDialogFragment;
import de.melsanix.android.fragment.dialog.ShareDialogFragment;
import de.melsanix.android.fragment.report.dialog.ReportLikeDialog;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.request.report.LikeRequest;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.util.StringUtility;
import de.melsanix.android.util.apiadapter.ApiAdapterFactory;
import de.melsanix.android.view.AutosizeLinePageIndicator;
import de.melsanix.android.view.CommentPreviewView;
import de.melsanix.android.view.DelayedAdapterViewPager;

import java.util.ArrayList;
import java.util.List;

public class ReportAdapter extends BaseArrayAdapter<Report> {
    private static final String TAG = ReportAdapter.class.getSimpleName();
    /**
     * Used for inflating rows, reading resources and dimensions, building requests and starting
     * activities.
     */
    private final LemonadeActivity context;
    /**
     * Host fragment that shows every dialog opened from a row, and that receives the report form
     * result through startActivityForResult.
     */
    private final BaseFragment fragment;
    /**
     * Handed to every ReportPagerAdapter created for a row's pager.
     */
    private FragmentManager mFragmentManager;
    /**
     * Only read for the user's own reports: when true, the author header stays visible on them
     * too.
     */
    private boolean alwaysShowUserInfo = false;
    private List<Report> items;
    /**
     * Fixed for the adapter's lifetime; when true, rows are disabled for selection and the title
     * and note are not limited in lines.
     */
    private boolean isDetail = true;

    public ReportAdapter(
            LemonadeActivity context,
            BaseFragment fragment,
            FragmentManager fragmentManager,
            List<Report> items,
            boolean isDetail,
            boolean alwaysShowUserInfo) {
        super(context, R.layout.list_report_item, items);
        this.items = items;
        this.context = context;
        this.fragment = fragment;
        mFragmentManager = fragmentManager;
        this.isDetail = isDetail;
        this.alwaysShowUserInfo = alwaysShowUserInfo;
    }

    @Override
    public boolean isEnabled(int position) {
        // Detail mode reports every row as disabled, so the list does not treat rows as clickable
        // items; otherwise the base adapter decides.
        return isDetail ? false : super.isEnabled(position);
    }

    @Override
    public Report getCorrespondingItem(Report item) {
        // Linear scan that returns the first item whose reportId or reportUid equals the given
        // item's, so a match on either identifier is enough. Example: items with reportId 3 and 5
        // and the given item's reportId 5 return the second item; returns null when nothing
        // matches or the list is empty.
        int i = 0;
        int count = items.size();
        Report reportCompare;
        while (i < count) {
            reportCompare = items.get(i);
            if (reportCompare.reportId == item.reportId || reportCompare.reportUid == item.reportUid) {
                return reportCompare;
            }
            ++i;
        }
        return null;
    }

    /**
     * Caches a row's child views so a recycled row skips the findViewById lookups; stored as the
     * row's tag.
     */
    private class ViewHolder {
        TextView loadingTextView;
        TextView dateTextView;
        TextView titleTextView;
        TextView trackerTypeTextView;
        TextView durationTextView;
        TextView distanceTextView;
        TextView averageTitleTextView;
        TextView averageValueTextView;
        TextView elevationTextView;
        AutosizeLinePageIndicator linePageIndicator;
        TextView noteTextView;
        LinearLayout likesLayout;
        TextView likesTextView;
        CommentPreviewView commentsPreview;
        NetworkImageView iconImageView;
        /**
         * Width and height both come from one diameter dimension, so the requested portrait is
         * square.
         */
        int iconWidth;
        int iconHeight;
        TextView nameTextView;
        Button commentButton;
        Button commentButton2;
        Button likeButton;
        Button writeReportButton;
        Button shareButton;
        DelayedAdapterViewPager dataViewPager;
        LinearLayout userLayout;
        LinearLayout commentLikeLayout;
        LinearLayout ownerLayout;
    }
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Start time for the debug log of how long binding took.
        long start = System.currentTimeMillis();
        View rowView = convertView;
        Log.d(TAG, "getView " + position + " " + convertView);

        final ViewHolder holder;
        // A row is inflated only when no recycled view is offered; a recycled row keeps the
        // previous report's state, so everything below the holder setup must be set again on each
        // call.
        if (rowView == null) {
        LayoutInflater inflater = context.getLayoutInflater();
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.list_report_item, (ViewGroup) null);
            holder.loadingTextView = (TextView) rowView.findViewById(R.id.report_item_loading);
            holder.dateTextView = (TextView) rowView.findViewById(R.id.report_item_date);
            holder.titleTextView = (TextView) rowView.findViewById(R.id.report_item_title);
            holder.trackerTypeTextView = (TextView) rowView.findViewById(R.id.report_item_tracker_type);
            holder.durationTextView = (TextView) rowView.findViewById(R.id.report_item_duration);
            holder.distanceTextView = (TextView) rowView.findViewById(R.id.report_item_distance);
            holder.averageTitleTextView = (TextView) rowView.findViewById(R.id.report_item_average_title);
            holder.averageValueTextView = (TextView) rowView.findViewById(R.id.report_item_average_value);
            holder.elevationTextView = (TextView) rowView.findViewById(R.id.report_item_elevation);
            holder.linePageIndicator = (AutosizeLinePageIndicator) rowView.findViewById(R.id.report_item_line_page_indicator);
            holder.noteTextView = (TextView) rowView.findViewById(R.id.report_item_note);
            holder.likesLayout = (LinearLayout) rowView.findViewById(R.id.report_item_likes_layout);
            holder.likesTextView = (TextView) rowView.findViewById(R.id.report_item_likes_textview);
            holder.commentsPreview = (CommentPreviewView) rowView.findViewById(R.id.report_item_comment_preview);
            holder.writeReportButton = (Button) rowView.findViewById(R.id.report_item_write_report);
            holder.shareButton = (Button) rowView.findViewById(R.id.report_item_share);
            holder.userLayout = (LinearLayout) rowView.findViewById(R.id.report_item_user_layout);
            holder.iconImageView = (NetworkImageView) rowView.findViewById(R.id.report_item_icon);
            // Converted to whole pixels and later sent in the portrait URL, so the server image
            // matches the icon size.
            holder.iconWidth = (int) context.getResources().getDimension(R.dimen.small_user_icon_diameter);
            holder.iconHeight = (int) context.getResources().getDimension(R.dimen.small_user_icon_diameter);
            holder.nameTextView = (TextView) rowView.findViewById(R.id.report_item_name);
            holder.commentLikeLayout = (LinearLayout) rowView.findViewById(R.id.report_item_comment_like_layout);
            holder.commentButton = (Button) rowView.findViewById(R.id.report_item_comment);
            holder.commentButton2 = (Button) rowView.findViewById(R.id.report_item_comment_2);
            holder.likeButton = (Button) rowView.findViewById(R.id.report_item_like);
            holder.ownerLayout = (LinearLayout) rowView.findViewById(R.id.report_item_owner_layout);
            holder.writeReportButton = (Button) rowView.findViewById(R.id.report_item_write_report);
            holder.shareButton = (Button) rowView.findViewById(R.id.report_item_share);

            holder.iconImageView.setDefaultImageResId(R.drawable.common_user_default);
            holder.dataViewPager = (DelayedAdapterViewPager) rowView.findViewById(R.id.report_item_data);
            // Must run after dataViewPager is assigned, since it sizes that view and skips the
            // sizing when it is null.
            setSquareViewPager(holder);
            // Each row's pager gets its own generated id, because fragment pager adapters place
            // their page fragments into the container with that id; rows sharing the layout's id
            // could not keep their pages apart.
            holder.dataViewPager.setId(ApiAdapterFactory.getApiAdapter().generateViewId());
            rowView.setTag(holder);
        } else {
          // Recycled row: the holder saved as the tag when the row was first inflated.
          holder = (ViewHolder) rowView.getTag();
        }
        final Report report = getItem(position);
        final Stat stat;
        final PerformanceData performanceData;
        final List<ReportPictureContent> photoContents;
        final List<Like> likes;
        final List<Comment> comments;
        final boolean isMetric;
        // The report's related records and the unit setting are read together inside one
        // transaction before any view is touched.
        ActiveAndroid.beginTransaction();
        stat = report.stat();
        performanceData = report.performanceData();
        report.trackerType();
        photoContents = report.photoContents();
        likes = report.likes();
        comments = report.comments();
        isMetric = Setting.getSetting().isMetric();
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
        // Owner controls are set up first; the like text, like button and comment preview follow
        // for every report, mine or not.
        setupOwnerViews(holder, report);
        updateLikes(holder, report, likes);
        updateComments(holder, report, comments);
        holder.dateTextView.setText(report.getPostedAt());
        holder.titleTextView.setText(report.title);
        holder.nameTextView.setText(report.user.name);
        // The portrait URL carries the picture id and the icon's pixel size; the default image set
        // at inflation shows until it loads.
        holder.iconImageView.setImageUrl(
                PictureRequest.buildUrl("portrait",
                holder.iconWidth,
                holder.iconHeight,
                report.user.portraitPictureId), imageLoader);
        // Limiting the length of the note and showing it on one line.
        int shortenedNoteLength = Math.min(report.note.length(), 400);
        // Example: a 1000-character note shows only its first 400 characters, while a 50-character
        // note is kept whole; newlines then become spaces so it reads as one line.
        String shortenedNote = report.note.substring(0, shortenedNoteLength);
        shortenedNote = shortenedNote.replace('\n', ' ');
        holder.noteTextView.setText(shortenedNote);

        if (stat != null) {
            // Distance and elevation follow the metric setting read inside the transaction.
            holder.durationTextView.setText(StringUtility.formatElapsedTime(stat.getTotalDuration()));
            holder.distanceTextView.setText(StringUtility.formatDistance(context, stat.getDistance(), isMetric, true));
            holder.elevationTextView.setText(StringUtility.formatElevation(context, stat.getElevationGain(), isMetric, true));
            // Pace or not.
            if (report != null && performanceData != null && performanceData.sportsType != null
                    && performanceData.sportsType.sportsTypeId == SportsType.SPORTS_TYPE_RUN) {
                holder.averageTitleTextView.setText(R.string.statistics_summary_average_pace);
                String[] avgPace = StringUtility.getSpeedParts(context, stat.getAvgSpeed(), isMetric, false);
                holder.averageValueTextView.setText(StringUtility.getStringFromArray(avgPace));
            } else {
                holder.averageTitleTextView.setText(R.string.statistics_summary_average_speed);
                String[] avgSpeed = StringUtility.getSpeedParts(context, stat.getAvgSpeed(), isMetric, true);
                holder.averageValueTextView.setText(StringUtility.getStringFromArray(avgSpeed));
            }
        }

        // Pages are added in a fixed order: photo, map, statistics, performance. Each needs data
        // to exist, and all but photos also need their display flag. Example: photos plus a route
        // with displayMap set, but no stats or laps, gives [PHOTO, MAP].
        List<ReportPagerAdapter.REPORT_PAGE> pages = new ArrayList<ReportPagerAdapter.REPORT_PAGE>();
        if (report != null && (!photoContents.isEmpty())) {
            pages.add(ReportPagerAdapter.REPORT_PAGE.PHOTO);
        }
        if (performanceData != null && performanceData.hasRoute() && performanceData.displayMap) {
            pages.add(ReportPagerAdapter.REPORT_PAGE.MAP);
        }
        if (stat != null && stat.hasData() && performanceData != null
                && performanceData.displayStats) {
            pages.add(ReportPagerAdapter.REPORT_PAGE.STATISTICS);
        }
        if (performanceData != null && (performanceData.hasLaps() || performanceData.hasSplits())
                && performanceData.displayGraph) {
            pages.add(ReportPagerAdapter.REPORT_PAGE.PERFORMANCE);
        }

        // With no pages the pager is hidden and its adapter is left as it was.
        if(pages.isEmpty()) {
            holder.dataViewPager.setVisibility(View.GONE);
        } else {
            holder.dataViewPager.setVisibility(View.VISIBLE);
            // The indicator is bound in this callback, once the pager reports its adapter set, and
            // starts on page 0.
            holder.dataViewPager.setDelayedAdaterInterface(new DelayedAdapterViewPager.DelayedAdapterInterface() {
                @Override
                public void onAdapterSet() {
                    // Setup the page indicator.
                    holder.linePageIndicator.setViewPager(holder.dataViewPager);
                    // Setting start position to zero.
                    holder.linePageIndicator.setCurrentItem(0);
                }
            });
            // Re-use an existing adapter with the new report id and pages.
            ReportPagerAdapter adapter = (ReportPagerAdapter)holder.dataViewPager.getAdapter();
            // A recycled row's adapter is detached, pointed at the new report id and page list,
            // and stored again rather than replaced by a new one.
            if(adapter != null) {
                holder.dataViewPager.clearAdapter();
                adapter.setReportId(report.reportId);
                adapter.setPages(pages);
                holder.dataViewPager.storeAdapter(adapter);
            } else {
                holder.dataViewPager.storeAdapter(
                    new ReportPagerAdapter(
                        mFragmentManager,
                        report.reportId,
                        pages));
            }
        }

        // The indicator only shows for two or more pages; with one page or none there is nothing
        // to swipe between.
        if (pages.size() > 1) {
            holder.linePageIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.linePageIndicator.setVisibility(View.GONE);
        }

        // Detail mode lifts the line limits on note and title; list mode keeps the layout's own
        // limits.
        if (isDetail) {
            holder.noteTextView.setMaxLines(Integer.MAX_VALUE);
            holder.noteTextView.setEllipsize(null);
            holder.noteTextView.setSingleLine(false);
            holder.titleTextView.setMaxLines(Integer.MAX_VALUE);
            holder.titleTextView.setEllipsize(null);
            holder.titleTextView.setSingleLine(false);
        }

        // Tapping the portrait opens the author's profile activity, passing the author's id as
        // user_id.
        holder.iconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MeActivity.class);
                intent.putExtra("user_id", report.user.userId);
                context.startActivity(intent);
            }
        });

        holder.trackerTypeTextView.setText(report.getTrackerTypeText());

        Log.d(TAG, "getView took : " + (System.currentTimeMillis() - start) + " milliseconds.");
        return rowView;
    }

    /**
     * The pager is sized to the full screen width, and its height is the width minus both standard
     * horizontal margins. Example: 1080 px wide with 48 px margins gives 1080 x 984, slightly
     * shorter than it is wide.
     */
    public void setSquareViewPager(ViewHolder holder) {
        int standardHorizontalMargin = (int) context.getResources().getDimension(R.dimen.activity_horizontal_margin);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.widthPixels - (standardHorizontalMargin * 2);
        if (holder.dataViewPager != null) {
            holder.dataViewPager.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        }
    }
    /**
     * The like button checks at click time whether the current user already likes the report: if
     * so it queues a DELETE request, otherwise a POST. The label is set from the same lookup at
     * bind time. Like text: no likes gives like_none, one gives like_single with the liker's name,
     * and more gives like_multiple with the first name and the rest counted; 4 likes gives the
     * first name and 3.
     */
    public void updateLikes(final ViewHolder holder, final Report report, final List<Like> likes) {
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LikeRequest likeRequest;
                if (Like.getLike(report, User.getMe()) != null) {
                    likeRequest = getUnLikeRequest(report);
                } else {
                    likeRequest = getLikeRequest(report);
                }
                queue.add(likeRequest);
            }
        });
        Resources resources = context.getResources();
        String likeString;
        if (likes.size() > 1) {
            likeString = String.format(resources.getString(R.string.like_multiple), likes.get(0).user.name,
                    (likes.size() - 1));
        } else if (likes.size() > 0) {
            likeString = String.format(resources.getString(R.string.like_single), likes.get(0).user.name);
        } else {
            likeString = resources.getString(R.string.like_none);
        }
        holder.likesTextView.setText(likeString);
        holder.likesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The likes dialog only opens when there are likes, but the analytics event with
                // the like count is sent on every tap, including a count of 0.
                if (likes.size() > 0) {
                    fragment.showDialogFragment(ReportLikeDialog.newInstance(report.reportId), "likeDialog",
                            true);
                }
                GAnalyticsUtility.trackEvent(context, R.array.E210801, Long.valueOf(likes.size()));
            }
        });

        if (Like.getLike(report, User.getMe()) != null) {
            holder.likeButton.setText(R.string.report_unlike);
        } else {
            holder.likeButton.setText(R.string.report_like);
        }
    }

    /**
     * Both comment buttons share one listener that opens the comment dialog for this report. The
     * preview shows 5 comments on each bind, and each "more" tap adds 10 (5, 15, 25). Deleting a
     * comment opens an alert dialog for that comment's id.
     */
    public void updateComments(final ViewHolder holder, final Report report, final List<Comment> comments) {
        View.OnClickListener commentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v4.app.DialogFragment commentDialog = CommentDialogFragment
                        .newInstance(report.reportId);
                fragment.showDialogFragment(commentDialog, "reportCommentDialog",
                        true);
            }
        };
        holder.commentButton.setOnClickListener(commentClickListener);
        holder.commentButton2.setOnClickListener(commentClickListener);

        holder.commentsPreview.setImageLoader(imageLoader);
        holder.commentsPreview.setComments(comments, true);
        holder.commentsPreview.setCommentsListener(new CommentPreviewView.CommentClickListener() {
            @Override
            public void onMore() {
                holder.commentsPreview.setCommentsPreviewSize(holder.commentsPreview.getCommentsPreviewSize() + 10);
                holder.commentsPreview.invalidate();
            }

            @Override
            public void onCommentClicked(Comment comment) {
                Log.d(TAG, String.format("Comment %s clicked.", comment.commentId));
            }

            @Override
            public void onCommentDelete(final Comment comment) {
                android.support.v4.app.DialogFragment commentDialog = CommentAlertDialog
                        .newInstance(comment.commentId);
                fragment.showDialogFragment(commentDialog, "commentDialog",
                        true);
            }
        });
        // Set after the listener so each bind, including after notifyDataSetChanged, starts again
        // from 5 comments, whatever a recycled row had expanded to.
        holder.commentsPreview.setCommentsPreviewSize(5);
        holder.commentsPreview.invalidate();
    }

    /**
     * POST request that adds the current user's like to the report. On success the returned list
     * is ignored and all rows are bound again, so the label and like text are re-read from the
     * database. A failure is only logged, so the row stays as it was.
     */
    public LikeRequest getLikeRequest(final Report report) {
        return new LikeRequest(context, Request.Method.POST, ConstUtility.LIKE_TYPE.REPORT, report.reportId,
                new Response.Listener<List<Like>>() {
                    @Override
                    public void onResponse(List<Like> response) {
                        Log.d(TAG, "Like done");
                        notifyDataSetChanged();
                        GAnalyticsUtility.trackEvent(getContext(), R.array.E210901);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Like failed : " + error);
                    }
                });
    }

    /**
     * DELETE counterpart of getLikeRequest with the same refresh on success and only logging on
     * failure; it also tracks its own analytics event.
     */
    public LikeRequest getUnLikeRequest(final Report report) {
        return new LikeRequest(context, Request.Method.DELETE, ConstUtility.LIKE_TYPE.REPORT, report.reportId,
                new Response.Listener<List<Like>>() {
                    @Override
                    public void onResponse(List<Like> response) {
                        Log.d(TAG, "Unlike done");
                        notifyDataSetChanged();
                        GAnalyticsUtility.trackEvent(getContext(), R.array.E210902);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Unlike failed : " + error);
                    }
                });
    }

    /**
     * For the user's own reports it hides the comment and like bar and shows the owner controls,
     * and it shows the loading text while requests are pending. It also shows the author header
     * only when alwaysShowUserInfo is set. For other users' reports it shows the header and the
     * comment and like bar and hides the owner controls and loading text.
     */
    public void setupOwnerViews(final ViewHolder holder, final Report report) {
        if (report.user.isMyself()) {
            if (alwaysShowUserInfo) {
            holder.userLayout.setVisibility(View.VISIBLE);
            } else {
                holder.userLayout.setVisibility(View.GONE);
            }
            holder.commentLikeLayout.setVisibility(View.GONE);
            holder.ownerLayout.setVisibility(View.VISIBLE);
            if (report.hasPendingRequests) {
                holder.loadingTextView.setVisibility(View.VISIBLE);
            } else {
                holder.loadingTextView.setVisibility(View.GONE);
            }
            // Once reported, the second comment button appears and the form button reads as edit
            // instead of write.
            if (report.isReported) {
                holder.commentButton2.setVisibility(View.VISIBLE);
                holder.writeReportButton.setText(R.string.report_edit);
            } else {
                holder.commentButton2.setVisibility(View.GONE);
                holder.writeReportButton.setText(R.string.report_write);
            }
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.showDialogFragment(ShareDialogFragment.newInstance(report.reportId),
                            "reportShare", true);
                }
            });
            // Started through the host fragment with the report form request code, so the form's
            // result returns to that fragment. A different analytics event is sent for editing and
            // for writing.
            holder.writeReportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("report_id", report.reportId);
                    intent.setClass(context, ReportFormActivity.class);
                    fragment.startActivityForResult(intent, ConstUtility.REQUEST_CODE_REPORT_FORM);
                    if (report.isReported) {
                        GAnalyticsUtility.trackEvent(context, R.array.E210401);
                    } else {
                        GAnalyticsUtility.trackEvent(context, R.array.E210301);
                    }
                }
            });
        } else {
            holder.userLayout.setVisibility(View.VISIBLE);
            holder.commentLikeLayout.setVisibility(View.VISIBLE);
            holder.ownerLayout.setVisibility(View.GONE);
            holder.loadingTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Adds only a debug log to the base adapter's refresh.
        super.notifyDataSetChanged();
        Log.d(TAG, "notifyDataSetChanged for : " + TAG);
    }
}
