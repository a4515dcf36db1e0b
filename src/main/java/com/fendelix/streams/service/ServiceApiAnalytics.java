/*
 * Turns page views and events into service actions posted through the static path, which never
 * starts the service.
 */
package com.fendelix.streams.service;

public class ServiceApiAnalytics
{
	public static void googleTrackPage(final String page) 
	{
		ServiceAction srv = new ServiceAction(ServiceAction.ACTION_GOOGLE_ANALYTICS_PAGE, null, new Object[] { page });
		ServiceApi.postToServiceStatic(srv);
	}

	public static void googleTrackEvent(final String category, final String action, final String label, final int value) 
	{
		// The slot order category, action, label, value is what the service reads; value is stored
		// boxed as an Integer.
		ServiceAction serviceAction = new ServiceAction(ServiceAction.ACTION_GOOGLE_ANALYTICS_EVENT, null, 
				new Object[] { category, action, label, value });
		ServiceApi.postToServiceStatic(serviceAction);
    }

}
