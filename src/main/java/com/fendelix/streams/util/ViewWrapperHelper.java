package com.fendelix.streams.util;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/*
 *  Utility to hold a collection of subviews corresponding to the various View IDs.
 *  Subviews are looked up once and cached by their id.
 */
public class ViewWrapperHelper {
    public View view;
    protected Map<Integer, View> views = new HashMap<Integer, View>();

    public ViewWrapperHelper(View view) {
        this.view = view;
    }

    /**
     * The containsKey test caches a null from findViewById too, so each id is searched for only
     * once, even when it is absent.
     */
    public View getView(int rid) {
        if (!views.containsKey(rid))
            views.put(rid, view.findViewById(rid));
        return views.get(rid);
    }

    /**
     * Subclasses should refresh view members here.
     */
    public void refresh() {
    }
}
