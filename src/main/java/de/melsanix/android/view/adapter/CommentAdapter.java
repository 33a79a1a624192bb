/*
 * Shows Comment items in rows built from view_comment_item, with the author's portrait, name,
 * local creation time and comment text. Each row view is inflated once and its child views are
 * kept in a ViewHolder, so a recycled row only has its data replaced. Portraits load through the
 * ImageLoader inherited from BaseArrayAdapter.
 */
package de.melsanix.android.view.adapter;

import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.R;
import de.melsanix.android.activity.LemonadeActivity;
import de.melsanix.android.data.database.model.Comment;
import de.melsanix.android.request.PictureRequest;
import de.melsanix.android.util.DateUtility;

import java.util.List;

public class CommentAdapter extends BaseArrayAdapter<Comment> {

    private static final String TAG = CommentAdapter.class.getSimpleName();

    private class ViewHolder {
        NetworkImageView iconImageView;
        TextView nameTextView;
        TextView timeTextView;
        TextView commentTextView;

        /**
         * Computed once for each inflated row from the outer adapter's context. getDimension
         * returns pixels as a float, which the cast truncates; both sides use the same dimension,
         * so the icon is square.
         */
        int iconWidth = (int) context.getResources().getDimension(R.dimen.small_user_icon_diameter);
        int iconHeight = (int) context.getResources().getDimension(R.dimen.small_user_icon_diameter);
    }

    private final LemonadeActivity context;
    private final List<Comment> items;
    private FragmentManager mFragmentManager;

    public CommentAdapter(LemonadeActivity context, FragmentManager fragmentManager, List<Comment> items) {
        super(context, R.layout.view_comment_item, items);
        this.context = context;
        this.items = items;
        mFragmentManager = fragmentManager;
    }

    @Override
    public int getCount() {
        // Counts the list passed to the constructor, the same list handed to the superclass.
        return items.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View rowView = convertView;

        Log.d(TAG, "getView " + position + " " + convertView);

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            viewHolder = new ViewHolder();

            rowView = inflater.inflate(R.layout.view_comment_item, null);
            viewHolder.iconImageView = (NetworkImageView) rowView.findViewById(R.id.comment_item_icon);
            viewHolder.nameTextView = (TextView) rowView.findViewById(R.id.comment_item_name);
            viewHolder.timeTextView = (TextView) rowView.findViewById(R.id.comment_item_time);
            viewHolder.commentTextView = (TextView) rowView.findViewById(R.id.comment_item_comment);

            viewHolder.iconImageView.setDefaultImageResId(R.drawable.common_user_default);

            rowView.setTag(viewHolder);
        // ViewHolder pattern, no repeat call findViewById
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // fill data
        Comment item = items.get(position);

        // The URL encodes the icon's pixel size and the user's portrait id. Setting a new URL on a
        // recycled row makes NetworkImageView load that image and show the default drawable until
        // it arrives.
        viewHolder.iconImageView.setImageUrl(PictureRequest.buildUrl("portrait",
                viewHolder.iconWidth, viewHolder.iconHeight, item.user.portraitPictureId), imageLoader);

        viewHolder.nameTextView.setText(item.user.name);
        // The creation time is formatted by DateUtility for display; the raw value is not shown.
        viewHolder.timeTextView.setText(DateUtility.getLocalString(item.createdAt));
        viewHolder.commentTextView.setText(item.comment);

        return rowView;
    }
}
