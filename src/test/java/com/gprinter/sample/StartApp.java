/*
 * Starts the main screen with the print service bound and lets it run for about three seconds. It
 * then draws the whole window into a bitmap and saves it as a PNG.
 */
package com.gprinter.sample;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a user would and writes its screen to target/main.png. Not part of the
 * normal test run: README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		PrinterHost.bindPrinterService();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Thirty rounds of a real 100 ms sleep followed by a looper idle let the clock thread post
		// its updates before drawing.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the size of the decor view after layout, and NATIVE graphics mode makes
		// the canvas draw real pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
