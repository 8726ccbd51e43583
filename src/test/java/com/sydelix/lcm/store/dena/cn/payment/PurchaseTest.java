/*
 * Drives in-game purchases end to end under Robolectric. Each test builds the game page with
 * Shop.gamePage, sends a purchase_item URL for one item id, plays the payment picker, WeChat's
 * entry activity or Alipay, and then reads the script sent back to the page. Results are checked
 * in three places: the dispatchCompleteEvent line the WebView last loaded, the touch mask over the
 * game view, and the user's bank orders and paid balance on the server. Two static flags choose
 * whether the payment SDKs answer paid, and they are reset to false after every test.
 */
package com.sydelix.lcm.store.dena.cn.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.sydelix.g10000003.denacn.R;
import com.sydelix.g10000003.denacn.wxapi.WXPayEntryActivity;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.bank.Wallet;
import com.sydelix.lcm.store.dena.cn.payment.ui.PaymentPickerActivity;
import com.sydelix.lcm.store.dena.cn.payment.wechat.WeChatProvider;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.StandInWXApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.LcmPurchaseMgr;
import server.State;
import support.App;

/** From the game page: product list, purchase_item, the payment picker, WeChat Pay, Alipay. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	@After
	public void unpaid() {
		// Only the two paid tests set these flags; without the reset a later test in the run could
		// get a paid answer where it expects the unpaid failure.
		StandInWXApi.paid = false;
		PayTask.paid = false;
	}

	@Test
	public void productListLoadsWhenGameViewShows() throws Exception {
		Dot dot = Shop.gamePage();
		List<String> skus = new ArrayList<>();
		for (VCBundle b : LcmPurchaseMgr.getInstance().getVcBundleList()) {
			skus.add(b.getSku());
		}
		// The client must keep the server's bundle order, so the SKUs are compared as lists, not
		// as sets.
		assertEquals(new ArrayList<>(App.server().state.vcBundles.keySet()), skus);
		// With no purchase under way, the game view must not be covered.
		assertFalse(Shop.masked(dot));
	}

	@Test
	public void purchaseItemOpensPickerAndClosingItCancels() throws Exception {
		Dot dot = Shop.gamePage();
		Shop.purchaseItem(dot, "1002");
		PaymentPickerActivity picker = Shop.picker(dot);
		// The mask goes up as soon as purchase_item is handled and stays until the page gets its
		// reply.
		assertTrue(Shop.masked(dot));
		assertEquals("¥30.00", ((TextView) picker.findViewById(R.id.dena_store_cn_payment_amount_tv)).getText().toString());
		assertEquals(View.VISIBLE, picker.findViewById(R.id.alipay).getVisibility());
		assertEquals(View.VISIBLE, picker.findViewById(R.id.wechat).getVisibility());
		picker.findViewById(R.id.close).performClick();
		assertTrue(picker.isFinishing());
		// The "7" echoes cbid=7 from Shop.purchaseItem; closing the picker gives code 10003 with
		// the canceled text.
		assertEquals("dispatchCompleteEvent(\"7\",10003,\"purchasing canceled\",\"\");", tail(Shop.awaitReply(dot)));
		assertFalse(Shop.masked(dot));
	}

	@Test
	public void weChatPayAnswersUnpaidAndThePageGetsTheFailure() throws Exception {
		// Without the com.tencent.mm package present, the WeChat path is not taken; the Alipay
		// tests skip this.
		Shop.installWeChat();
		Dot dot = Shop.gamePage();
		Shop.purchaseItem(dot, "1001");
		PaymentPickerActivity picker = Shop.picker(dot);
		picker.findViewById(R.id.wechat).performClick();
		// The picker's start of WeChat comes back as an intent, which wxEntry resolves and creates
		// like Android would.
		Activity entry = Shop.wxEntry(picker);
		assertTrue(entry.isFinishing());
		assertEquals("dispatchCompleteEvent(\"7\",10002,\"\",\"\");", tail(Shop.awaitReply(dot)));
		assertTrue(picker.isFinishing());
		assertFalse(Shop.masked(dot));
		// Shop.gamePage cleared this user's balance, so 0 means nothing was credited.
		assertEquals(0, balance(dot).getPaidBalance());
	}

	/** WeChat answers into a new process (the app was killed while the user paid): the entry closes. */
	@Test
	public void weChatPayAnswerInANewProcessClosesTheEntry() {
		// Clearing the held purchase callback copies a fresh process; the entry must still finish
		// with nobody to answer.
		WeChatProvider.mOnPurchase = null;
		Bundle answer = new Bundle();
		// An empty PayResp written into the extras is the whole answer the entry gets.
		new PayResp().toBundle(answer);
		assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, new Intent().putExtras(answer)).setup().get().isFinishing());
	}

	@Test
	public void alipayAnswersUnpaidAndThePageGetsTheFailure() throws Exception {
		Dot dot = Shop.gamePage();
		Shop.purchaseItem(dot, "1001");
		PaymentPickerActivity picker = Shop.picker(dot);
		picker.findViewById(R.id.alipay).performClick();
		assertEquals("dispatchCompleteEvent(\"7\",10002,\"\",\"\");", tail(Shop.awaitReply(dot)));
		assertTrue(picker.isFinishing());
		assertEquals(0, balance(dot).getPaidBalance());
	}

	@Test
	public void paidPurchaseEndsInTheGameServersAnswerAndANewBalance() throws Exception {
		Shop.installWeChat();
		StandInWXApi.paid = true;
		Dot dot = Shop.gamePage();
		Shop.purchaseItem(dot, "1003");
		PaymentPickerActivity picker = Shop.picker(dot);
		picker.findViewById(R.id.wechat).performClick();
		Shop.wxEntry(picker);
		String reply = tail(Shop.awaitReply(dot));
		// gamePage removed this user's old orders, so the only order left is the one this purchase
		// created.
		State.BankOrder order = Shop.orders().get(0);
		// A success carries a null code and the text "null" as its description, unlike the numeric
		// failure codes.
		assertTrue(reply, reply.startsWith("dispatchCompleteEvent(\"7\",null,\"null\","));
		// The result is JSON quoted inside the script, so its quotes appear escaped as \".
		assertTrue(reply, reply.contains("\\\"success\\\":true") && reply.contains(order.transactionId));
		assertTrue(order.delivered);
		// The balance started at 0, so 680 is exactly what this single purchase of item 1003
		// credited.
		assertEquals(680, balance(dot).getPaidBalance());
		assertFalse(Shop.masked(dot));
	}

	@Test
	public void paidAlipayPurchaseIsCredited() throws Exception {
		PayTask.paid = true;
		Dot dot = Shop.gamePage();
		Shop.purchaseItem(dot, "1001");
		Shop.picker(dot).findViewById(R.id.alipay).performClick();
		assertTrue(tail(Shop.awaitReply(dot)).startsWith("dispatchCompleteEvent(\"7\",null,"));
		// As above, 60 is all that item 1001 credited, since gamePage cleared the balance.
		assertEquals(60, balance(dot).getPaidBalance());
	}

	@Test
	public void itemNoBundleListsFails() throws Exception {
		Dot dot = Shop.gamePage();
		Shop.purchaseItem(dot, "9999");
		// An item id with no bundle fails before anything is shown: no picker started, no order
		// created, the mask removed.
		assertEquals("dispatchCompleteEvent(\"7\",10002,\"purchasing item failed\",\"\");", tail(Shop.awaitReply(dot)));
		assertNull(shadowOf(dot).getNextStartedActivity());
		assertTrue(Shop.orders().isEmpty());
		assertFalse(Shop.masked(dot));
	}

	static String tail(String js) {
		// awaitReply only returns URLs containing "purchaseCallback.dispatchCompleteEvent(", so
		// indexOf finds the call and the script prefix before it is dropped.
		return js.substring(js.indexOf("dispatchCompleteEvent("));
	}

	/** The user's balance as Wallet.getCurrentBalance gets it. */
	static Wallet balance(Dot dot) {
		// A one-element array lets the callback lambda store the wallet, since a local it captures
		// must stay effectively final.
		Wallet[] out = new Wallet[1];
		Wallet.getCurrentBalance(dot, (wallet, payInfo, memo, error) -> out[0] = wallet);
		// The balance arrives asynchronously; this polls until the callback has filled the slot.
		App.until(() -> out[0] != null);
		return out[0];
	}
}
