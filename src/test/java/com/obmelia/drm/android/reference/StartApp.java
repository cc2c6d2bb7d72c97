/*
 * Runs the app the way a host would and prints what a user would see. After setting the native
 * library directory and granting storage permissions, it runs every service the application
 * started. It then walks a chain of at most MAX_SCREENS activities from LauncherActivity,
 * following whichever activity each screen starts next. For each screen it settles the main
 * looper, runs newly started services, prints visible texts, newly shown dialogs and the latest
 * new toast, and writes a PNG. mPrinted and mToasts persist across screens, so no dialog or toast
 * is printed twice.
 */
package com.obmelia.drm.android.reference;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obmelia.drm.android.reference.activities.LauncherActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README: mvn test -Dtest=StartApp): the host's part only. Builds the application from
 * the manifest, runs the services it starts, launches LauncherActivity (with the URI of
 * -Dcdesc=&lt;uri&gt; as intent data), runs the main looper, follows each started activity, prints
 * each screen's visible texts, dialogs and toasts, and writes a PNG of each screen under
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Bounds the walk, so screens that keep starting each other still end the run.
	 */
	private static final int MAX_SCREENS = 10;

	private final Set<Dialog> mPrinted = new HashSet<Dialog>();
	private int mToasts = 0;

	@Test
	public void start() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// The installer's part: where the native libraries are, and the permissions granted.
		application.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		runStartedServices(application);

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(application, LauncherActivity.class);
		String cdesc = System.getProperty("cdesc");
		// An empty -Dcdesc= is treated like no property at all.
		if (cdesc != null && cdesc.length() > 0) {
			intent.setData(Uri.parse(cdesc));
		}

		File screens = new File("target/screens");
		screens.mkdirs();
		Class<? extends Activity> activityClass = LauncherActivity.class;
		// Ends at MAX_SCREENS or when a screen starts no further activity, leaving intent null.
		for (int screen = 1; screen <= MAX_SCREENS && intent != null; screen++) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).create();
			// As on a device, a screen that finishes in onCreate is not started or resumed.
			if (!controller.get().isFinishing()) {
				// On a first launch there is no saved state, hence postCreate(null).
				controller.start().postCreate(null).resume().visible();
			}
			Activity activity = controller.get();
			// Settling before running services lets a screen start a service from a posted task
			// and still have it running before the screen is printed.
			settle();
			runStartedServices(application);
			show(activity, new File(screens, String.format("%02d-%s.png", screen, activityClass.getSimpleName())));

			// Only one started activity is taken per screen; further queued starts are read by
			// later iterations.
			Intent next = shadowOf(application).getNextStartedActivity();
			intent = null;
			// An intent without a component names no class to build, so it ends the walk.
			if (next != null && next.getComponent() != null) {
				activityClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				intent = next;
			}
		}
		System.out.println("== end: no further screen started");
	}

	/**
	 * Creates each service that was started and answers bindings to it with its binder.
	 */
	private static void runStartedServices(Application application) throws Exception {
		Intent serviceIntent;
		// Drains the queue, including services started by another service's onCreate or
		// onStartCommand.
		while ((serviceIntent = shadowOf(application).getNextStartedService()) != null) {
			ComponentName component = serviceIntent.getComponent();
			Class<? extends Service> serviceClass = Class.forName(component.getClassName()).asSubclass(Service.class);
			// No flags, start id 1.
			ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, serviceIntent).create()
					.startCommand(0, 1);
			// A later bindService for this component is then answered with this instance's binder.
			shadowOf(application).setComponentNameAndServiceForBindService(component, controller.get().onBind(serviceIntent));
			System.out.println("== service running: " + component.getClassName());
		}
	}

	/**
	 * Runs the main looper for a few seconds of its clock, leaving worker threads time to report.
	 */
	private static void settle() throws InterruptedException {
		// 30 passes of 100 ms move the looper clock by 3 seconds; the 10 ms sleeps add about 300
		// ms of real time for worker threads.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	private void show(Activity activity, File png) throws Exception {
		System.out.println("== screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
		if (activity.getTitle() != null) {
			System.out.println("   title: " + activity.getTitle());
		}
		View decor = activity.getWindow().getDecorView();
		printTexts(decor, "   ");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Set.add is false for a dialog already printed, so a dialog still open on later
			// screens is printed once.
			if (dialog.isShowing() && mPrinted.add(dialog)) {
				System.out.println("   dialog:");
				printTexts(dialog.getWindow().getDecorView(), "     ");
			}
		}
		// Only the latest toast is printed, so when several appeared during one screen the earlier
		// ones are skipped.
		if (ShadowToast.shownToastCount() > mToasts) {
			mToasts = ShadowToast.shownToastCount();
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		}
		writePng(decor, png);
		System.out.println("   picture: " + png.getPath());
	}

	private static void printTexts(View view, String indent) {
		// An invisible or gone view hides its subtree, so its children are skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				// Continuation lines of a multi-line text get the same indent.
				System.out.println(indent + text.toString().replace("\n", "\n" + indent));
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i), indent);
			}
		}
	}

	private static void writePng(View view, File png) throws Exception {
		// A view never laid out (width 0) is measured and laid out at 480x800 so draw has a size;
		// a view with a size is drawn as it is.
		int width = view.getWidth() > 0 ? view.getWidth() : 480;
		int height = view.getHeight() > 0 ? view.getHeight() : 800;
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, width, height);
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Closed in finally, so a failed compress does not leave the file open.
		FileOutputStream outputStream = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		} finally {
			outputStream.close();
		}
	}
}
