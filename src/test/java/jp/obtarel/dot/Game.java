package jp.obtarel.dot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.TextView;

import com.obtarel.msg.MesssageMgr;
import com.obtarel.serverlist.ServerListMgr;
import com.ralnevan.android.sphybrid.ViewManager;
import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;

import org.apache.http.impl.client.BasicCookieStore;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDrawable;

import java.lang.reflect.Field;

import jp.obtarel.platform.LcmPurchaseMgr;
import jp.obtarel.platform.PlatformProxy;

import support.App;

/** The game shell as its user reaches it, and what the host does for it. */
final class Game {

	private Game() {
	}

	/**
	 * The launcher icon tapped, in a new process: the statics an earlier test left in this JVM are
	 * cleared first.
	 */
	static ActivityController<Dot> start() {
		freshProcess();
		return App.startDot();
	}

	/** A returning player (the intro CG seen) logs in with the store's one-click button. */
	static ActivityController<Dot> login() {
		RuntimeEnvironment.getApplication().getSharedPreferences("server_info", 0).edit()
				.putBoolean("isFirstInstall", true).commit();
		int lists = count("GET /_server_list");
		ActivityController<Dot> c = start();
		App.until(() -> oneClick() != null, 60000);
		oneClick().performClick();
		App.until(() -> count("GET /_server_list") > lists
				&& c.get().findViewById(R.id.serverstart1).getVisibility() == View.VISIBLE, 60000);
		return c;
	}

	/** The one-click button of the store's login picker, once the picker shows. */
	private static OneClickButton oneClick() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? find(d.getWindow().getDecorView(), OneClickButton.class) : null;
	}

	/** What a new process starts with: no Dot, no game view, no platform, no login session. */
	private static void freshProcess() {
		set(Dot.class, "gameViewController", null);
		set(DotBootController.class, "dotProcessID", 0);
		set(DotBootController.class, "dualBootProtectionFlag", false);
		set(PlatformProxy.class, "_init", false);
		set(PlatformProxyUtil.class, "mWebViewClient", null);
		set(PlatformProxyUtil.class, "mPlatformProxy", null);
		set(PlatformProxyUtil.class, "timeout", false);
		set(DotLoginSession.class, "hasLongLivedSession", false);
		set(DotLoginSession.class, "sessionCookieStore", new BasicCookieStore());
		set(DotLoginSession.class, "_tryLoginURL", null);
		set(PersistentCookie.class, "_init", false);
		set(ViewManager.class, "instance", null);
		set(ServerListMgr.class, "instance", null);
		set(MesssageMgr.class, "self", null);
		set(LcmPurchaseMgr.class, "instance", null);
		// the request queues (their threads and caches) of the process
		set(com.sydelix.lcm.http.VolleyManager.class, "instance", null);
		set(com.sydelix.lcm.store.dena.cn.http.VolleyManager.class, "instance", null);
		set(com.sydelix.lcm.customerserviceprovider.net.VolleyManager.class, "instance", null);
		set(com.sydelix.lcm.socialprovider.cellphone.http.VolleyManager.class, "instance", null);
	}

	private static void set(Class<?> type, String field, Object value) {
		try {
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The URL the game's web view loaded last (a page or a javascript: call). */
	static String lastLoaded() {
		return shadowOf(Dot.gameViewController.getWebView()).getLastLoadedUrl();
	}

	static String text(Dot dot, int id) {
		return ((TextView) dot.findViewById(id)).getText().toString();
	}

	/** The page's console.log("nativefn:...") line, as the WebView hands it to the app's chrome client. */
	static void nativefn(String line) {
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
