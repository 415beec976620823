package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host helpers for running the app under Robolectric against the stand-in backend: waiting on
 * the main looper for answers that arrive on network threads, and reading what a screen shows.
 */
public class Screen {

	/** Runs the main looper until the condition holds; fails after thirty seconds. */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.nanoTime() + 30_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting on the screen");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The texts a user sees on the activity, its grids' items and its dialog, one a line. */
	public static String dump(Activity activity) {
		StringBuilder out = new StringBuilder();
		dump(activity.findViewById(android.R.id.content), out, "");
		List<Fragment> fragments = activity instanceof FragmentActivity
				? ((FragmentActivity) activity).getSupportFragmentManager().getFragments() : null;
		if (fragments != null) {
			for (Fragment f : fragments) {
				if (f instanceof DialogFragment && f.getView() != null) {
					out.append("dialog:\n");
					dump(f.getView(), out, "  ");
				}
			}
		}
		return out.toString();
	}

	private static void dump(View view, StringBuilder out, String indent) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(indent).append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			out.append(indent).append('[').append(view.getContentDescription()).append("]\n");
		}
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				out.append(indent).append("- item ").append(i).append('\n');
				dump(adapter.getView(i, null, (ViewGroup) view), out, indent + "  ");
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				dump(((ViewGroup) view).getChildAt(i), out, indent + "  ");
			}
		}
	}
}
