package com.sydelix.lcm.store.dena.cn.payment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.dena.cn.auth.Login;
import com.sydelix.lcm.store.dena.cn.auth.ui.impl.OneClickButton;
import com.sydelix.lcm.store.dena.cn.payment.ui.PaymentPickerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.LcmPurchaseMgr;
import server.State;
import support.App;

/** The steps a user takes to buy on the game page, and the host's part (WebView, WeChat, results). */
@SuppressWarnings("unchecked")
public final class Shop {

	private Shop() {
	}

	/**
	 * Starts the game as a new user: one-click login, the intro CG shows the game view and the
	 * product list loads; the engine ends the CG, the server list's Start button opens the game page, whose script asks for
	 * the game view (the host delivers its console line).
	 */
	public static Dot gamePage() throws Exception {
		Dot dot = Login.start();
		Login.tap(OneClickButton.class);
		App.until(() -> LcmPurchaseMgr.getInstance().getVcBundleList() != null, 30000);
		// the device's account keeps its LCM user across tests: its bank records start empty
		long uid = user().userId;
		App.server().state.bankBalances.remove(uid);
		App.server().state.bankOrders.values().removeIf(o -> o.userId == uid);
		Dot.showServerlist();
		App.until(() -> dot.findViewById(R.id.serverstart1) != null && dot.findViewById(R.id.serverstart1).isShown(), 30000);
		dot.findViewById(R.id.serverstart1).performClick();
		WebView web = dot.getGameViewController().getWebView();
		App.until(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith("http://" + App.server().gameHost()), 30000);
		// the web view's part: it tells its client the page started and finished loading
		dot.getGameViewController().getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
		dot.getGameViewController().getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		LcmPurchaseMgr.getInstance().setVcBundleList(null);
		shadowOf(web).getWebChromeClient().onConsoleMessage(
				new ConsoleMessage("nativefn:showGameView{}", shadowOf(web).getLastLoadedUrl(), 1, ConsoleMessage.MessageLevel.LOG));
		App.until(() -> LcmPurchaseMgr.getInstance().getVcBundleList() != null, 30000);
		return dot;
	}

	/** The LCM user the client is logged in as, on the stand-in. */
	public static State.LcmUser user() {
		return App.server().state.userByToken(LCMSDK.getAccessToken());
	}

	/** The bank orders of that user. */
	public static List<State.BankOrder> orders() {
		List<State.BankOrder> out = new ArrayList<>();
		for (State.BankOrder o : App.server().state.bankOrders.values()) {
			if (o.userId == user().userId) {
				out.add(o);
			}
		}
		return out;
	}

	/** The page asks to buy one of item itemId (window.sphybrid.purchaseItem sets location.href). */
	public static void purchaseItem(Dot dot, String itemId) {
		String billing = "{\"items\":[{\"quantity\":1,\"item\":{\"id\":\"" + itemId + "\"}}]}";
		String url = "sphybrid:///purchase_item#create_transaction_path=transaction/create"
				+ "&close_transaction_path=transaction/close&billing_params=" + Uri.encode(billing) + "&cbid=7";
		dot.getGameViewController().getWebViewClient().shouldOverrideUrlLoading(dot.getGameViewController().getWebView(), url);
	}

	/** Android's part: the payment picker Dot started, created and shown. */
	public static PaymentPickerActivity picker(Dot dot) {
		App.until(() -> shadowOf(dot).peekNextStartedActivity() != null);
		Intent intent = shadowOf(dot).getNextStartedActivity();
		return Robolectric.buildActivity(PaymentPickerActivity.class, intent).setup().get();
	}

	/** The host's part for WeChat: the app com.tencent.mm is on the device. */
	public static void installWeChat() {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.tencent.mm";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	/** Android's part when WeChat answers: the activity the answer's intent names, created. */
	public static Activity wxEntry(Activity from) throws Exception {
		App.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		ResolveInfo ri = from.getPackageManager().resolveActivity(intent, 0);
		String cls = ri.activityInfo.targetActivity != null ? ri.activityInfo.targetActivity : ri.activityInfo.name;
		@SuppressWarnings("unchecked")
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** The script the page last got from the purchase, or null: dispatchCompleteEvent(cbid,code,desc,result). */
	public static String reply(Dot dot) {
		String url = shadowOf(dot.getGameViewController().getWebView()).getLastLoadedUrl();
		return url != null && url.contains("purchaseCallback.dispatchCompleteEvent(") ? url : null;
	}

	public static String awaitReply(Dot dot) {
		App.until(() -> reply(dot) != null, 30000);
		return reply(dot);
	}

	/** Whether the touch mask of the purchase covers the game view. */
	public static boolean masked(Dot dot) {
		ViewGroup frame = dot.getGameViewController().getFrameView();
		for (int i = 0; i < frame.getChildCount(); i++) {
			View v = frame.getChildAt(i);
			if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == 0x99000000) {
				return true;
			}
		}
		return false;
	}
}
