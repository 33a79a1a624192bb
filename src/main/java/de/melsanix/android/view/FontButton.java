/*
 * Sets subpixel text in every constructor. When built from XML it then applies the font resource
 * from the FontView styleable, after the paint is set up. On every measure, text that
 * StringUtility.containsJapanese accepts is swapped for resizeJapaneseText's result before the
 * parent measures.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import de.melsanix.android.R;
import de.melsanix.android.util.StringUtility;
import de.melsanix.android.util.ViewUtility;

/**
 * Button with subpixel text and the font from the FontView attribute.
 */
public class FontButton extends Button {
    public FontButton(Context context) {
        super(context);
        init();
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initAttrs(context, attrs);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        initAttrs(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // setText must happen before super.onMeasure so that the replaced text is what gets
        // measured.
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

        // Only attributes actually given in XML appear in this index loop, so an unset font leaves
        // the default typeface.
        int N = attributes.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attr = attributes.getIndex(i);
            switch (attr) {
                // Index 0 of the FontView styleable is the font resource.
                case 0:
                    ViewUtility.setFont(this,
                            attributes.getResourceId(attr, -1));
                    break;
            }
        }

        // Returns the TypedArray to the framework; it must not be read after this.
        attributes.recycle();
    }
}
