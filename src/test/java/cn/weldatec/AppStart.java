/*
 * Finds the app's launcher activity through the package manager, builds it, and runs the paused
 * main looper so it can start its successor. Robolectric only records that start, so the test
 * builds the next activity itself. It then pumps the looper in real time so replies from
 * background threads land. Last, it prints the visible texts and draws the laid-out decor view
 * into a bitmap saved as a PNG.
 */
package cn.weldatec;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: launches the manifest's MAIN/LAUNCHER activity under Robolectric against the
 * replacement server, lets it hand over to the next screen, prints the texts on screen and
 * writes target/start.png. Not part of the suite: run by name (see README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		System.out.println("server: " + server.baseUrl());
		// Limiting the intent to the app's own package makes resolveActivity return this app's
		// launcher, not another installed app's.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		assertNotNull("no launcher activity", info);
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
		// Advancing the main looper's clock three seconds runs messages posted with delays up to
		// that long, so a timed hand-over can start the next activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(first).getNextStartedActivity();
		assertNotNull(launcher.getSimpleName() + " started nothing", next);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> nextClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		// The recorded intent is only stored, not launched, so the next activity is built and set
		// up here from it.
		Activity shown = Robolectric.buildActivity(nextClass, next).setup().get();
		// let the first requests come back
		long end = System.currentTimeMillis() + 3000;
		// Replies arrive from other threads while this runs, so the loop idles the looper again
		// and again over real time; one idle would run only what was already queued.
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = shown.getWindow().getDecorView();
		System.out.println("== " + nextClass.getSimpleName() + " shows:");
		System.out.print(texts(root));
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and the stream fails if
		// target/ does not exist there.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
