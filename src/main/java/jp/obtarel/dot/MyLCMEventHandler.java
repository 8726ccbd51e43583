/*
 * Handles callbacks from the LCMSDK event handler interface: login, session updates and errors,
 * logout, quit, app updates, announcements, activation and remote messages. Session and init
 * errors show a non-cancelable dialog. Its positive button starts SDK initialization again and its
 * negative button finishes the app controller. The dialog is kept in one field so that later
 * callbacks (session update, announcement, activation, init error) can close it first. The
 * isFirstOnSessionUpdateComplete flag gates both the one-time setup after login and the
 * session-error dialog; onLoginComplete clears it and onExit sets it again. Successful session
 * callbacks refresh the user, the id bean and the bundle list held by LcmPurchaseMgr.
 */
package jp.obtarel.dot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.obtarel.msg.MessageMgr;
import com.sydelix.g10000003.denacn.R;
import com.sydelix.lcm.localnotification.LocalNotification;
import com.sydelix.lcm.localnotification.LocalNotificationManager;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.User;
import com.ralnevan.android.sphybrid.ViewManager;
import com.ralnevan.android.sphybrid.utils.Utils;

import java.util.List;

import jp.obtarel.platform.LcmPurchaseMgr;

public class MyLCMEventHandler implements LCMSDK.EventHandler {
	
	/**
	 * True until the first onLoginComplete runs its one-time setup, and set true again by onExit.
	 * While it is true, session errors other than an occupied session show the retry dialog; once
	 * it is false, onSessionError shows nothing for them.
	 */
	boolean isFirstOnSessionUpdateComplete = true; 
	/**
	 * Holds the last dialog built by onSessionError or onInitError. Each new one overwrites the
	 * reference, so only the latest can be closed by dismissOnSessionErrorDialog.
	 */
	private Dialog onSessionErrorDialog;
	
	@Override
	public void onAnnouncement(LCMAnnouncement announcement) {
		// Any pending session or init error dialog is closed before the announcement UI replaces
		// it.
		dismissOnSessionErrorDialog();
		LCMSDK.shouldBlockResume(true);
		announcement.showDefaultUI(null);
	}

	@Override
	public void onRemoteMessage(String message, String jsonObject) {
		// The message text serves as both ticker and title, the JSON payload becomes the body, and
		// both icon arguments are fixed at 1.
		String tickerText = message;
		String contentTitle = message;
		String contentText = jsonObject;
		int contentIcon = 1;
		int smallIcon = 1;
		// Dividing by 1000 passes the time in seconds since the epoch, not milliseconds.
		long when = System.currentTimeMillis() / 1000;
		boolean showwhen = true;
		boolean autocancel = true;
		LocalNotificationReceiver.callLocalNotification(Dot.getAppController(),when, smallIcon, tickerText, contentTitle, contentText, contentIcon, showwhen,autocancel);
	}

