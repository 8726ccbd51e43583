package com.sydelix.lcm.pushmessageprovider;

import android.app.Activity;

import com.sydelix.lcm.sdk.LCMLog;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the push message providers. getInstance loads the provider class named for the push
 * type by reflection (constructor (Activity)) and caches one instance per type.
 */
public abstract class PushMessageProvider {

    private static final String TAG = PushMessageProvider.class.getSimpleName();

    private static Map<String, PushMessageProvider> insMap = new HashMap<String, PushMessageProvider>();

    private static final Map<String, String> classMap = new HashMap<String, String>();

    static {
        classMap.put("google", "com.sydelix.lcm.pushmessageprovider.google.GooglePushMessageProvider");
    }

    /**
     * @param type "google" or "baidu"
     * @return null when no provider class of that type can be instantiated
     */
    public static PushMessageProvider getInstance(Activity activity, String type) {
        PushMessageProvider instance = insMap.get(type);
        if (instance == null) {
            String className = classMap.get(type);
            LCMLog.d(TAG, "className=" + className);
            try {
                Class<?> clazz = Class.forName(className);
                Constructor<?> constructor = clazz.getConstructor(Activity.class);
                instance = (PushMessageProvider) constructor.newInstance(activity);
                insMap.put(type, instance);
            } catch (Exception e) {
                LCMLog.e(TAG, "Can not instantiate push message provider. type=" + type, e);
            }
        }
        return instance;
    }

    public abstract void onCreate(Activity activity);

    public abstract void onResume(Activity activity);

    public abstract void onDestroy(Activity activity);

    /**
     * Stops delivering messages to the listener, for example after logout.
     */
    public abstract void stopWork(Activity activity);

    /**
     * Starts the push service: the device token comes through onDeviceTokenRefresh and messages
     * through onMessageReceived.
     */
    public abstract void initPushNotification(Activity activity, PushMessageListener listener);

    public interface PushMessageListener {
        void onMessageReceived(String from, String message, String extras);

        void onDeletedMessages();

        void onMessageSent(String msgId);

        void onSendError(String msgId, String error);

        void onDeviceTokenRefresh(String deviceToken);
    }
}
