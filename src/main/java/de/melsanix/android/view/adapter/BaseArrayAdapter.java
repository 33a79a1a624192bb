/*
 * Array adapter base class that, once per adapter, fetches the application's shared Volley
 * ImageLoader and RequestQueue, so subclasses can load network images for their rows without
 * looking them up for each row.
 */
package de.melsanix.android.view.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

import de.melsanix.android.LemonadeApplication;

import java.util.List;

public class BaseArrayAdapter<T> extends ArrayAdapter<T>{
    protected ImageLoader imageLoader;
    protected RequestQueue queue;

    public BaseArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        // The application context must be a LemonadeApplication; any other type throws
        // ClassCastException here.
        imageLoader = ((LemonadeApplication)context.getApplicationContext()).getImageLoader();
        queue = ((LemonadeApplication)context.getApplicationContext()).getQueue();
    }

    public  T getCorrespondingItem(T item){
        return null;
    }
}
