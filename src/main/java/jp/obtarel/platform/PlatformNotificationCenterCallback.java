package jp.obtarel.platform;

/**
 * Observer of a platform notification, such as the user logging out.
 */
public abstract class PlatformNotificationCenterCallback {
	public abstract void onPlatformNotificationReceived(PlatformNotification notification);
}
