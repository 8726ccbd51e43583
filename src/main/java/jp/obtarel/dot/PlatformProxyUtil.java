/*
 * Static glue between the Dot activity and PlatformProxy. It forwards activity lifecycle events
 * and runs platform login with a 5-minute watchdog and one shared success/error/cancel listener.
 * It shows resource-based alert dialogs whose OK button sends "_server_list" through MessageMgr,
 * and it drives the app-update download dialog and notification. It also wraps the user SDK's
 * account link, unlink, switch, reset and load calls. All state lives in static fields that
 * several methods read and write. These are the login flags, the timeout flag, mWebViewClient (the
 * target of every registerCallback reply) and the progress dialog and notification objects.
 */
package jp.obtarel.dot;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtarel.msg.MessageMgr;
import com.obtarel.version.VersionMgr;
import com.sydelix.lcm.R;
import com.sydelix.lcm.http.LCMStringRequest;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.ViewManager;
import com.ralnevan.android.sphybrid.utils.Utils;

import java.util.List;
import java.util.Locale;

import jp.obtarel.platform.LcmPurchaseMgr;
import jp.obtarel.platform.PlatformError;
import jp.obtarel.platform.PlatformProxy;
import jp.obtarel.platform.PlatformSuccessCallback;
import jp.obtarel.platform.PlatformTrackingReceiver;
import jp.obtarel.platform.PlatformUser;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformProxyUtil {
	private static final String TAG = "PlatformProxyUtil";
	
	/**
	 * Notification builder read by showUpdateAppNotificationProgress and dismissDialog; while it
	 * is null and a progress dialog exists, download progress goes to the dialog instead.
	 */
	private static NotificationCompat.Builder builder;
	/**
	 * Created lazily by showAppUpdateProgressDialog and then reused, so every download shares one
	 * dialog.
	 */
	private static ProgressDialog progressDialog;
	private static NotificationManager mNotificationManager;
	
	/**
	 * A positive value means a web page is waiting for the login result. The listener replies
	 * under this id with a status JSON and resets it to 0, so each request is answered once.
	 */
	public static int LoginCallbackId = 0;
	/**
	 * Latches true on the first non-JP success, so later onSuccess calls skip the splash and page
	 * load. Once true, onError no longer shows the error alert.
	 */
	public static boolean loginSuccess = false;
	/**
	 * Set true on every successful login and false when an IGR login is cancelled.
	 */
	public static boolean LoggedIn = false;
	/**
	 * On a JP success with no waiting web callback, selects the start page URL instead of the
	 * stored try-login URL, then is cleared.
	 */
	public static boolean EasyLogin = false;
	
	/**
	 * Single listener built on first use and reused by every later login. It keeps the Dot
	 * instance it was first built with.
	 */
	static PlatformSuccessCallback mPlatformProxy;
	
	/**
	 * The lifecycle hooks below pass straight through to PlatformProxy.
	 */
	public static void start(Dot activity) {
		PlatformProxy.start();
	}

	public static void pause(Dot activity) {
		PlatformProxy.pause();
	}

	public static void resume(Dot activity) {
		PlatformProxy.resume();
	}

	public static void stop(Dot activity) {
		PlatformProxy.stop();
	}

	public static void restart(Dot activity) {
		PlatformProxy.restart();
		// The listener is registered again after the proxy restarts, binding it to the activity
		// passed here.
		setRalnevanPlatformListener(activity);
	}

	public static void destroy(Dot activity) {
		PlatformProxy.destroy();
	}

	public static void intent(android.content.Intent intent) {
		PlatformProxy.Intent(intent);
	}

	public static void ActivityResult(int requestCode, int resultCode,
			Intent data) {
		PlatformProxy.ActivityResult(requestCode, resultCode, data);
	}

	public static void quit() {
		PlatformProxy.quit();
	}

	public static void conf(Configuration config) {
		PlatformProxy.conf(config);
	}
	
	/**
	 * resetLoginStatus
	 */
	public static void clearLoginFlags() {
		// Restores the initial values: no page waiting for a reply, and the next non-JP success
		// runs the full first-login path again.
		PlatformProxyUtil.LoginCallbackId = 0;
		PlatformProxyUtil.loginSuccess = false;
		PlatformProxyUtil.LoggedIn = false;
		PlatformProxyUtil.EasyLogin = false;
	}
	
	/**
	 * Starts platform tracking and the platform proxy.
	 */
	public static void executePlatformLogin(final Dot appController){
		// Tracking is started before the proxy. No listener is installed here; tryPlatformLogin
		// and restart do that.
		PlatformTrackingReceiver.onStart(appController);
		PlatformProxy.start();
	}
	
	private static void setRalnevanPlatformListener(final Dot appController){
		// Built only when absent, so repeated logins reuse one callback object.
		if(mPlatformProxy == null){
			mPlatformProxy = new PlatformSuccessCallback() {
				public void onSuccess() {
					DotCrittercism.Log.i(TAG, "platformLogin() " + "onSuccess " + loginSuccess);
					// Clearing the flag makes the pending 5-minute watchdog find it false and show
					// no alert.
					timeout = false;
					LoggedIn = true;
					
					// JP: either answer the waiting web page or, when none waits, finish login by
					// loading a page.
					if (PlatformProxy.isJP()) {
						if (LoginCallbackId > 0) {
							String status = "{\"status\":\"LoginComplete\"}";
							mWebViewClient.registerCallback(LoginCallbackId, status);
							LoginCallbackId = 0;
						} else {
							// EasyLogin true loads AppConfig's start page; false loads the URL
							// stored by tryPlatformLogin.
							DotLoginSession.onLoginComplete(appController, EasyLogin ? AppConfig.getStartPageURL() : DotLoginSession.getTryLoginURL());	
							EasyLogin = false;
						}
					} else {
						// Non-JP: only the first success loads the page; repeats only update
						// LoggedIn and send analytics.
						if (loginSuccess == false) {
							loginSuccess = true;

							// getIdentifier returns 0 when no drawable named "title" exists, so
							// the splash is used only if that drawable exists and gameSplash is
							// set.
							int resId = appController.getResources().getIdentifier("title", "drawable", appController.getPackageName());
							if (resId > 0 && appController.gameSplash != null) {
								DotCrittercism.Log.i(TAG, "platformLogin() " + "gameSplash");
													
								ViewManager.getInstance().showSplashScreen();
								DotLoginSession.onLoginComplete(appController, DotLoginSession.getTryLoginURL());
								// The splash stays up for 3 * 1000 = 3000 ms while the login page
								// loads, then is hidden and unloaded.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										DotCrittercism.Log.i(TAG, "platformLogin() " + "url");
										appController.hideAndUnloadGameSplash();
									}
								}, 3 * 1000);
							} else {
								DotLoginSession.onLoginComplete(appController, DotLoginSession.getTryLoginURL());
							}
								
						}
					}
					
					// Analytics events here and in the other callbacks are sent only when the
					// tracker is usable.
					if (GASDKBridge.canUseGaTracker()) {
						GASDKBridge.sendCreateEvent("ralnevan_login", "complete", "", 0);
					}
				}

				@Override
				public void onError(PlatformError error) {
					timeout = false;
					// Errors after a successful login are not shown to the user, only reported to
					// analytics.
					if(loginSuccess == false){
						showLoginErrorAlert(appController, DotLoginSession.getTryLoginURL());
					}
					
					if (GASDKBridge.canUseGaTracker()) {
						GASDKBridge.sendCreateEvent("ralnevan_login", "error", error.toString(), 0);
					}
				}
				
				@Override
				public void onCancel() {
					timeout = false;
					// IGR: a cancel reports LoginCancel to a waiting page. Other regions show the
					// need-login alert, whose OK sends "_server_list".
					if (PlatformProxy.isJP_IGR()) {
						LoggedIn = false;
						if (LoginCallbackId > 0) {
							String status = "{\"status\":\"LoginCancel\"}";
							mWebViewClient.registerCallback(LoginCallbackId, status);
							LoginCallbackId = 0;
						}
					} else {
						showNeedLoginAlert(appController, DotLoginSession.getTryLoginURL());
					}
					
					if (GASDKBridge.canUseGaTracker()) {
						GASDKBridge.sendCreateEvent("ralnevan_login", "error", "User canceled", 0);
					}
			    }
			};
		}
		// Registered on every call, even when the callback object is reused, so the proxy is given
		// the activity passed in this time.
		PlatformProxy.setPlatformProxyListener(appController, mPlatformProxy);
	}

	/**
	 * try to do platform login
	 */
	public static void tryPlatformLogin(final Dot appController, final String url) {
		// The timeout flag allows only one pending watchdog at a time. It is cleared by onSuccess,
		// onError, onCancel and the session alert's OK button.
		if (timeout == false) {
			timeout = true;
			// show the login timeout alert if login has not finished within 5 minutes
			new android.os.Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Checked when the delay expires; a success, error, cancel or OK on the
					// session alert before then leaves it false and nothing is shown.
					if (timeout) {
						handler.post(new Runnable(){
							@Override
							public void run() {
								showLoginSessionErrorAlert(appController, url);
							}
						});
					}
				}
			}, 5 * 60 * 1000);
		}
		
		// The listener must be in place before checkLoginStatus and platformLogin so their results
		// reach it.
		setRalnevanPlatformListener(appController);
		PlatformProxy.checkLoginStatus();
		PlatformProxy.platformLogin(appController, mPlatformProxy);
		// Listener callbacks read the URL through getTryLoginURL, which returns this url only
		// after this line has run.
		DotLoginSession.setTryLoginURL(url);
		if (GASDKBridge.canUseGaTracker()) {
			GASDKBridge.sendCreateEvent("ralnevan_login", "required", "start", 0);
		}
	}
	
	public static void tryPlatformLogout(final Dot appController) {
		DotLoginSession.didLogout(appController);
	}

	public static void executeUserUpgrade(Dot appController, final int callbackId) {
		DotCrittercism.enterFunction();
		// Replies "{success:true}" or "{success:false}" under callbackId. Locale.US keeps the %b
		// output fixed whatever the device locale.
		PlatformProxy.userUpgrade(appController, new PlatformSuccessCallback() {
			@Override
			public void onSuccess() {
				call(true);
			}

			public void onError(PlatformError error) {
				call(false);
			}
			
			private void call(boolean status) {
				String fmt = "{success:%b}";
				String args = String.format(Locale.US, fmt, status);
				mWebViewClient.registerCallback(callbackId, args);
			}
		});
	}
	
	public static void peopleGetCurrentUser(Dot appController, final int callbackId) {
		DotCrittercism.enterFunction();
		// Only onError sends a reply, "{success:false}"; the success overrides do nothing.
		PlatformProxy.getCurrentUser(new PlatformSuccessCallback() {
			@Override
			public void onSuccess() {
			}
			
			public void onSuccess(PlatformUser user) {
			}

			@Override
			public void onError(PlatformError error) {
				mWebViewClient.registerCallback(callbackId, "{success:false}");
			}
		});
	}
	
	public static void showLoginErrorAlert(Dot appController, final String url) {
		DotCrittercism.enterFunction();
		// Pressing OK on the network alert runs this and sends "_server_list".
		Runnable retry = new Runnable() {
			@Override
			public void run() {
				MessageMgr.getInstance().sendMsg("_server_list");
			}
		};
		
		showNetworkErrorAlert(appController, retry);
	}
	
	static void showNeedLoginAlert(final Dot appController, final String url) {
		DotCrittercism.enterFunction();
		// Strings are looked up by name at run time. If one is missing, getIdentifier returns 0
		// and getString throws Resources.NotFoundException.
		String title = appController.getResources().getString(appController.getResources().getIdentifier("need_login_title", "string", appController.getPackageName()));
		String okTitle = appController.getResources().getString(appController.getResources().getIdentifier("ok_button", "string", appController.getPackageName()));
		String message = appController.getResources().getString(appController.getResources().getIdentifier("need_login_message", "string", appController.getPackageName()));
		try {
			// Not cancelable, so only the OK button closes it. A BadTokenException, raised when
			// the activity's window is no longer valid, is caught, and then no dialog appears.
			new AlertDialog.Builder(appController).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MessageMgr.getInstance().sendMsg("_server_list");
				}
			}).show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts null and must be assigned before any path calls registerCallback: the login listener,
	 * executeUserUpgrade, peopleGetCurrentUser or callCallbackWebView.
	 */
	public static DotWebViewClient mWebViewClient = null;
	/**
	 * Shared network-error dialog; the caller decides what OK does through retry.
	 */
	public static void showNetworkErrorAlert(final Dot appController, final Runnable retry) {
		DotCrittercism.enterFunction();
		String title = appController.getResources().getString(appController.getResources().getIdentifier("network_error_title", "string", appController.getPackageName()));
		String okTitle = appController.getResources().getString(appController.getResources().getIdentifier("ok_button", "string", appController.getPackageName()));
		String message = appController.getResources().getString(appController.getResources().getIdentifier("network_error_message", "string", appController.getPackageName()));
		try {
			new AlertDialog.Builder(appController).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					retry.run();
				}
			}).show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created when the class is initialized and bound to that thread's Looper. It runs the delayed
	 * splash hide and the watchdog alert.
	 */
	static final Handler handler = new Handler();
	/**
	 * True while a login watchdog is armed; tryPlatformLogin sets it and the login callbacks clear
	 * it.
	 */
	static boolean timeout = false;

	static void showLoginSessionErrorAlert(final Dot appController, final String url) {
		DotCrittercism.enterFunction();
		String title = appController.getResources().getString(appController.getResources().getIdentifier("login_to_title", "string", appController.getPackageName()));
		String okTitle = appController.getResources().getString(appController.getResources().getIdentifier("ok_button", "string", appController.getPackageName()));
		String message = appController.getResources().getString(appController.getResources().getIdentifier("login_to_message", "string", appController.getPackageName()));
		try {
			new AlertDialog.Builder(appController).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Clearing the flag lets the next tryPlatformLogin arm a fresh watchdog.
					timeout = false;
					MessageMgr.getInstance().sendMsg("_server_list");
				}
			}).show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same dialog pattern as the other alerts, with the session-timeout strings; OK only sends
	 * "_server_list".
	 */
	public static void showGameSessionErrorAlert(final Dot appController, final String url) {
		DotCrittercism.enterFunction();
		String title = appController.getResources().getString(appController.getResources().getIdentifier("session_to_title", "string", appController.getPackageName()));
		String okTitle = appController.getResources().getString(appController.getResources().getIdentifier("ok_button", "string", appController.getPackageName()));
		String message = appController.getResources().getString(appController.getResources().getIdentifier("session_to_message", "string", appController.getPackageName()));
		try {
			new AlertDialog.Builder(appController).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					MessageMgr.getInstance().sendMsg("_server_list");
				}
			}).show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
	}

	public static void callCallbackWebView(String requestURL,int callbackId){
	 // The string given is sent as the reply payload for callbackId.
	 mWebViewClient.registerCallback(callbackId, requestURL);
	}
	/**
	 * 显示更新窗
	 * @param updater
	 */
	public static void showUpdateDialog(final Dot dot, final LCMUpdater updater){
		
		// If canSkip, a negative button continues without updating. The positive button then also
		// calls continueProcessing before downloading, so the app keeps going during a skippable
		// download.
		final String description = updater.getDescription();
        final boolean canSkip = updater.isCanSkip();
        final AlertDialog.Builder builder = new AlertDialog.Builder(dot);
        builder.setTitle("有新版本");
        builder.setMessage(description);
        if(canSkip){
        	builder.setNegativeButton( "取消", new DialogInterface.OnClickListener() 
            {
                public void onClick( DialogInterface dialog, int which)
                {
                	updater.continueProcessing();
                }
            });
        }
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(canSkip){
					updater.continueProcessing();
				}
				PlatformProxyUtil.showAppUpdateProgressDialog(description);
				// Progress is reported as a whole percent to VersionMgr. When the sizes match, the
				// MD5 is checked, the dialog closed, and the package installed only if the check
				// passes.
				updater.download( 
						new LCMUpdater.ProcessChangeListener() {
						
							@Override
							public void onProcessChange(long totalSize, long currentSize)
							{
								Log.d(TAG, "downloading. currentSize: " + currentSize + "; totalSize: " + totalSize);

								// 更新下载进度
								if (currentSize != 0 && currentSize < totalSize) {
									float percentage = (float) currentSize / (float) totalSize * 100;
									int rate = (int) percentage;
									VersionMgr.updateAppProgress(rate);
								}

								if (totalSize == currentSize) {
									boolean isOk = updater.checkMd5();
									dismissDialog();
									if (isOk) {
										updater.install(Dot.getAppController());
									}

								}
							}

							@Override
							public void onError(LCMError error) {
								Log.e(TAG, "download error. " + error.toString());
								dismissDialog();
								// A failed download closes the progress UI and finishes the
								// activity.
								dot.finish();
							}

				});
			}
		});
        // The dialog is built and shown on the UI thread, so this method may be called from other
        // threads.
        dot.runOnUiThread( new Runnable()
        {

            public void run()
            {
                AlertDialog dialog = builder.create();
                dialog.setCancelable(false);
                dialog.show();
            }
        });
	}
	
	/**
     * 关闭progressbar
     */
    public static void dismissDialog() {
        // The dialog is closed only when it exists and is visible, so calling this twice is
        // harmless.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog.dismiss();
        }

        if (builder != null && mNotificationManager != null) {
            Notification no = builder.build();
            no.flags = Notification.FLAG_NO_CLEAR;
            no.flags = Notification.FLAG_AUTO_CANCEL;
            no.contentView = null;
            // Id 1 is the same notification id that showUpdateAppNotificationProgress posts.
            mNotificationManager.cancel(1);
        }
    }
    
    /**
     * 更新apk下载进度条
     * 
     * @param rate
     *            当前下载进度
     */
    public static void showUpdateAppNotificationProgress(int rate) {
       // With no notification builder but an existing progress dialog, the rate goes to the
       // dialog. Every other case takes the notification path, which needs builder and
       // mNotificationManager.
       if (builder == null && progressDialog != null) {
            updateProgressDialog(rate);
        } else {
            Notification no = builder.build();
            no.flags = Notification.FLAG_NO_CLEAR;
            // Below 100 the text and a 0–100 bar are updated. At 100 or more, tapping the
            // notification reopens Dot with extra completed=yes, and FLAG_UPDATE_CURRENT replaces
            // the extras of a matching existing PendingIntent.
            if (rate < 100) {
                builder.setContentText("下载进度：" + rate + "%");
                builder.setProgress(100, rate, false);
            } else {
                no.flags = Notification.FLAG_AUTO_CANCEL;
                no.contentView = null;
                Intent intent = new Intent(Dot.getAppController(),Dot.class);
                intent.putExtra("completed", "yes");
                PendingIntent contentIntent = PendingIntent.getActivity(Dot.getAppController(), 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
                no.setLatestEventInfo(Dot.getAppController(), "下载完成","文件已下载完毕", contentIntent);
            }
            // Posted under id 1, the id dismissDialog cancels.
            mNotificationManager.notify(1, no);
        }
    }


    public static void updateProgressDialog(int rate) {
        // Requires progressDialog to be non-null; showUpdateAppNotificationProgress calls this
        // only when it is.
        progressDialog.setProgress(rate);
    }
    /**
     * 显示更新进度窗
     * @param dec
     */
    public static void showAppUpdateProgressDialog( String dec) {
        if(progressDialog == null){
            progressDialog = new ProgressDialog(Dot.getAppController());
        }
        // A maximum of 100 matches the percentage rates passed to updateProgressDialog.
        progressDialog.setMax(100);
        progressDialog.setTitle("三国志荣耀APK正在下载");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        // Shown only when not already visible, so repeated calls do not stack dialogs.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }
    
    /**
     * 更新idBean
     */
    public static void updateIdBean() {
        Log.d(TAG, "Update IdBeanList because status in IdBean has changed");

        // Asynchronous. On success it replaces the id list in LcmPurchaseMgr that switchUser
        // reads; on error it shows a toast with the SDK message.
        LCMSDK.getAllUserIds(Dot.getAppController(), new LCMSDK.OnGetAllUserIdsComplete() {

            @Override
            public void onComplete(List<IdBean> idBeanList, LCMError error) {
                if (error == null) {
                    LcmPurchaseMgr.getInstance().setmIdBeanList(idBeanList);
                } else {
                    Toast.makeText(Dot.getAppController(),
                            "getAllUserIds error, " + error.getErrorMsg(),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * 获取游戏信息
     */
    public static void fetchGameInfo() {
        String url = "http://api.example/users/auth/create";
        // Sent through the shared VolleyManager queue. The response is parsed as JSON with
        // optString, which yields an empty string for absent keys, and parse failures are only
        // logged.
        LCMStringRequest request = new LCMStringRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                LCMLog.i(TAG, "fetch game info success. response=" + response);
                try {
                    JSONObject jo = new JSONObject(response);
                    String playerId = jo.optString("player_id");
                    String coin = jo.optString("coin");
                } catch (JSONException e) {
                    Log.e(TAG,"can not parse json",e);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG,"fetch game info error",error);
            }
        });
        VolleyManager.getInstance(Dot.getAppController()).onRunHttp(request);
    }
    
    //link帐号
    public static void linkGoogle() {
        // Links the social entry at index 0 of the stored link list; linkFaceBook uses index 1 and
        // needs at least two entries.
        final User mUser = Dot.getAppController().getPlatformUser().getUser();
        final List<SocialInfo> mLinkInfo    = LcmPurchaseMgr.getInstance().getmLinkInfo();
        //link Google
        if (mLinkInfo.size() >= 1) {
            mUser.linkAccount(Dot.getAppController(), mLinkInfo.get(0), new User.LinkAccountCallback() {
                public void onComplete(String socialType, String socialAccount, LCMError error) {
                    if (error == null) {
                        String args = "linkAccount success.\nsocialType: " + socialType +
                                "\nsocialAccount: " + socialAccount;
                        // Success shows a dialog on the app controller. The error path logs the
                        // message and uses showLongToastOnUiThread.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Dot.getAppController());
                        builder.setTitle("Link");
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setMessage(args);
                        builder.create().show();
                    } else {
                        String errorMsg = "linkAccount error.\nuserId: " + mUser.getUserId() +
                                "\nerrorCode: " + error.getErrorCode() +
                                "\nerrorMsg: " + error.getErrorMsg() +
                                "\nerrorType: " + error.getErrorType();
                        Log.e(TAG, errorMsg);
                        Utils.showLongToastOnUiThread(Dot.getAppController(), errorMsg);
                    }
                }
            });
        }

    }
    //linkFaceBook
    public static void linkFaceBook() {
        final User mUser = Dot.getAppController().getPlatformUser().getUser();
        final List<SocialInfo> mLinkInfo    = LcmPurchaseMgr.getInstance().getmLinkInfo();
        //link FaceBook
        if (mLinkInfo != null && mLinkInfo.size() >= 2) {
            mUser.linkAccount(Dot.getAppController(), mLinkInfo.get(1), new User.LinkAccountCallback() {
                public void onComplete(String socialType, String socialAccount, LCMError error) {
                    if (error == null) {
                        String args = "linkAccount success.\nsocialType: " + socialType +
                                "\nsocialAccount: " + socialAccount;
                        AlertDialog.Builder builder = new AlertDialog.Builder(Dot.getAppController());
                        builder.setTitle("Link");
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setMessage(args);
                        builder.create().show();
                    } else {
                        String errorMsg = "linkAccount error.\nuserId: " + mUser.getUserId() +
                                "\nerrorCode: " + error.getErrorCode() +
                                "\nerrorMsg: " + error.getErrorMsg() +
                                "\nerrorType: " + error.getErrorType();
                        Log.e(TAG, errorMsg);
                        Utils.showLongToastOnUiThread(Dot.getAppController(), errorMsg);
                    }
                }
            });
        }

    }
    
    /**
     * which indexes the stored link list. The guard only rejects a null or empty list, so the
     * caller must pass an index within range.
     */
    public static void unLink(final int which) {
        final User mUser = Dot.getAppController().getPlatformUser().getUser();
        final List<SocialInfo> mLinkInfo    = LcmPurchaseMgr.getInstance().getmLinkInfo();

        if (mLinkInfo == null || mLinkInfo.size() < 1) {
            return;
        }
        
        
        mUser.unlinkAccount(Dot.getAppController(), mLinkInfo.get(which), new User.UnlinkAccountCallback() {



            @Override
            public void onComplete(boolean isSuccess, LCMError error) {
                    // On failure, error supplies the code, message and type shown in the toast.
                    if (isSuccess) {
                        String args = "unlinkAccount success.\nsocialType: " + mLinkInfo.get(which).getSocialType();
                                
                        AlertDialog.Builder builder = new AlertDialog.Builder(Dot.getAppController());
                        builder.setTitle("Unlink");
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setMessage(args);
                        builder.create().show();
                        
                    } else {
                        String errorMsg = "unlinkAccount error.\nsocialType: " + mLinkInfo.get(which).getSocialType() +
                                "\nerrorCode: " + error.getErrorCode() +
                                "\nerrorMsg: " + error.getErrorMsg() +
                                "\nerrorType: " + error.getErrorType();
                        Log.e(TAG, errorMsg);
                        Utils.showLongToastOnUiThread(Dot.getAppController(), errorMsg);
                    }
            }
        });

    }
    
    
    public static void resetUser() {
        // On success the id list is refreshed and userAfter becomes the platform user.
        LCMSDK.resetUser(Dot.getAppController(), new LCMSDK.OnResetUserComplete() {

            @Override
            public void onComplete(User userBefore, User userAfter, String accessToken,
                    LCMError error) {
                if (error == null) {
                    PlatformProxyUtil.updateIdBean();
                    String decodedAccessToken = null;
                    if (accessToken != null && accessToken.length() > 0) {
                        String[] atArray = accessToken.split("\\.");
                        if (atArray != null && atArray.length > 0) {
                        }
                    }
                    String s = "accessToken: " + accessToken + "\n\n" + "userBefore:\n" + userBefore.toString()
                            + "\n\nuserAfter:\n" + userAfter.toString() + decodedAccessToken;
                    Dot.getAppController().getPlatformUser().setUser(userAfter);
                }
            }
        });


    }
    
    /**
     * which indexes the list last stored by updateIdBean. Status 1 marks the current user. With [A
     * status 1, B status 0], which=0 only toasts, while which=1 switches to B's lid as a string.
     */
    public static void switchUser(final int which) {
        List<IdBean> mIdBeanList = LcmPurchaseMgr.getInstance().getmIdBeanList();
        if (mIdBeanList == null) {
            return;
        }

        if (mIdBeanList.get(which).getStatus() == 1) {
            String msg = "Current user is already " + mIdBeanList.get(which).getLid() + ", no need to switch";
            Log.e(TAG, msg);
            Utils.showLongToastOnUiThread(Dot.getAppController(), msg);
            return;
        }


        LCMSDK.switchUser(Dot.getAppController(), String.valueOf(mIdBeanList.get(which).getLid()), new LCMSDK.OnSwitchUserComplete()
        {

            public void onComplete(User userBefore, User userAfter, String accessToken, LCMError lcmError)
            {
                if (lcmError == null) {
                    // Refreshed first so the list's statuses reflect the new current user.
                    PlatformProxyUtil.updateIdBean();
                    
                        String args = "switchUser success.\noldUserId: " + userBefore.getUserId() +
                                "\nnewUserId: " + userAfter.getUserId();
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(Dot.getAppController());
                        builder.setTitle("Switch");
                        builder.setIcon(R.drawable.ic_launcher);
                        builder.setMessage(args);
                        builder.create().show();
                    String decodedAccessToken = null;
                    if (accessToken != null && accessToken.length() > 0) {
                        String[] atArray = accessToken.split("\\.");
                        if (atArray != null && atArray.length > 0) {
                        }
                    }
                    String msg = "userBefore:\n" + userBefore.toString()
                            + "\n\nuserAfter:\n" + userAfter.toString() + decodedAccessToken;
                    Log.d(TAG, msg);
                    
                    // The platform user is replaced only when the switch reports no error.
                    Dot.getAppController().getPlatformUser().setUser(userAfter);
                }
            }
            
        });

    }
    
    /**
     * which selects the social entry to load. A oneTimeCode entry has its account overwritten with
     * the user's code before loading. Both branches resume the SDK after success, but only the
     * oneTimeCode branch refreshes the id list.
     */
    public static void loadGame(final int which, String oneTimeCodeInput) {
        final User mUser = Dot.getAppController().getPlatformUser().getUser();
        final List<SocialInfo> mLinkInfo = LcmPurchaseMgr.getInstance().getmLinkInfo();
        // The list must be non-null, and which must be below its size.
        if (mLinkInfo.size() >= 1) {
            
            // Link oneTimeCode
            SocialInfo si = mLinkInfo.get(which);
            if ("oneTimeCode".equalsIgnoreCase(si.getSocialType())) {
                si.setSocialAccount(oneTimeCodeInput);
                mUser.loadAccount(Dot.getAppController(), si, new User.LoadAccountCallback() {

                    public void onComplete(User afterUser, User beforeUser, String accessToken,
                            LCMError error) {
                        if (error == null) {
                            Utils.showLongToastOnUiThread(Dot.getAppController(), "Load account successed.\nFrom " +
                                    beforeUser.getUserId() + " to " + afterUser.getUserId());
                            LCMSDK.resume(Dot.getAppController());
                            PlatformProxyUtil.updateIdBean();
                        } else {
                            Utils.showLongToastOnUiThread(Dot.getAppController(), "Load account error.\n" + error.getErrorMsg());
                        }
                    }
                });

            } else { // Link google or Facebook
                mUser.loadAccount(Dot.getAppController(), si, new User.LoadAccountCallback() {

                    public void onComplete(User newUser, User oldUser, String accessToken,
                            LCMError error) {
                        if (error == null) {
                            Utils.showLongToastOnUiThread(Dot.getAppController(), "Load account successed.\nFrom " +
                                    oldUser.getUserId() + " to " + newUser.getUserId());
                            LCMSDK.resume(Dot.getAppController());
                        } else {
                            Utils.showLongToastOnUiThread(Dot.getAppController(), "Load account error.\n" + error.getErrorMsg());
                        }
                    }
                });
            }

        }


    }
}
