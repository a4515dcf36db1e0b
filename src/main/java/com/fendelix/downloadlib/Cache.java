/*
 * Gives callers a cache they can use at once, although the CacheService behind it is bound
 * asynchronously. The constructor starts the bind; every call goes through call(), which runs it
 * on the service or queues it. When the connection comes in, the service is initialised with the
 * config, the queue is replayed in order, and only then is the service published. The lock on
 * pendingCalls guards both the queue and the service reference.
 */
package com.fendelix.downloadlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Client side of the {@link CacheService}. Binds the service, hands it the
 * configuration and forwards all calls to it. Calls made before the service
 * is bound are queued and run in order once it is.
 */
public class Cache
{
	/**
	 * A call waiting for the service; request is set for requestData calls.
	 */
	private abstract static class PendingCall
	{
		/**
		 * Set only by requestData so hasRequestsForGroup can look into the queue before the
		 * service exists.
		 */
		DataRequest request = null;

		abstract void run(CacheService service);
	}

	private final CacheConfig config;

	/**
	 * Null before the bind completes and after a disconnect; read and written only under the
	 * pendingCalls lock.
	 */
	private CacheService service = null;

	private final List<PendingCall> pendingCalls = new ArrayList<PendingCall>();

	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// An unexpected binder leaves the service unset, so calls keep queuing.
			if (!(binder instanceof CacheService.LocalBinder))
			{
				return;
			}
			CacheService connected = ((CacheService.LocalBinder) binder).getService();
			// The config must reach the service before any queued call runs.
			connected.init(config);
			synchronized (pendingCalls)
			{
				for (PendingCall call : pendingCalls)
				{
					call.run(connected);
				}
				pendingCalls.clear();
				// Published inside the same lock as the replay, so a concurrent call() either
				// lands in the queue before the replay or runs after it; no call overtakes the
				// queued ones.
				service = connected;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			synchronized (pendingCalls)
			{
				// Calls after a disconnect are queued again and replayed if the service connects
				// anew.
				service = null;
			}
		}
	};

	public Cache(Context context, CacheConfig config)
	{
		this.config = config;
		// BIND_AUTO_CREATE creates the service if it is not running.
		context.bindService(new Intent(context, CacheService.class), connection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Runs the call now if the service is bound, else queues it.
	 */
	private void call(PendingCall call)
	{
		CacheService s;
		synchronized (pendingCalls)
		{
			s = service;
			if (s == null)
			{
				pendingCalls.add(call);
				return;
			}
		}
		// Run outside the lock so a slow service call does not block other callers.
		call.run(s);
	}

	public void requestData(final DataRequest request)
	{
		PendingCall call = new PendingCall()
		{
			@Override
			void run(CacheService service)
			{
				service.requestData(request);
			}
		};
		// Marks the call as a data request of the request's group.
		call.request = request;
		call(call);
	}

	/**
	 * The result is sent to returnMessage.
	 */
	public void requestData(DataRequest request, Message returnMessage)
	{
		// The return message is stored on the request before it is queued, so a replayed call
		// carries it too.
		request.setReturnMessage(returnMessage);
		requestData(request);
	}

	/**
	 * Saves the item in the cache for lifetimeSeconds.
	 */
	public void cacheResourceItem(final ResourceItem resitem, int lifetimeSeconds)
	{
		// The lifetime is set on the caller's thread right away, even when the save itself is
		// queued.
		resitem.setCacheLifetime(lifetimeSeconds);
		call(new PendingCall()
		{
			@Override
			void run(CacheService service)
			{
				service.cacheResourceItem(resitem);
			}
		});
	}

	/**
	 * @return the cache database, or {@code null} if it is not open (yet)
	 */
	public CacheDatabase getCacheDb()
	{
		synchronized (pendingCalls)
		{
			// Null both before the bind and after a disconnect.
			return service == null ? null : service.cacheDb;
		}
	}

	/**
	 * @return true if a request of the group is queued or downloading
	 */
	public boolean hasRequestsForGroup(int group)
	{
		CacheService s;
		synchronized (pendingCalls)
		{
			s = service;
			if (s == null)
			{
				// While unbound, the queued data requests are the only ones that can belong to the
				// group.
				for (PendingCall call : pendingCalls)
				{
					if (call.request != null && call.request.getGroup() == group)
					{
						return true;
					}
				}
				return false;
			}
		}
		return s.hasRequestsForGroup(group);
	}

	/**
	 * No items are written to the database for the next miliseconds, unless
	 * the write buffer gets full.
	 */
	public void delayBackgroundSaving(final int miliseconds)
	{
		call(new PendingCall()
		{
			@Override
			void run(CacheService service)
			{
				service.delayBackgroundSaving(miliseconds);
			}
		});
	}

	public void allowDownloading(final boolean allowDownloading)
	{
		call(new PendingCall()
		{
			@Override
			void run(CacheService service)
			{
				service.allowDownloading(allowDownloading);
			}
		});
	}
}
