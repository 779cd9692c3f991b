package com.dorvalia.ezclocking;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dorvalia.ezclocking.core.LnSetting;
import com.dorvalia.ezclocking.ui.MainActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: runs MainActivity as a device would, against the server given as
 * -Dserver=URL, prints the fragment shown after the splash and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {
	@Test
	public void run() throws Exception {
		String server = System.getProperty("server");
		if (server != null)
			LnSetting.REMOTE_SERVER_URL = server.endsWith("/") ? server : server + "/";
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		System.out.println("Shown: " + activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass().getSimpleName()
				+ " (server " + LnSetting.REMOTE_SERVER_URL + ")");
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// the splash fades out as a disappearing child that only a device's frame clock ends
		((ViewGroup) activity.findViewById(R.id.container)).clearDisappearingChildren();
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
	}
}
