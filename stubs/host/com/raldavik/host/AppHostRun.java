package com.raldavik.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import raldavik.MainActivity;
import raldavik.RaldaVik;

/**
 * The program's run inside its host (AppHost runs it): starts the app, shows each of the ten pages
 * through MainHandler, saves a screenshot of each to target/screens and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHostRun {
	@Test
	public void run() throws Exception {
		Host.setUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		File screens = new File("../screens");
		screens.mkdirs();
		for (int i = 0; i < RaldaVik.ContentActivityname.length; i++) {
			String name = RaldaVik.ContentActivityname[i];
			RaldaVik.getInstance().getMainhandler().sendEmptyMessage(i);
			settle();
			View decor = main.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File(screens, i + "-" + name + ".png");
			OutputStream out = new FileOutputStream(png);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			System.out.println("== page " + i + " " + name + " (" + png.getCanonicalPath() + ")");
			Activity page = main.getLocalActivityManager().getActivity(name);
			printTexts(page.getWindow().getDecorView());
		}
		MusicServer.stop();
	}

	/** Lets the app's own threads answer and the main looper run what they post. */
	private static void settle() throws InterruptedException {
		// Each of the ten rounds gives the app's own threads 100 ms of real time, then runs 100 ms
		// of the main looper's clock, which moves only when idled.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
