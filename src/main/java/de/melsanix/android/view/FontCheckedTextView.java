/*
 * Checked text view that applies a font from the FontView styleable, both from layout attributes
 * and from text appearance styles. Constructors turn on subpixel text; those given attributes then
 * read the first FontView attribute and pass its resource id to ViewUtility.setFont. Each measure
 * pass first replaces text for which StringUtility.containsJapanese(text, 50) holds with
 * StringUtility.resizeJapaneseText(text, 200), with no check for active editing.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import de.melsanix.android.R;
import de.melsanix.android.util.StringUtility;
import de.melsanix.android.util.ViewUtility;

public class FontCheckedTextView extends CheckedTextView {
    private static final String TAG = FontCheckedTextView.class.getSimpleName();

    public FontCheckedTextView(Context context) {
        super(context);
        init();
    }

    public FontCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initAttrs(context, attrs);
    }

    public FontCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        initAttrs(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (StringUtility.containsJapanese(getText(), 50)) {
            setText(StringUtility.resizeJapaneseText(getText(), 200));
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init() {
        getPaint().setSubpixelText(true);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs,
                R.styleable.FontView);

        // getIndexCount covers only attributes present in the XML, so with no font attribute the
        // typeface is left as it is.
        int N = attributes.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = attributes.getIndex(i);
            switch (attr) {
                case 0:
                    ViewUtility.setFont(this,
                            attributes.getResourceId(attr, -1));
                    break;
            }
        }

        attributes.recycle();
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        // The base appearance is applied first, so the font set below replaces any typeface that
        // the style itself applied.
        super.setTextAppearance(context, resid);
        TypedArray a = context.obtainStyledAttributes(resid,
                R.styleable.FontView);

        // hasValue keeps the current font when the style does not name one, instead of passing -1
        // to ViewUtility.setFont.
        if (a.hasValue(0)) {
            int font = a.getResourceId(
                    0, -1);

            ViewUtility.setFont(this, font);
        }
        a.recycle();
    }
}
