/*
 * Shows notifications as rows with a picture, a message, the elapsed time and an unread marker.
 * Pending follow requests also get two buttons that accept or decline the request on the server.
 * getView recycles rows through a ViewHolder kept in the row's tag and hands the buttons to
 * setupButtons, which either hides them or wires them to the shared acceptListener and
 * declineListener. Those listeners build an ApproveRequest or DeclineRequest for the
 * notification's request id and add it to queue. A success changes nothing here, while a failure
 * is reported through NetworkErrorWrapper in the activity's error view.
 */
package de.melsanix.android.view.adapter;

import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.activity.LemonadeActivity;
import de.melsanix.android.data.database.model.Notification;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.NetworkErrorWrapper;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.request.me.ApproveRequest;
import de.melsanix.android.request.me.DeclineRequest;

import java.util.List;

public class NotificationAdapter extends BaseArrayAdapter<Notification>
{
    private static final String TAG = ReportAdapter.class.getSimpleName();

    private final List<Notification> items;
    private final LemonadeActivity context;
    private FragmentManager mFragmentManager;

    public NotificationAdapter(final LemonadeActivity context,
                               final FragmentManager fragmentManager,
                               final List<Notification> items)
    {
        super(context, R.layout.list_notification_item, items);
        this.context = context;
        this.items = items;
        this.mFragmentManager = fragmentManager;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent)
    {
        View rowView = convertView;

        // A row is inflated and its views looked up only when no recycled view is given; otherwise
        // its ViewHolder is read back from the tag.
        if (rowView == null)
        {
            final LayoutInflater inflater = context.getLayoutInflater();
            ViewHolder viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.list_notification_item, null);
            viewHolder.iconImageView = (NetworkImageView) rowView.findViewById(R.id.notificaiton_item_icon_imageview);
            viewHolder.messageTextView = (TextView) rowView.findViewById(R.id.notification_item_message_textview);
            viewHolder.button1 = (Button) rowView.findViewById(R.id.notification_item_button1);
            viewHolder.button2 = (Button) rowView.findViewById(R.id.notification_item_button2);
            viewHolder.timeTextview = (TextView) rowView.findViewById(R.id.notification_item_time_textview);
            viewHolder.newTextview = (TextView) rowView.findViewById(R.id.notification_item_new_textview);
            viewHolder.iconImageView.setDefaultImageResId(R.drawable.common_user_default);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        final Notification item = items.get(position);

        // The picture name and id both come from the notification itself, so different
        // notifications can point at different kinds of pictures.
        holder.iconImageView.setImageUrl(PictureRequest.buildUrl(
                item.pictureName, holder.iconWidth, holder.iconHeight, item.pictureId), imageLoader);
        holder.messageTextView.setText(item.message);
        holder.timeTextview.setText(item.getTimePassed());
        // Visibility is set in both branches because a recycled row may still show the marker left
        // by an earlier unread item.
        if (!item.isRead)
        {
            holder.newTextview.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.newTextview.setVisibility(View.GONE);
        }
        setupButtons(holder, item);

        return rowView;
    }

    /**
     * A per-row action that receives the notification only at click time, so a single listener
     * instance can serve every row.
     */
    private interface NotificationButtonClickListener { void onClick(Notification item); }

    public void setupButtons(final ViewHolder holder, final Notification item)
    {
        NotificationButtonClickListener button1Listener, button2Listener;

        // The buttons appear only for an unread notification of type request_follow whose
        // requestId is not -1. A read follow request, or one whose requestId is -1, gets both
        // buttons hidden and no action.
        if (!item.notificationType.equals("request_follow") || item.requestId == -1 || item.isRead)
        {
            button1Listener = button2Listener = null;
            holder.button1.setVisibility(View.GONE);
            holder.button2.setVisibility(View.GONE);
        }
        else
        {
            holder.button1.setVisibility(View.VISIBLE);
            holder.button2.setVisibility(View.VISIBLE);
            holder.button1.setText(R.string.action_accept);
            holder.button2.setText(R.string.action_decline);
            // button1 always accepts and button2 always declines when the buttons are shown.
            button1Listener = acceptListener;
            button2Listener = declineListener;
        }

        // Click handlers are replaced on every bind, even when the buttons are hidden, so a
        // recycled row never runs the action of the item it showed before. When the listeners are
        // null, a click does nothing.
        holder.button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (button1Listener != null)
                {
                    button1Listener.onClick(item);
                }
            }
        });
        holder.button2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (button2Listener != null)
                {
                    button2Listener.onClick(item);
                }
            }
        });
    }

    private NotificationButtonClickListener acceptListener = new NotificationButtonClickListener()
    {
        @Override
        public void onClick(Notification item)
        {
            // The request id is sent as its decimal string, so an id of 42 becomes "42".
            ApproveRequest approveRequest = new ApproveRequest(context,
                    String.valueOf(item.requestId),
                    new Response.Listener<User>()
                    {

                        // The response is not used, and the notification item is left unchanged by
                        // a successful approval.
                        @Override
                        public void onResponse(User response)
                        {

                        }
                    },
                    new Response.ErrorListener()
                    {

                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            // Failures are shown with the short toast duration, aimed at the error
                            // view id supplied by the activity.
                            new NetworkErrorWrapper(context).showError(error, context.getErrorViewId(), Toast.LENGTH_SHORT);
                        }
                    }
            );
            // Adding the request to queue makes it run asynchronously, so onClick returns before
            // the server answers.
            queue.add(approveRequest);
        }
    };

    private NotificationButtonClickListener declineListener = new NotificationButtonClickListener()
    {
        @Override
        public void onClick(Notification item)
        {
            // Works like acceptListener, but sends a DeclineRequest for the same request id.
            DeclineRequest declineRequest = new DeclineRequest(context,
                    String.valueOf(item.requestId),
                    new Response.Listener<User>()
                    {
                        @Override
                        public void onResponse(User response)
                        {
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            // Decline failures are reported exactly like accept failures.
                            new NetworkErrorWrapper(context).showError(error, context.getErrorViewId(), Toast.LENGTH_SHORT);
                        }
                    }
            );
            queue.add(declineRequest);
        }
    };

    /**
     * Caches the row's child views so that a recycled row can be refilled without repeated
     * findViewById calls.
     */
    private class ViewHolder
    {
        NetworkImageView iconImageView;
        TextView messageTextView;

        Button button1;
        Button button2;

        TextView timeTextview;
        TextView newTextview;

        /**
         * The icon size is read from one dimension resource for both sides and truncated to whole
         * pixels when each holder is created.
         */
        int iconWidth =
                (int) context.getResources().getDimension(R.dimen.small_user_icon_diameter);
        int iconHeight =
                (int) context.getResources().getDimension(R.dimen.small_user_icon_diameter);
    }
}
