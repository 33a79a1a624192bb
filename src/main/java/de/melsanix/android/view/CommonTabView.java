/*
 * Builds a tab indicator that holds either a single image or a single text label, chosen by which
 * constructor is called.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.melsanix.android.R;

public class CommonTabView extends FrameLayout {
    private static final String TAG = CommonTabView.class.getSimpleName();

    public CommonTabView(Context context, int resId) {
        super(context);

        // Inflated without a parent, so layout attributes on the layout's root are ignored and
        // addView applies FrameLayout's default parameters.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_common_tab_image, null);
        ImageView iv = (ImageView) rootView.findViewById(R.id.common_tab_imageview);
        iv.setImageResource(resId);
        addView(rootView);
    }

    public CommonTabView(Context context, String text) {
        super(context);

        View rootView = LayoutInflater.from(context).inflate(R.layout.view_common_tab_text, null);
        TextView tv = (TextView) rootView.findViewById(R.id.common_tab_textview);
        tv.setText(text);
        addView(rootView);
    }
}
