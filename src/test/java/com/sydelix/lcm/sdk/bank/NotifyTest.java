package com.sydelix.lcm.sdk.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.common.PreferencesUtils;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.dena.cn.payment.Shop;
import com.sydelix.lcm.store.dena.cn.payment.ui.PaymentPickerActivity;
import com.tencent.mm.sdk.openapi.StandInWXApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import jp.obtarel.dot.Dot;
import jp.obtarel.platform.LcmPurchaseMgr;
import support.App;

/** The rules the purchase rests on: notify's orderStatus and polling, notify-error purchases kept for recovery. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {

	private static final String KEPT = "lcm_notify_error_purchases";

	/** Bank notifies the stand-in had got before the purchase. */
	private int before;

	@After
	public void reset() {
		StandInWXApi.paid = false;
		App.admin("dstore_confirm_at_notify", null);
		App.admin("bank_notify_http", null);
	}

	/** A paid order not yet confirmed (0201) is notified again, pollTimes (3) at most, until 0200. */
	@Test
	public void unconfirmedPaymentIsPolledUntilCredited() throws Exception {
		App.admin("dstore_confirm_at_notify", "3");
		Dot dot = payWithWeChat("1001");
		assertTrue(Shop.awaitReply(dot).contains("dispatchCompleteEvent(\"7\",null,"));
		assertEquals(3, notifies() - before);
		assertTrue(Shop.orders().get(0).credited);
	}

	/** Still 0201 after pollTimes notifies: failure, the purchase kept, and LCMSDK.recover credits it. */
	@Test
	public void stillUnconfirmedAfterPollingIsKeptForRecovery() throws Exception {
		App.admin("dstore_confirm_at_notify", "4");
		Dot dot = payWithWeChat("1001");
		assertTrue(Shop.awaitReply(dot).contains("dispatchCompleteEvent(\"7\",10002,"));
		String tx = Shop.orders().get(0).transactionId;
		assertTrue(String.valueOf(kept(dot)), String.valueOf(kept(dot)).contains(tx));
		assertEquals(false, Shop.orders().get(0).credited);
		LCMSDK.recover(dot, LcmPurchaseMgr.getInstance().getVcBundleList());
		App.until(() -> Shop.orders().get(0).credited && (kept(dot) == null || kept(dot).isEmpty()));
	}

	/** A cancel whose notify fails is reported at once: no second notify, nothing kept. */
	@Test
	public void failedNotifyOfACancelIsNotRetried() throws Exception {
		App.admin("bank_notify_http", "500");
		Dot dot = Shop.gamePage();
		before = notifies();
		Shop.purchaseItem(dot, "1001");
		Shop.picker(dot).findViewById(R.id.close).performClick();
		assertTrue(Shop.awaitReply(dot).contains("dispatchCompleteEvent(\"7\",10002,"));
		App.idle(1500);
		assertEquals(1, notifies() - before);
		assertTrue(kept(dot) == null || kept(dot).isEmpty());
	}

	private Dot payWithWeChat(String itemId) throws Exception {
		Shop.installWeChat();
		StandInWXApi.paid = true;
		Dot dot = Shop.gamePage();
		before = notifies();
		Shop.purchaseItem(dot, itemId);
		PaymentPickerActivity picker = Shop.picker(dot);
		picker.findViewById(R.id.wechat).performClick();
		Shop.wxEntry(picker);
		return dot;
	}

	private static int notifies() {
		int n = 0;
		for (String line : App.server().state.log) {
			if (line.equals("POST /bank/order/notify")) {
				n++;
			}
		}
		return n;
	}

	private static Set<String> kept(Dot dot) {
		return new PreferencesUtils(dot).getCommonStringSet(KEPT);
	}
}
