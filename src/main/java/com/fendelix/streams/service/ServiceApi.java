/*
 * Connects callers to the background service, which may not be attached yet. Actions posted before
 * setStreamsService are held in a shared static list. When the service arrives they are passed on
 * in posting order, and the last known activity state is replayed to it. The service reference,
 * the pending list and the activity counters are static, so every instance shares them. Most other
 * calls forward to the service when it is attached and do nothing otherwise.
 */
package com.fendelix.streams.service;

import android.content.Context;
import android.content.Intent;

import com.fendelix.downloadlib.ResourceItem;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceApi
{
	private static StreamsService streamsService = null;
	/**
	 * Holds actions posted while no service is attached; also used as the lock that orders
	 * flushing against posting.
	 */
	private static List<ServiceAction> queue = new LinkedList<ServiceAction>();

	private static int activityCount = 0;
	private static boolean activityVisible = false;
	
	private Context context;
	private ServiceApi serviceApi;
	
	/**
	 * Per-stream counts kept by updateNotificationBar; created on first use.
	 */
	public static Map<String, Integer> notificationStatus = null; 

	public ServiceApi(Context context)
	{
		// Keeps only the application context, so the instance does not hold on to the caller's
		// context.
		this.context = context.getApplicationContext();
		
		// Self reference handed to the service in setStreamsService.
		serviceApi = this;
	}

	public StreamsService getStreamsService()
	{
		return streamsService;
	}

	public void stopService()
	{
	}
	/**
	 * The static reference is set inside the queue lock, after the flush. A poster that rechecks
	 * under the same lock then either sees the service or has its action flushed, so no action is
	 * left behind.
	 */
	public synchronized void setStreamsService(StreamsService streamsService)
	{
		if (streamsService != null)
		{
			streamsService.init(serviceApi);

			synchronized (queue)
			{
				for (ServiceAction action : queue)
				{
					streamsService.addAction(action);
				}
				queue.clear();
				ServiceApi.streamsService = streamsService;
			}
			
			// Replays the activity state stored by setActivityCount, which may have changed before
			// the service was attached.
			streamsService.setActivityCount(activityVisible, activityCount);
		}
		
		ServiceApi.streamsService = streamsService;
	}

	/**
	 * The null check is repeated inside the lock because the service may be attached between the
	 * first check and taking the lock. The service is then started so that queued actions get a
	 * consumer.
	 */
	public void postToService(ServiceAction action)
	{
		if (streamsService != null)
		{
			streamsService.addAction(action);
		}
		else
		{
			synchronized (queue)
			{
				if (streamsService != null)
				{
					streamsService.addAction(action);
				}
				else
				{
					queue.add(action);
				}
			}
			synchronized (this)
			{
				this.context.startService(new Intent(this.context, StreamsService.class));
			}
		}
	}

	/**
	 * Same handoff as postToService, but it never starts the service, so a queued action waits
	 * until something else starts it.
	 */
	public static void postToServiceStatic(ServiceAction action)
	{
		if (streamsService != null)
		{
			streamsService.addAction(action);
		}
		else
		{
			synchronized (queue)
			{
				if (streamsService != null)
				{
					streamsService.addAction(action);
				}
				else
				{
					queue.add(action);
				}
			}
		}
	}
	
	public void delayStuff(int delay)
	{
		if (streamsService != null)
		{
			streamsService.delayStuff(delay);
		}
	}

	public void wakeup()
	{
		if (streamsService != null)
		{
			streamsService.wakeupMainThread();
		}
		else
		{
			synchronized (this)
			{
				this.context.startService(new Intent(this.context, StreamsService.class));
			}
		}
	}
	
	public int getActionQueuesSize()
	{
		// Counts only the service's own queues; actions still waiting here for attachment are not
		// included.
		return (streamsService != null ? streamsService.getQueuesSize() : 0);
	}

	public void setActivityCount(boolean activityVisible, int number)
	{
		if (streamsService != null)
		{
			streamsService.setActivityCount(activityVisible, number);
		}
		// Stored so that a service attached later receives the same state.
		ServiceApi.activityCount = number;
		ServiceApi.activityVisible = activityVisible;
	}
	
	public void clearCaches()
	{
	}
	
	public void pleaseUploadDataFromUploadQueue()
	{
		if (streamsService != null)
		{
			streamsService.pleaseUploadDataFromUploadQueue();
		}
	}
	
	public void cacheResourceItem(ResourceItem resitem, int maxage)
	{
		if (streamsService != null)
		{
			streamsService.cacheResourceItem(resitem, maxage);
		}		
	}
	
	/**
	 * A null stream clears all counts, and a repeated stream overwrites its earlier number. When
	 * both the stream and the map are null, nothing is created.
	 */
	public static void updateNotificationBar(String stream, int number)
	{
		if (stream != null || notificationStatus != null)
		{
			if (notificationStatus == null)
			{
				notificationStatus = new HashMap<String, Integer>();
			}
			
			if (stream == null)
			{
				notificationStatus.clear();
			}
			else
			{
				notificationStatus.put(stream, number);
			}
		}
	}
}
