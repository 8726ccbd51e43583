package com.sydelix.lcm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.pushmessageprovider.google.GooglePushMessageProvider;
import com.sydelix.lcm.sdk.update.DownloadService;
import com.sydelix.lcm.sdk.update.LCMUpdateDialog;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.update.MD5;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.State;
import support.App;

/** The SDK's jobs after login, each from LCMSDK.init with the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class FlowsTest {

	private final Events ev = new Events();

	@After
	public void clear() {
		for (String k : new String[] {"lcm_occupied", "lcm_freeze", "lcm_announcement", "lcm_force_update",
				"lcm_activation_code", "lcm_advs"}) {
			App.admin(k, null);
		}
	}

	private State.LcmUser user() {
		return App.server().state.userByToken(LCMSDK.getAccessToken());
	}

	/** Pause, resume and the 3-minute timer report the session; a taken session is an error. */
	@Test
	public void sessionKeepAlive() {
		Activity a = Sdk.login(ev);
		LCMSDK.pause(a);
		App.until(() -> ev.sessionUpdates == 1);
		assertEquals("pause", user().extra.get("lastAction"));

		LCMSDK.resume(a);
		App.until(() -> ev.sessionUpdates == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		App.until(() -> ev.sessionUpdates == 3);
		assertEquals("update", user().extra.get("lastAction"));

		App.admin("lcm_occupied", "1");
		LCMSDK.resume(a);
		App.until(() -> ev.sessionError != null);
		assertEquals(LCMError.ErrorType.AUTH_SESSION_OCCUPIED, ev.sessionError.getErrorType());
	}

	/** A skippable announcement from /auth/init is shown before login; confirming it goes on to the login. */
	@Test
	public void announcementBeforeLogin() {
		App.admin("lcm_announcement", "{\"title\":\"维护公告\",\"content\":\"今晚22点维护\",\"canSkip\":1}");
		LCMSDK.init(Sdk.activity(), ev);
		App.until(() -> ev.announcement != null);
		assertTrue(ev.announcement.isBeforeLoginAnnouncement());
		ev.announcement.showDefaultUI(null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("维护公告", text(d, R.id.announcement_dialog_title));
		assertEquals("今晚22点维护", text(d, R.id.announcement_dialog_msg));
		assertEquals(View.GONE, d.findViewById(R.id.announcement_button_negative).getVisibility());
		d.findViewById(R.id.announcement_button_positive).performClick();
		App.until(Sdk::pickerShown);
	}

	/** An announcement LCMSDK.checkAnnouncement finds that may not be skipped only offers to quit. */
	@Test
	public void announcementNotSkippable() {
		Sdk.login(ev);
		App.admin("lcm_announcement", "{\"title\":\"停服\",\"content\":\"服务器维护中\",\"canSkip\":0}");
		LCMSDK.checkAnnouncement();
		App.until(() -> ev.announcement != null);
		assertFalse(ev.announcement.isCanSkip());
		ev.announcement.showDefaultUI(null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("服务器维护中", text(d, R.id.announcement_dialog_msg));
		assertEquals(View.GONE, d.findViewById(R.id.announcement_button_positive).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.announcement_button_negative).getVisibility());
	}

	/** A forced update downloads the APK through DownloadService, checks its MD5 and asks to install it. */
	@Test
	public void forcedUpdateInstalls() {
		Activity a = startUpdate("{\"targetAppVersion\":\"1.1\",\"description\":\"修复已知问题\"}");
		App.until(() -> shadowOf(a).peekNextStartedActivity() != null, 30000);
		Intent install = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(ev.update.getFileMd5(), MD5.fileCheckSum(install.getData().getPath()));
	}

	/** A download whose MD5 is not the announced one is not installed. */
	@Test
	public void updateWithWrongMd5IsNotInstalled() {
		Activity a = startUpdate("{\"targetAppVersion\":\"1.2\",\"fileMd5\":\"0123456789abcdef0123456789abcdef\"}");
		LCMUpdateDialog d = LCMUpdateDialog.getInstance(a);
		App.until(() -> d.getInstallParent().getVisibility() == View.VISIBLE, 30000);
		App.idle(500);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** With the APK already downloaded, a new update dialog's confirm goes on to its install. */
	@Test
	public void downloadedUpdateInstallsAgain() {
		Activity a = startUpdate("{\"targetAppVersion\":\"1.3\"}");
		App.until(() -> shadowOf(a).getNextStartedActivity() != null, 30000);
		Activity b = Robolectric.buildActivity(Activity.class).setup().get();
		new LCMUpdater(b, "1.3", ev.update.getDownloadUrl(), false, 1, ev.update.getFileMd5(), "").showDefaultUI();
		App.until(() -> LCMUpdateDialog.getInstance(b).isShowing());
		LCMUpdateDialog.getInstance(b).findViewById(R.id.update_button_positive).performClick();
		App.until(() -> shadowOf(b).getNextStartedActivity() != null, 30000);
	}

	/** A size query that fails keeps the APK already there; no download address is an error. */
	@Test
	public void updateDownloadErrors() throws Exception {
		Activity a = Sdk.activity();
		List<LCMError> errors = new ArrayList<>();
		LCMUpdater.ProcessChangeListener l = new LCMUpdater.ProcessChangeListener() {
			public void onError(LCMError error) {
				errors.add(error);
			}

			public void onProcessChange(long totalSize, long currentSize) {
			}
		};
		new LCMUpdater(a, "1.4", "", false, 1, "", "").download(l);
		assertEquals(1, errors.size());
		LCMUpdater u = new LCMUpdater(a, "1.4", "https://nohost.invalid/1.4.apk", false, 1, "", "");
		File f = new File(u.getTargetFilePath());
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[1024]);
		u.download(l);
		App.until(() -> shadowOf(a.getApplication()).peekNextStartedService() != null);
		assertTrue(f.exists());
	}

	/** The update dialog made for an activity is the one getInstance gives it and the one shown. */
	@Test
	public void updateDialogOfItsActivity() {
		LCMUpdateDialog first = LCMUpdateDialog.getInstance(Sdk.activity());
		Activity b = Robolectric.buildActivity(Activity.class).setup().get();
		LCMUpdateDialog d = new LCMUpdateDialog(b, 600, 400);
		assertNotSame(first, LCMUpdateDialog.getInstance(b));
		d.showDialog(null, "修复已知问题", null, null, null, null, false);
		assertTrue(d.isShowing());
	}

	/** Init with a forced update, its dialog confirmed, and the download service run as Android runs it. */
	private Activity startUpdate(String forceUpdate) {
		App.admin("lcm_force_update", forceUpdate);
		Activity a = Sdk.activity();
		LCMSDK.init(a, ev);
		App.until(() -> ev.update != null);
		ev.update.showDefaultUI();
		App.until(() -> LCMUpdateDialog.getInstance(a).isShowing());
		LCMUpdateDialog d = LCMUpdateDialog.getInstance(a);
		assertEquals(View.GONE, d.findViewById(R.id.update_button_negative).getVisibility());
		d.findViewById(R.id.update_button_positive).performClick();
		App.until(() -> shadowOf(a.getApplication()).peekNextStartedService() != null);
		Intent service = shadowOf(a.getApplication()).getNextStartedService();
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
		return a;
	}

	/** Login asks for an activation code; a wrong one is asked again, the right one logs in. */
	@Test
	public void activationCode() {
		App.admin("lcm_activation_code", "JH2024");
		LCMSDK.init(Sdk.activity(), ev);
		Sdk.oneClick();
		App.until(() -> ev.activations == 1);
		activate("WRONG1");
		App.until(() -> ev.activations == 2);
		assertNull(ev.token);
		activate("JH2024");
		App.until(() -> ev.token != null);
	}

	private void activate(String code) {
		ev.activation.showDefaultUI(null);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.activate_code_input)).setText(code);
		d.findViewById(R.id.activate_button_positive).performClick();
	}

	/** A new lid for the store account, the list of its lids, and back to the first one. */
	@Test
	public void lids() {
		Activity a = Sdk.login(ev);
		long first = ev.user.getUserId();
		List<User> after = new ArrayList<>();
		LCMSDK.resetUser(a, (b, u, token, error) -> after.add(u));
		App.until(() -> after.size() == 1);
		assertNotEquals(first, after.get(0).getUserId());
		assertEquals(after.get(0).getUserId(), LCMSDK.getCurrentUser().getUserId());

		List<IdBean> lids = new ArrayList<>();
		LCMSDK.getAllUserIds(a, (list, error) -> lids.addAll(list));
		App.until(() -> lids.size() == 2);
		assertEquals(1, lids.get(1).getStatus());

		LCMSDK.switchUser(a, String.valueOf(first), (b, u, token, error) -> after.add(u));
		App.until(() -> after.size() == 2);
		assertEquals(first, after.get(1).getUserId());
	}

	/** A message that came before login is delivered at login; later ones at once; the token reaches the platform. */
	@Test
	public void push() {
		Activity a = Sdk.activity();
		LCMSDK.init(a, ev);
		App.until(Sdk::pickerShown);
		GooglePushMessageProvider.post("体力已回满", "{\"type\":1}");
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		App.until(() -> shadowOf(nm).size() == 1);
		Sdk.oneClick();
		App.until(() -> ev.remoteMessages.size() == 1);
		assertEquals("体力已回满|{\"type\":1}", ev.remoteMessages.get(0));
		assertEquals(0, shadowOf(nm).size());
		App.until(() -> user().extra.get("deviceToken") != null);
		GooglePushMessageProvider.post("活动开始", "{}");
		App.until(() -> ev.remoteMessages.size() == 2);
	}

	/** The ad provider /auth/init names starts the Adjust SDK after login. */
	@Test
	public void adjustStartsAfterLogin() {
		App.admin("lcm_advs", "[{\"advType\":\"adjust\",\"advParams\":{\"appToken\":\"q2w3e4r5t6y7\"}}]");
		Sdk.login(ev);
		assertTrue(LCMSDK.advTypeList.contains("adjust"));
		assertTrue(Adjust.isEnabled());
	}

	/** Quit goes through the store provider to onQuitComplete. */
	@Test
	public void quit() {
		LCMSDK.init(Sdk.activity(), ev);
		App.until(Sdk::pickerShown);
		LCMSDK.quit();
		App.until(() -> ev.quit != null);
	}

	/** A frozen account: the 409 "0" of session create is a temporary freeze. */
	@Test
	public void temporaryFreeze() {
		App.admin("lcm_freeze", "temporary");
		LCMSDK.init(Sdk.activity(), ev);
		Sdk.oneClick();
		App.until(() -> ev.sessionError != null);
		assertEquals(LCMError.ErrorType.AUTH_USER_FREEZE_TEMPORARY, ev.sessionError.getErrorType());
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
