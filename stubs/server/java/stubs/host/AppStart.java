/*
 * Stand-in for starting the app on a device (not the app's code): boots DeviceHost, starts the
 * launcher activity the manifest declares, follows the activities the app starts (boarding on a
 * clean state, then the main screen), writes screenshots to target/screenshots/ and prints the
 * texts on screen. The app's data (shared_prefs, databases, the card) is kept in target/app-state/
 * between runs; without that folder the app starts clean. Run with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * (the name matches none of surefire's default includes, so a plain "mvn test" skips it).
 */
package stubs.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.activities.BoardingActivity;
import com.fendelix.streams.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart
{
	// surefire runs in target/, so these are target/app-state and target/screenshots
	private static final File STATE = new File("app-state");
	private static final File SHOTS = new File("screenshots");

	@After
	public void tearDown()
	{
		DeviceHost.shutdown();
	}

	@Test
	public void start() throws Exception
	{
		// the app is created lazily, so its files are in place before it first reads them
		Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.fendelix.streams-dataDir");
		Path card = RuntimeEnvironment.getTempDirectory().createIfNotExists("external-cache");
		boolean clean = !STATE.isDirectory();
		System.out.println(clean ? "[app-start] clean state" : "[app-start] state from " + STATE);
		if (!clean)
		{
			copy(new File(STATE, "data").toPath(), data);
			copy(new File(STATE, "card").toPath(), card);
		}
		// one port for every run, so the addresses the app keeps from the stand-in stay valid
		StubServer.start(Integer.getInteger("appstart.port", 18391));
		StreamsApplication app = DeviceHost.boot();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		ActivityController<? extends Activity> mainController = Robolectric.buildActivity(launcher, launch).setup();
		MainActivity main = (MainActivity) mainController.get();
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		if (next != null && next.getComponent().getClassName().equals(BoardingActivity.class.getName()))
		{
			mainController.pause().stop();
			board(next);
			Shadows.shadowOf(main).receiveResult(next, Activity.RESULT_CANCELED, null);
			mainController.restart().resume();
		}
		DeviceHost.waitUntil(() -> { later(100); return cardsShown(main) >= 2; }, 60000);
		// the pictures of the cards come in on the download threads
		DeviceHost.waitUntil(() -> { later(200); return false; }, 3000);
		shot(main, "main");
		// the user leaves the app; its service writes the streams' order on its first quiet pass 10 s
		// after the last change, and passes every 10 s in the background
		mainController.pause().stop().destroy();
		for (int second = 0; second < 25; second++)
		{
			later(1000);
			DeviceHost.pump();
			Thread.sleep(1000);
		}
		DeviceHost.shutdown();

		deleteTree(STATE.toPath());
		copy(data.resolve("shared_prefs"), new File(STATE, "data/shared_prefs").toPath());
		copy(data.resolve("databases"), new File(STATE, "data/databases").toPath());
		copy(data.resolve("cache"), new File(STATE, "data/cache").toPath());
		copy(card, new File(STATE, "card").toPath());
		System.out.println("[app-start] state kept in " + STATE);
	}

	/** Goes through boarding as a user would: waits out the splash, then presses Continue on each page. */
	private void board(Intent intent) throws Exception
	{
		ActivityController<BoardingActivity> controller = Robolectric.buildActivity(BoardingActivity.class, intent).setup();
		BoardingActivity boarding = controller.get();
		View splash = boarding.findViewById(R.id.activity_boarding_splash);
		shot(boarding, "boarding-splash");
		DeviceHost.waitUntil(() -> { later(1000); return splash.getVisibility() != View.VISIBLE || boarding.isFinishing(); }, 60000);
		for (int page = 0; page < 10 && !boarding.isFinishing(); page++)
		{
			DeviceHost.waitUntil(() -> { later(500); return !loading(boarding); }, 20000);
			shot(boarding, "boarding-" + page);
			boarding.findViewById(R.id.activity_boarding_next).performClick();
			later(1000);
		}
		controller.pause().stop().destroy();
		DeviceHost.pump();
	}

	/** The streams page is still loading while its grid is empty. */
	private static boolean loading(Activity activity)
	{
		GridView grid = (GridView) activity.findViewById(R.id.fragment_boarding_streams_grid);
		return grid != null && grid.isShown() && grid.getAdapter().getCount() == 0;
	}

	/** Lets the main looper's clock run on, as it does on a device. */
	private static void later(long millis)
	{
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static int cardsShown(MainActivity main)
	{
		return count(main.getWindow().getDecorView(), R.id.card);
	}

	private static int count(View view, int id)
	{
		int n = view.getId() == id && view.isShown() ? 1 : 0;
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				n += count(((ViewGroup) view).getChildAt(i), id);
			}
		}
		return n;
	}

	/** Writes the activity's window to target/screenshots/name.png and prints the texts shown. */
	private static void shot(Activity activity, String name) throws IOException
	{
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		SHOTS.mkdirs();
		File file = new File(SHOTS, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[app-start] " + activity.getClass().getSimpleName() + " -> " + file);
		texts(decor, "  ");
	}

	private static void texts(View view, String indent)
	{
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
		{
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
		{
			System.out.println(indent + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				texts(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private static void copy(Path from, Path to) throws IOException
	{
		if (!Files.exists(from))
		{
			return;
		}
		try (Stream<Path> paths = Files.walk(from))
		{
			for (Path p : (Iterable<Path>) paths::iterator)
			{
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
				{
					Files.createDirectories(target);
				}
				else
				{
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private static void deleteTree(Path root) throws IOException
	{
		if (!Files.exists(root))
		{
			return;
		}
		try (Stream<Path> paths = Files.walk(root))
		{
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
			{
				Files.delete(p);
			}
		}
	}
}
