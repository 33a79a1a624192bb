/*
 * Fills rows of an event list with each event's name, place, logo, challenge badge, date range and
 * a shortened description. Rows are recycled through a ViewHolder kept in the row's tag. Tapping a
 * row opens EventDetailActivity with the event's id and sends an analytics event chosen by the
 * event's type. Each bind also logs how many milliseconds it took.
 */
package de.melsanix.android.view.adapter.event;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.activity.EventDetailActivity;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.SportsEventLogoPicture;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.DensityIndependentPixelUtility;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.view.ChallengeBadgeView;
import de.melsanix.android.view.adapter.BaseArrayAdapter;

import java.util.List;

public class EventsListAdapter extends BaseArrayAdapter<SportsEvent> {

    private static final String TAG = EventsListAdapter.class.getSimpleName();

    private Context context;
    private LayoutInflater layoutInflater;

    public EventsListAdapter(final Context context, final int resource, final List<SportsEvent> events) {
        super(context, resource, events);
        this.context = context;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup container) {

        final long startTime = System.currentTimeMillis();

        if (view == null) {
            view = layoutInflater.inflate(
                    R.layout.list_event_item,
                    null);
            ViewHolder viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        }

        // Valid for both new and recycled rows, since a holder is attached whenever a row is
        // inflated.
        ViewHolder holder = (ViewHolder) view.getTag();

        final SportsEvent event = getItem(position);
        holder.nameTextView.setText(event.name);
        holder.placeTextView.setText(event.place);

        final SportsEventLogoPicture logoPicture = event.getLogoPicture();
        // The logo is requested at its fixed dp size converted to pixels for this screen.
        if (logoPicture != null) {
            holder.logoView.setDefaultImageResId(R.drawable.event_logo_default);
            int w = (int) DensityIndependentPixelUtility.convertToPixel(context, ConstUtility.PICTURE_EVENT_LIST_LOGO_WIDTH);
            int h = (int) DensityIndependentPixelUtility.convertToPixel(context, ConstUtility.PICTURE_EVENT_LIST_LOGO_HEIGHT);
            holder.logoView.setImageUrl(
                    PictureRequest.buildUrl("eventlogo", w, h,
                            logoPicture.pictureId), imageLoader);
        } else {
            // A null URL makes the view drop any earlier row's logo and show the default instead.
            holder.logoView.setDefaultImageResId(R.drawable.event_logo_default);
            holder.logoView.setImageUrl(null, imageLoader);
        }

        // The badge is reset on every bind so a recycled row never keeps a badge that belongs to a
        // challenge.
        if (event.matchesEventType(SportsEvent.EventType.CHALLENGE)) {
            holder.challengeBadgeView.setVisibility(View.VISIBLE);
            holder.challengeBadgeView.setAchieved(event.isAchieved);
        } else {
            holder.challengeBadgeView.setVisibility(View.GONE);
        }

        holder.dateTextView.setText(DateUtility.getFullDateDuration(event.getStartDate(), event.getEndDate()));
        // Keeps at most the first 400 characters, so 1000 characters give 400 and 50 give all 50;
        // newlines become spaces so the preview stays on a flowing line. The description must not
        // be null.
        int shortenedDescriptionLength = Math.min(event.description.length(), 400);
        String shortenedDescription = event.description.substring(0, shortenedDescriptionLength).replace('\n', ' ');
        holder.descriptionTextView.setText(shortenedDescription);

        // The listener is replaced on each bind so it captures this position's event rather than
        // the one the recycled row last showed.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, EventDetailActivity.class);
                intent.putExtra("event_id",
                        event.sportsEventId);
                Log.d(TAG, "event_id = " + event.sportsEventId);
                context.startActivity(intent);

                // Only official and challenge events are tracked, each under its own analytics id;
                // other types send nothing.
                if (event.matchesEventType(SportsEvent.EventType.OFFICIAL)) {
                    GAnalyticsUtility.trackEvent(context, R.array.E100201);
                } else if (event.matchesEventType(SportsEvent.EventType.CHALLENGE)) {
                    GAnalyticsUtility.trackEvent(context, R.array.E100202);
                }
            }
        });

        Log.d(TAG, "getView took : " + (System.currentTimeMillis() - startTime) + " milliseconds.");

        return view;
    }

    private class ViewHolder {
        TextView dateTextView;   // イベント期間
        TextView nameTextView;   // イベント名
        TextView descriptionTextView;   //イベント説明
        TextView placeTextView;
        NetworkImageView logoView;       // イベントのロゴ画像

        ChallengeBadgeView challengeBadgeView;    // チャレンジの達成バッジ

        /**
         * Looks the child views up once per inflated row so that later binds skip findViewById.
         */
        public ViewHolder(View view) {
            dateTextView = (TextView) view.findViewById(R.id.event_date_text);
            nameTextView = (TextView) view.findViewById(R.id.event_name_text);
            logoView = (NetworkImageView) view.findViewById(R.id.event_logo_image);
            descriptionTextView = (TextView) view.findViewById(R.id.event_description_text);
            placeTextView = (TextView) view.findViewById(R.id.event_place_text);
            challengeBadgeView = (ChallengeBadgeView) view.findViewById(R.id.challenge_badge);
        }
    }
}
