/*
 * Spinner that also reports a setSelection call to the position already selected, which the base
 * listener does not treat as a change. A separate listener, set with
 * setOnItemSelectedEvenIfUnchangedListener, receives only those unchanged selections.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SameSelectionListenableSpinner extends Spinner {
    /**
     * Kept apart from the base class's listener, so setting one does not replace the other.
     */
    private AdapterView.OnItemSelectedListener listener;

    public SameSelectionListenableSpinner(Context context) {
        super(context);
    }

    public SameSelectionListenableSpinner(Context context, int mode) {
        super(context, mode);
    }

    public SameSelectionListenableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SameSelectionListenableSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SameSelectionListenableSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    @Override
    public void setSelection(int position) {
        // Compared before super.setSelection, which would update the selected position and make
        // this test always true.
        boolean sameSelected = position == getSelectedItemPosition();

        super.setSelection(position);

        if (sameSelected) {
            if (listener != null) {
                // Called with a null parent and view and id 0, so the listener must rely on
                // position alone. Changed selections never reach this listener.
                listener.onItemSelected(null, null, position, 0);
            }
        }

    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
        this.listener = listener;
    }

}
