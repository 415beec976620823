package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import com.privetix.happycam.R;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (mvn -q test -Dtest=Launch): starts the stand-in backend, creates the app
 * from its manifest under Robolectric, launches the launcher intent, lets the first screen load
 * and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@BeforeClass
	public static void startBackend() {
		Backend.start();
	}

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		GridView grid = (GridView) activity.findViewById(R.id.videoGridView);
		Screen.waitUntil(() -> grid.getAdapter() != null || activity.findViewById(R.id.messageLabel) != null);
		long end = System.currentTimeMillis() + 2000;
		Screen.waitUntil(() -> Screen.dump(activity).contains("dialog:") || System.currentTimeMillis() > end);
		System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
		System.out.print(Screen.dump(activity));
	}
}
