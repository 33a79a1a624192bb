package de.melsanix.android.data.database.model;

import com.activeandroid.Model;

/**
 * Common base for the ActiveAndroid models in this package; subclasses may override
 * clearCachedValues.
 */
public abstract class BaseModel extends Model {
    private static final String TAG = BaseModel.class.getSimpleName();

    public void clearCachedValues() {
        // Hook for subclasses that cache values; does nothing by default.
    }
}
