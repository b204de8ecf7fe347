/*
 * Renders one activity, chosen by the screen system property and loaded by class name, while
 * MediaHostServer serves its default folder on its fixed port. The activity is built through
 * setup(), then the ServiceHost runs started services for up to 3000 ms before the decor view is
 * measured, laid out and drawn into a 360 by 640 ARGB bitmap. The bitmap is written as a PNG under
 * target/screens, and the title, the file path and every visible non-empty text are printed. The
 * try-with-resources block closes the server whether or not the screen builds.
 */
package com.jalnoto.hq;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnoto.hq.stubs.MediaHostServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: builds one screen under Robolectric from its launcher intent, with the stand-in media
 * host running, writes a PNG of it to target/screens/ and prints the texts it shows.
 * {@code mvn -q test -Dtest=Launch -Dscreen=Audio141955} (not part of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Launch {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio141955");
		try (MediaHostServer server = MediaHostServer.start(MediaHostServer.defaultFolder(), MediaHostServer.PORT)) {
			Application app = RuntimeEnvironment.getApplication();
			ServiceHost host = new ServiceHost(app);
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(app, "com.jalnoto.hq." + screen);
			// An unknown screen name fails with ClassNotFoundException, and a class that is not an
			// Activity fails in asSubclass.
			Class<? extends Activity> cls = Class.forName("com.jalnoto.hq." + screen).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
			// Lets work started during launch, such as cache loads and downloads, finish before
			// the screen is drawn.
			host.settle(3000);

			View root = activity.getWindow().getDecorView();
			// These match the w360dp-h640dp-mdpi qualifier; at mdpi one dp is one pixel, so the
			// bitmap covers the configured screen exactly.
			int width = 360;
			int height = 640;
			root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, width, height);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File out = new File("target/screens/" + screen + ".png");
			out.getParentFile().mkdirs();
			try (FileOutputStream stream = new FileOutputStream(out)) {
				// PNG is lossless, so the quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			System.out.println(screen + " (" + activity.getTitle() + "): " + out.getAbsolutePath());
			printTexts(root);
		}
	}

	private static void printTexts(View view) {
		// A view that is INVISIBLE or GONE is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children are visited in order, so the texts print depth first in layout order.
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
