/*
 * Runs the app end to end as a single Robolectric test. It starts the server and Dot, then idles
 * the main looper for launcher.wait milliseconds and prints each request the server logged. It
 * then walks the visible views of every window, printing texts and web view URLs. Finally it draws
 * the windows onto one black bitmap and writes that bitmap as a PNG to launcher.png.
 */
package launcher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import server.StandInServer;
import support.App;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android would (README's start command): the stand-in server, the device's
 * part (support.App.device), then Dot created, started and resumed; runs the main looper until the
 * app waits for the user, prints the texts on screen and writes target/screen.png. Everything after
 * the activity's creation is the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		StandInServer server = App.server();
		Activity dot = App.startDot().get();
		// 20000 ms is used when the launcher.wait system property is unset.
		long waitMs = Long.getLong("launcher.wait", 20000);
		App.idle(waitMs);
		System.out.println("== requests the app made ==");
		for (String line : server.state.log) {
			System.out.println("  " + line);
		}
		System.out.println("== on screen ==");
		// Root names cover every attached window, so dialogs are printed and drawn along with the
		// activity.
		String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
		int w = dot.getWindow().getDecorView().getWidth(), h = dot.getWindow().getDecorView().getHeight();
		// Math.max keeps the bitmap at least 1 by 1, since createBitmap rejects a zero width or
		// height, which a decor view that has not been laid out would have.
		Bitmap shot = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		canvas.drawColor(Color.BLACK);
		for (String name : names) {
			View root = WindowManagerGlobal.getInstance().getRootView(name);
			System.out.println("window " + name + ":");
			print(root, "  ");
			// A window with no size is still printed but is not drawn.
			if (root.getWidth() > 0 && root.getHeight() > 0) {
				canvas.save();
				// Centres each window on the activity's size; e.g. a window 600 wide on a decor
				// view 1080 wide is shifted right by 240.
				canvas.translate((w - root.getWidth()) / 2f, (h - root.getHeight()) / 2f);
				root.draw(canvas);
				canvas.restore();
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		File out = new File(System.getProperty("launcher.png", "target/screen.png"));
		try (FileOutputStream fos = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("screen written to " + out.getAbsolutePath());
	}

	private static void print(View v, String indent) {
		// A view that is not visible is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text views with empty text print nothing; a WebView prints its last loaded URL instead.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
		} else if (v instanceof WebView) {
			System.out.println(indent + "WebView: " + shadowOf((WebView) v).getLastLoadedUrl());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				// Children keep the same indent, so the output is a flat list rather than one
				// nested by depth.
				print(g.getChildAt(i), indent);
			}
		}
	}
}
