/*
 * Static registry of list-view factories keyed by widget id, created lazily on the first set or
 * remove.
 */
package com.fendelix.streams.widgetproviders;

import java.util.HashMap;
import java.util.Map;

public class WidgetUtilHoneycomb {
	
	private static Map<Integer, RemoteListViewsFactory> remoteViewsFactories = null; 
	
	public static void setViewsFactory(int widgetId, RemoteListViewsFactory rlvf) {
		if (remoteViewsFactories==null)
			remoteViewsFactories = new HashMap<Integer, RemoteListViewsFactory>();
		remoteViewsFactories.put(widgetId, rlvf);
	}
	
	public static void removeViewsFactory(int widgetId, RemoteListViewsFactory rlvf) {
		if (remoteViewsFactories==null)
			remoteViewsFactories = new HashMap<Integer, RemoteListViewsFactory>();
		synchronized(remoteViewsFactories) {
			// Removes only if the registered factory is this same instance, so an old factory
			// cannot unregister a newer one for the same widget.
			if (remoteViewsFactories.containsKey(widgetId) && remoteViewsFactories.get(widgetId)==rlvf)
				remoteViewsFactories.remove(widgetId);
		}
	}
	
	public static RemoteListViewsFactory getViewsFactory(int widgetId) {
		if (remoteViewsFactories==null)
			return null;
		return remoteViewsFactories.get(widgetId);
	}
	


}
