package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.TextView;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.store.dena.cn.auth.Login;
import com.sydelix.lcm.store.dena.cn.auth.ui.LoginMethodPickerDialog;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDrawable;

import support.App;

/** The game shell as its user reaches it, and what the host does for it. */
final class Game {

	private Game() {
	}

	/** The launcher icon tapped. */
	static ActivityController<Dot> start() {
		return App.startDot();
	}

	/** A returning player (the intro CG seen) logs in with the store's one-click button. */
	static ActivityController<Dot> login() {
		RuntimeEnvironment.getApplication().getSharedPreferences("server_info", 0).edit()
				.putBoolean("isFirstInstall", true).commit();
		int lists = count("GET /_server_list");
		ActivityController<Dot> c = start();
		App.until(() -> Login.dialog(LoginMethodPickerDialog.class) != null && !Login.find(
				Login.dialog(LoginMethodPickerDialog.class).getWindow().getDecorView(), OneClickButton.class).isEmpty(), 60000);
		Login.tap(OneClickButton.class);
		App.until(() -> count("GET /_server_list") > lists
				&& c.get().findViewById(R.id.serverstart1).getVisibility() == View.VISIBLE, 60000);
		return c;
	}

	/** The URL the game's web view loaded last (a page or a javascript: call). */
	static String lastLoaded() {
		return shadowOf(Dot.gameViewController.getWebView()).getLastLoadedUrl();
	}

	static String text(Dot dot, int id) {
		return ((TextView) dot.findViewById(id)).getText().toString();
	}

	/**
	 * The game page's console.log("nativefn:...") line, as the WebView hands it to the app's chrome
	 * client; the web view has told its client that the page, on the chosen server, started loading.
	 */
	static void nativefn(String line) {
		if (!Dot.gameViewController.getWebViewClient().isOnGameServer()) {
			Dot.gameViewController.getWebViewClient().onPageStarted(Dot.gameViewController.getWebView(),
					"http://" + App.server().gameHost() + "/game/start", null);
		}
		shadowOf(Dot.gameViewController.getWebView()).getWebChromeClient()
				.onConsoleMessage(new ConsoleMessage("nativefn:" + line, "", 0, ConsoleMessage.MessageLevel.LOG));
	}

	/** Runs the app until the page got the reply callCallback(id, ...) and returns the reply's args. */
	static String reply(int id) {
		String call = "callCallback(" + id + ", ";
		App.until(() -> lastLoaded() != null && lastLoaded().contains(call));
		String js = lastLoaded();
		int from = js.indexOf(call) + call.length();
		return js.substring(from, js.indexOf(");", from));
	}

	/** How many requests "METHOD path" the stand-in got so far. */
	static int count(String request) {
		int n = 0;
		for (String s : App.server().state.log) {
			if (s.equals(request)) {
				n++;
			}
		}
		return n;
	}

	/** The drawable resource the boot screen's background (severbg) was set from. */
	static int backgroundOf(Dot dot) {
		View bg = dot.serverView.getView().findViewById(
				dot.getResources().getIdentifier("severbg", "id", dot.getPackageName()));
		ShadowDrawable d = Shadow.extract(bg.getBackground());
		return d.getCreatedFromResId();
	}

	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = find(g.getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
