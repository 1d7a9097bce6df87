package hk.d100;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Runs the app's screens as Android would: follows started activities and lets time pass. */
final class AppRunner {

	private AppRunner() {
	}

	/** Lets the app's clock move by the given time, while its background threads really run. */
	static void settle(long fakeMillis) {
		long step = 100;
		for (long passed = 0; passed <= fakeMillis; passed += step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static ActivityController<? extends Activity> current;

	/** Creates, starts and resumes an activity, as the launcher does. */
	static <T extends Activity> T launch(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		current = controller;
		return controller.get();
	}

	/**
	 * Starts the activity that the app asked for next, or returns null if it asked for none. The
	 * activity before it is destroyed if it finished, else stopped.
	 */
	static Activity followStartedActivity() {
		if (current != null) {
			current.pause().stop();
			if (current.get().isFinishing())
				current.destroy();
		}
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null || next.getComponent() == null)
			return null;
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			current = Robolectric.buildActivity(type, next).setup();
			return current.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static ServiceController<? extends Service> service;

	/**
	 * Does what Android does with the app's requests for one service: once it has stopped itself it
	 * is destroyed, then each start asked for creates it if needed and hands it the intent. Starts
	 * of other services are passed over. Returns the running service, or null.
	 */
	static <T extends Service> T followStartedService(Class<T> type) {
		if (service != null && service.get().getApplication() != RuntimeEnvironment.getApplication())
			service = null;
		Intent next;
		do {
			if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				service = null;
			}
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (next != null && type.getName().equals(next.getComponent().getClassName())) {
				if (service == null)
					service = Robolectric.buildService(type, next).create();
				service.withIntent(next).startCommand(0, 1);
			}
		} while (next != null);
		return service == null ? null : type.cast(service.get());
	}

	/** The texts of the shown TextViews (buttons included), one per line. */
	static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collectText(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectText(((ViewGroup) view).getChildAt(i), text);
	}

	/** Draws the activity's window into target/start/name.png. */
	static File savePicture(Activity activity, String name) throws IOException {
		View decor = activity.getWindow().getDecorView();
		int width = decor.getWidth() > 0 ? decor.getWidth() : 480, height = decor.getHeight() > 0 ? decor.getHeight() : 800;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/start/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
