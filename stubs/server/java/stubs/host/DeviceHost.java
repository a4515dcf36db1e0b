/*
 * Stand-in for the device that hosts the app under Robolectric (not the app's code): it points the
 * app's server setting at the stand-in server (stubs/server), gives the app a mounted card with
 * free space, and does what Android does with the services the app starts and binds, which
 * Robolectric only records.
 */
package stubs.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fendelix.downloadlib.CacheService;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.caches.StreamItemCache;
import com.fendelix.streams.service.ServiceApi;
import com.fendelix.streams.service.StreamUpdater;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.StubServer;

public final class DeviceHost
{
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<Class<?>, ServiceController<? extends Service>>();
	private static int startId;

	private DeviceHost()
	{
	}

	/** Starts the stand-in server and prepares the app's device; returns the app. */
	public static StreamsApplication boot() throws Exception
	{
		// the actions the new app queued in its onCreate stay
		endProcess(false);
		String server = StubServer.start();
		StreamsApplication app = (StreamsApplication) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverOverride", server).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Settings.cachePathRoot).mkdirs();
		for (String path : new String[] { "/", Settings.cachePathRoot, app.getFilesDir().getParent() })
		{
			ShadowStatFs.registerStats(path, 1000000, 500000, 500000);
		}
		app.updateCardStatus();
		CacheService cache = (CacheService) start(CacheService.class, new Intent(app, CacheService.class));
		// onBind runs just once, at boot, and its binder is handed to every later bind. Android
		// also calls onUnbind when the last client unbinds, which never happens here.
		Shadows.shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, CacheService.class), cache.onBind(new Intent(app, CacheService.class)));
		return app;
	}

	/** Runs the services the app started since the last call, then the main looper's due work. */
	public static void pump()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null)
		{
			try
			{
				start(Class.forName(intent.getComponent().getClassName()), intent);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds or the time (ms) runs out; returns the condition. */
	public static boolean waitUntil(Callable<Boolean> condition, long millis) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (true)
		{
			pump();
			if (condition.call())
			{
				return true;
			}
			if (System.currentTimeMillis() > end)
			{
				return false;
			}
			Thread.sleep(50);
		}
	}

	/** Destroys the services started for the app, as the system does when the app goes. */
	public static void shutdown()
	{
		for (ServiceController<? extends Service> controller : services.values())
		{
			try
			{
				// An exception thrown from onDestroy is swallowed and the loop goes on, whereas on
				// Android an uncaught exception there ends the app's process.
				controller.destroy();
			}
			catch (RuntimeException e)
			{
				// a service that fails on its way down is gone all the same
			}
			endMainThread(controller.get());
		}
		services.clear();
		endProcess(true);
	}

	/**
	 * The app's process ends too: the state its classes keep for the process goes with it. Run
	 * again at boot, as threads of the last run may still have touched it.
	 */
	private static void endProcess(boolean queue)
	{
		reset(StreamsApplication.class, false, "dao", "streams", "serviceApi");
		reset(ServiceApi.class, false, "streamsService");
		if (queue)
		{
			reset(ServiceApi.class, true, "queue");
			// nor the stream listeners and stream views its screens left
			reset(StreamsApplication.class, true, "streamEventCallbacks");
			reset(StreamItemCache.class, true, "streamItemsCache", "previewFullStreamItems");
		}
		reset(StreamUpdater.class, true, "updates", "finishedUpdates");
		reset(StreamUpdater.class, false, "fullUpdate", "fullUpdateActivity", "fullUpdateNotificationBuilder", "fullUpdateWakeToken");
		// and no activity of it has been started yet
		zero(AbstractBaseActivity.class, "startedActivities", "changingConfigurations", "startupSpingSent");
		// nor has the service been told of a screen shown
		zero(ServiceApi.class, "activityCount", "activityVisible");
	}

	/** Sets static int and boolean fields to 0 and false. */
	private static void zero(Class<?> type, String... names)
	{
		for (String name : names)
		{
			try
			{
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, field.getType() == int.class ? (Object) 0 : (Object) false);
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/** Sets static fields to null, or to a fresh instance of their value's class (renew). */
	private static void reset(Class<?> type, boolean renew, String... names)
	{
		for (String name : names)
		{
			try
			{
				java.lang.reflect.Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				Object value = null;
				if (renew)
				{
					java.lang.reflect.Constructor<?> make = field.get(null).getClass().getDeclaredConstructor();
					make.setAccessible(true);
					value = make.newInstance();
				}
				field.set(null, value);
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Ends a service's own main loop (the app's StreamsService leaves it when its "serviceThread"
	 * is no longer the running thread) and its handler thread, as the end of the process would.
	 * The service no longer counts as initialised, so a late wakeup (a download of the old run
	 * coming in) starts no new loop that would take the next run's stream updates.
	 */
	private static void endMainThread(Service service)
	{
		try
		{
			java.lang.reflect.Field initialized = service.getClass().getDeclaredField("initialized");
			initialized.setAccessible(true);
			initialized.set(service, false);
			java.lang.reflect.Field field = service.getClass().getDeclaredField("serviceThread");
			field.setAccessible(true);
			Thread thread;
			while ((thread = (Thread) field.get(service)) != null)
			{
				field.set(service, null);
				thread.interrupt();
				thread.join(5000);
			}
			java.lang.reflect.Field handler = service.getClass().getDeclaredField("serviceHandler");
			handler.setAccessible(true);
			if (handler.get(service) != null)
			{
				((Handler) handler.get(service)).getLooper().quit();
			}
		}
		catch (NoSuchFieldException e)
		{
			// a service without a main loop of its own
		}
		catch (ReflectiveOperationException | InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Service start(Class<?> type, Intent intent)
	{
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null)
		{
			controller = Robolectric.buildService((Class<? extends Service>) type, intent).create();
			services.put(type, controller);
		}
		// onStartCommand runs at once on the calling thread, with flags 0 and a start id taken
		// from one counter shared by all services. Android delivers it later through the main
		// thread and numbers start requests per service, so the ids a service passes to
		// stopSelf(int) here differ from those a device would give.
		controller.get().onStartCommand(intent, 0, ++startId);
		return controller.get();
	}
}
