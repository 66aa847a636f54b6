package com.dalrevio.moneydroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone does: App from the manifest, then the manifest's launcher activity on
 * a fresh install with a mounted SD card. Prints the texts of the first-start dialogs and of the
 * screen behind them, and writes the screen to target/start.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, launch).setup().get();
		waitForLoad();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				System.out.println("== dialog: " + texts(d.getWindow().getDecorView()));
			}
		}
		dismissDialogs();
		View root = a.getWindow().getDecorView();
		System.out.println("== screen: " + texts(root));
		System.out.println("== title: " + a.getActionBar().getTitle() + ", month list: "
				+ a.getActionBar().getNavigationItemCount() + " item(s)");
		File png = new File("target/start.png");
		writePng(root, png);
		System.out.println("== picture: " + png.getAbsolutePath());
	}

	static void writePng(View root, File png) throws Exception {
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// A view without a background of its own is drawn on white
		c.drawColor(Color.WHITE);
		root.draw(c);
		FileOutputStream out = new FileOutputStream(png);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
