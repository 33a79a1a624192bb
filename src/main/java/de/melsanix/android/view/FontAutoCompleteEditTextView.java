/*
 * Auto-complete text field that applies a font chosen in XML and rewrites its text during
 * measurement. Construction turns on subpixel text, and the two constructors that receive
 * attributes also read the FontView styleable and pass a font resource to ViewUtility.setFont.
 * Before each measure pass, text for which StringUtility.containsJapanese(text, 50) holds is
 * replaced by StringUtility.resizeJapaneseText(text, 200), except while the field is the input
 * method target.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import de.melsanix.android.R;
import de.melsanix.android.util.StringUtility;
import de.melsanix.android.util.ViewUtility;

public class FontAutoCompleteEditTextView extends AutoCompleteTextView {
    private static final String TAG = FontAutoCompleteEditTextView.class.getSimpleName();

    public FontAutoCompleteEditTextView(Context context) {
        super(context);
        init();
    }

    public FontAutoCompleteEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initAttrs(context, attrs);
    }

    public FontAutoCompleteEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        initAttrs(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Skipping the rewrite while the keyboard targets this field keeps text from being
        // replaced while it is being typed.
        if (!isInputMethodTarget() &&
                StringUtility.containsJapanese(getText(), 50)) {
            setText(StringUtility.resizeJapaneseText(getText(), 200));
            // setText moves the cursor, so it is put back at the end of the rewritten text.
            setSelection(getText().length());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void init() {
        getPaint().setSubpixelText(true);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs,
                R.styleable.FontView);

        // Only attributes actually set are visited; case 0 is the first FontView attribute, and
        // getResourceId falls back to -1 when it holds no resource.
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

        // Returns the TypedArray to the framework; it must not be read afterwards.
        attributes.recycle();
    }
}