	@Override
	public void onSessionError(final LCMError error) {
		
		// Labels are looked up by resource name at runtime, so these names must exist in the
		// package strings; a missing name gives id 0, which getString rejects with an exception.
		final String ok_button = Dot.getAppController().getResources().getString(Dot
				.getAppController().getResources()
				.getIdentifier("ok_button", "string", Dot.getAppController().getPackageName()));
		final String no_button = Dot.getAppController().getResources().getString(Dot
				.getAppController().getResources()
				.getIdentifier("no_button", "string", Dot.getAppController().getPackageName()));
		final String title = Dot.getAppController().getResources().getString(Dot
				.getAppController().getResources()
				.getIdentifier("session_to_title", "string", Dot.getAppController().getPackageName()));
		
		String msg = "errorCode: " + error.getErrorCode() + "\n" +
				"errorMsg: " + error.getErrorMsg() + "\n" +
				"errorType: " + error.getErrorType();
		
		// An occupied session is reported through the shared utility dialog and never opens the
		// retry dialog.
		if (error.getErrorType() == LCMError.ErrorType.AUTH_SESSION_OCCUPIED) {
			Utils.showDialogOnUiThread(Dot.getAppController(), error);
		}
		else {
			Dot.getAppController().runOnUiThread(new Runnable() {

				@Override
				public void run() {
				}});
			
			// Only before the first login completes does any other error open the retry dialog;
			// after that it is dropped here.
			if(isFirstOnSessionUpdateComplete){
				Dot.getAppController().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The dialog text is mapped from the error code by getLcmErrorMsg.
						String msg = getLcmErrorMsg(error);
						if (error.getErrorType() == LCMError.ErrorType.AUTH_STORE_ACCOUNT_ERROR) {
							msg = getLcmErrorMsg(error);
						}
						
						try {
							// The dialog is stored in the field so that a later callback can
							// dismiss it; a failure while building or showing it is only printed.
							onSessionErrorDialog = new AlertDialog.Builder(Dot.getAppController())
							.setTitle(title)
	                        .setMessage(msg)
	                        .setPositiveButton(ok_button,
	                                new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog,
	                                            int which) {
	                                    	// Retry asks DotBootController to initialize the SDK
	                                    	// again with the app's event handler.
	                                    	DotBootController.initLCMSdk(Dot.getEventHandler());
	                                        dialog.dismiss();
	                                    }
	                                })
	                        .setNegativeButton(no_button,
	                                new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog,
	                                            int which) {
	                                        dialog.dismiss();
	                                        // Declining closes the dialog and finishes the app
	                                        // controller.
	                                        Dot.getAppController().finish();
	                                    }
	                                }).create();
							// Not cancelable, so back or an outside touch cannot close it; the
							// user must choose one of the two buttons.
							onSessionErrorDialog.setCancelable(false);
							onSessionErrorDialog.show();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}

	}

	/**
	 * Registers three daily repeating notifications that share one title and text and differ only
	 * in their first numeric argument (12, 18, 21) and their id (1111, 1110, 1112).
	 */
	private void setLocalNotification() {
		String contentTitle = Dot.getAppController().getResources().getString(R.string.localnotifytitle);
		String contentText = Dot.getAppController().getResources().getString(R.string.localnotifymsg);
		LocalNotification localNotification = new LocalNotification(Dot.getAppController(),
				12, 0,
				contentText,
				contentTitle,
				0);
		LocalNotificationManager.setRepeatingEveryDay(Dot.getAppController(), 1111, localNotification);
		
		LocalNotification localNotification2 = new LocalNotification(Dot.getAppController(), 
				18, 0,
				contentText,
				contentTitle,
				0);
		LocalNotificationManager.setRepeatingEveryDay(Dot.getAppController(), 1110, localNotification2);
		
		LocalNotification localNotification3 = new LocalNotification(Dot.getAppController(), 
				21, 0,
				contentText,
				contentTitle,
				0);
		LocalNotificationManager.setRepeatingEveryDay(Dot.getAppController(), 1112, localNotification3);
	}
	
	/**
	 * Does nothing when no dialog has been built yet or it is already closed.
	 */
	private void dismissOnSessionErrorDialog(){
		if (onSessionErrorDialog != null && onSessionErrorDialog.isShowing()) {
			onSessionErrorDialog.dismiss();
		}
	}
	
	@Override
	public void onSessionUpdate(String token, User user) {
		dismissOnSessionErrorDialog();
		// The platform user may not exist yet; then only the user copy is skipped, and the id bean
		// and bundles are still refreshed.
		if (Dot.getAppController().getPlatformUser() != null) {
			Dot.getAppController().getPlatformUser().setUser(user);
		}

		PlatformProxyUtil.updateIdBean();
		setVcBundles();
	}

	@Override
	public void onLoginComplete(String token, User user) {
		if (Dot.getAppController().getPlatformUser() != null) {
			Dot.getAppController().getPlatformUser().setUser(user);
		}
		// One-time setup after the first login of this run: choose the game CG or the up view,
		// refresh the id bean, clear the flag, then schedule the reminders.
		if(isFirstOnSessionUpdateComplete){
			SharedPreferences pref = Dot.getAppController().getPreferences();
			// Defaults to false on a fresh install and is written true right after the CG is
			// queued, so only the first login ever plays it.
			boolean firstInstallDone = pref.getBoolean("isFirstInstall", false);
			if (!firstInstallDone) {
				Dot.getAppController().runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// 先展示启动cg
						Dot.getAppController().showGameCg(true);
						// The splash is hidden on the UI thread, while the CG itself is started on
						// the GL thread.
						Dot.getAppController().hideAndUnloadGameSplash();
						Dot.getAppController().runOnGLThread(new Runnable(){

							@Override
							public void run() {
								Dot.startGameCG();
							}
							
						});

					}
				});
				SharedPreferences.Editor editor = pref.edit();  
				editor.putBoolean("isFirstInstall", true);  
				// commit writes synchronously, so the flag is stored before this callback returns.
				editor.commit(); 
			} else {
				// Later installs skip the CG, show the up view and ask for the server list through
				// a message.
				ViewManager.getInstance().showUpView();
				MessageMgr.getInstance().sendMsg("_server_list");
			}
			PlatformProxyUtil.updateIdBean();
			isFirstOnSessionUpdateComplete = false;
			setLocalNotification();
		}		
		// Link info is fetched on every login, not only the first. On success the list goes to
		// LcmPurchaseMgr; on failure the error is shown in a dialog.
		user.getLinkInfo(Dot.getAppController(), new User.GetLinkInfoCallback() {
			@Override
			public void onComplete(List<SocialInfo> list, LCMError error) {
				if (error != null) {
					Utils.showDialogOnUiThread(Dot.getAppController(), error);
				} else {
					LcmPurchaseMgr.getInstance().setLinkInfo(list);
				}

			}
		});
	}

	@Override
	public void onLogoutComplete(String playerExtension) {
		// Tears down the session, switches back to the server list and its login view, clears the
		// purchase id beans, then starts a new SDK login at once.
		Dot.getAppController().onLogout();
		DotLoginSession.tryLogout(Dot.getAppController());
		ViewManager.getInstance().showServerListView();
		Dot.getAppController().getServerListView().showView();
		Dot.getAppController().showServerView();
		Dot.getAppController().getServerListView().loginView();
		Dot.getAppController().getServerListView().upDateServerView();
		LcmPurchaseMgr.getInstance().resetIdBeanList();
		LCMSDK.login();
	}

	@Override
	public void onQuitComplete(String playerExtension) {
		Dot.getAppController().onExit();
	}

	@Override
	public void onUpdate(LCMUpdater updater) {
		LCMSDK.shouldBlockResume(true);

		// Any difference between the installed version and the updater's target, not only an older
		// install, opens the update dialog with a fixed download path. Equal versions let the SDK
		// continue.
		String appVersion = Dot.getLcmApplication().loadAppInfo(Dot.getAppController()).get("appVersion");
		if (!(appVersion.equals(updater.getTargetAppVersion()))) {
			updater.setTargetFilePath("/sdcard/dwonload/tktw.apk");
			PlatformProxyUtil.showUpdateDialog(Dot.getAppController(),updater);
		}
		else {			
			updater.continueProcessing();
		}			
	}

	@Override
	public void onInitError(final LCMError error) {
		// Replaces any open error dialog with one that has fixed text; only a store account error
		// changes the message.
		dismissOnSessionErrorDialog();
		Dot.getAppController().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {	
				String msg = "网络错误. 重试?";
				if (error.getErrorType() == LCMError.ErrorType.AUTH_STORE_ACCOUNT_ERROR) {
					msg = "验证错误. 重试?";
				}
				try {
					onSessionErrorDialog = new AlertDialog.Builder(Dot.getAppController())
					.setTitle("信息")
					.setMessage(msg)
					.setPositiveButton("重试",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Retry calls LCMSDK.init directly, while the session error
									// dialog goes through DotBootController.
									LCMSDK.init(Dot.getAppController(), Dot.getEventHandler());
									dialog.dismiss();
								}
							})
							.setNegativeButton("关闭",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
											Dot.getAppController().finish();
										}
									}).create();
					onSessionErrorDialog.setCancelable(false);
					onSessionErrorDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	/**
	 * Maps SDK error codes to string resource names: 100–114 auth, 200–209 bank, 301 update, 401
	 * unknown, 900–904 parameter, network and social init. Every listed case and the default
	 * assign the result. For example, code 104 yields the auth_store_account_error string, and
	 * code 500 yields "errorCode: 500" followed by the message on a second line.
	 */
	public String getLcmErrorMsg(LCMError error){
		
		String msg = getStringRes("lcm_network_error");
		switch (error.getErrorCode()){
			case 100:
				msg = getStringRes("auth_store_credential_error");
				break;
			case 101:
				msg = getStringRes("auth_store_type_error");
				break;
			case 102:
				msg = getStringRes("auth_session_error");
				break;
			case 103:
				msg = getStringRes("auth_social_account_error");
				break;
			case 104:
				msg = getStringRes("auth_store_account_error");
				break;
			case 105:
				msg = getStringRes("auth_get_link_info_error");
				break;
			case 106:
				msg = getStringRes("auth_link_account_error");
				break;
			case 107:
				msg = getStringRes("auth_load_account_error");
				break;
			case 108:
				msg = getStringRes("auth_session_occupied");
				break;
			case 109:
				msg = getStringRes("auth_store_provider_error");
				break;
			case 110:
				msg = getStringRes("auth_push_message_provider_error");
				break;
			case 111:
				msg = getStringRes("auth_unlink_account_error");
				break;
			case 112:
				msg = getStringRes("auth_get_allid_error");
				break;
			case 113:
				msg = getStringRes("auth_reset_lid_error");
				break;
			case 114:
				msg = getStringRes("auth_switch_lid_error");
				break;
			case 200:
				msg = getStringRes("bank_create_order_error");
				break;
			case 201:
				msg = getStringRes("bank_get_vcbundle_error");
				break;
			case 202:
				msg = getStringRes("bank_notify_error");
				break;
			case 203:
				msg = getStringRes("bank_purchase_success_with_notify_error");
				break;
			case 204:
				msg = getStringRes("bank_purchase_failure_with_notify_error");
				break;
			case 205:
				msg = getStringRes("bank_purchase_failure_with_notify_success");
				break;
			case 206:
				msg = getStringRes("bank_purchase_cancel_with_notify_error");
				break;
			case 207:
				msg = getStringRes("bank_purchase_cancel_with_notify_success");
				break;
			case 208:
				msg = getStringRes("bank_get_current_balance_error");
				break;
			case 209:
				msg = getStringRes("bank_get_pay_way_error");
				break;
			case 301:
				msg = getStringRes("update_download_error");
				break;
			case 401:
				msg = getStringRes("unknown_error");
				break;
			case 900:
				msg = getStringRes("parameter_error");
				break;
			case 901:
				msg = getStringRes("lcm_network_error");
				break;
			case 902:
				msg = getStringRes("lcm_network_error");
				break;
			case 903:
				msg = getStringRes("lcm_network_error");
				break;
			case 904:
				msg = getStringRes("init_social_provider_error");
				break;
			default:
				msg = "errorCode: " + error.getErrorCode() + "\n" +
						"errorMsg: " + error.getErrorMsg();
		}
		return msg;
	}
	
	/**
	 * Resolves a string by resource name through getIdentifier; an unknown name gives id 0, which
	 * getString rejects with an exception.
	 */
	private String getStringRes(String name){
		String msg = Dot.getAppController().getResources().getString(Dot.getAppController().getResources()
				.getIdentifier(name,"string", Dot.getAppController().getPackageName()));
		return msg;
	}

	@Override
	public void onActivation(LCMActivation activation) {
		// Closes any error dialog before the activation UI is shown.
		dismissOnSessionErrorDialog();
		activation.showDefaultUI(null);
	}
	
	/**
	 * Fetches the bundles asynchronously. A successful result replaces the list in LcmPurchaseMgr;
	 * an error leaves the previous list untouched and shows a dialog.
	 */
	public void setVcBundles() {
		VCBundle.getAsList(Dot.getAppController(), new VCBundle.VCBundleCallback() {
			@Override
			public void onComplete(List<VCBundle> list, LCMError error) {
				if (error == null) {
					LcmPurchaseMgr.getInstance().setVcBundleList(list);
				}
				else {
					Utils.showDialogOnUiThread(Dot.getAppController(), error);
				}
			}
		});
	}


	/**
	 * Sets the first-login flag again, so the next login in the same process repeats the one-time
	 * setup.
	 */
	public void onExit() {
		isFirstOnSessionUpdateComplete = true;
	}
}
