/*
 * Horizontal bar whose width is a fraction of this view's measured width. init inflates a layout
 * with a container and a bar, then applies alignment and color from the GraphBar styleable.
 * setLength stores the fraction and resizes at once, and onMeasure resizes again from the stored
 * value. A fraction set before the first measure pass, when the measured width is still 0,
 * therefore still takes effect once the view is measured.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import de.melsanix.android.R;

public class GraphBarView extends FrameLayout {
    private static final String TAG = GraphBarView.class.getSimpleName();

    /**
     * 棒グラフの割合
     */
    private double per;

    public GraphBarView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public GraphBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public GraphBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.view_graph_bar, this);

        // defStyle is passed as the default style attribute, with 0 as the default style resource.
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.GraphBar, defStyle, 0);

        // get bar align
        boolean alignRight = a.getBoolean(0, false);
        // GraphBar index 0 is alignment, defaulting to left; index 1 below is color, defaulting to
        // white.
        setBarAlignRight(alignRight);
        Log.d(TAG, "alignRight = " + alignRight + " " + toString());

        // get color
        int color = a.getColor(1, Color.WHITE);
        setBarColor(color);

        a.recycle();
    }

    /**
     * グラフの大きさを変更
     *
     * @param per 割合
     */
    public void setLength(double per) {
        Log.d(TAG, "setLength: per = " + per);
        // Kept so that onMeasure can recompute the width whenever the container size changes.
        this.per = per;
        adjustBarLength(per);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Log.d(TAG, "onMeasure [" + toString() + "]");
        // Runs after super.onMeasure so that getMeasuredWidth returns this pass's width.
        adjustBarLength(per);
    }

    private void adjustBarLength(double per) {
        View bar = findViewById(R.id.bar_graph_view_bar);
        int containerWidth = getMeasuredWidth();
        ViewGroup.LayoutParams barParams = bar.getLayoutParams();
        // The cast truncates: a 300 px container with per 0.5 gives 150, and with per 0.333 gives
        // 99. Values above 1 make the bar wider than the container.
        int newWidth = (int) ((double) containerWidth * per);
        Log.d(TAG, "containerWidth = " + containerWidth);
        Log.d(TAG, "newWidth = " + newWidth);
        barParams.width = newWidth;
        // Setting the params again is what makes the new width take effect on the next layout.
        bar.setLayoutParams(barParams);
    }

    public void setBarAlignRight(boolean alignRight) {
        RelativeLayout container = (RelativeLayout) this
                .findViewById(R.id.bar_graph_view_container);
        if (alignRight) {
            // The container's gravity moves the bar to its right or left edge.
            container.setGravity(Gravity.RIGHT);
        } else {
            container.setGravity(Gravity.LEFT);
        }
    }

    public void setBarColor(int color) {
        // The bar must be a ViewGroup in the layout, or this cast fails.
        ViewGroup bar = (ViewGroup) this.findViewById(R.id.bar_graph_view_bar);
        bar.setBackgroundColor(color);
    }

}
