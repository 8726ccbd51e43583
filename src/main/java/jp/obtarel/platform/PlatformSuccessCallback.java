/*
 * Abstract base whose callback methods all do nothing by default. A subclass overrides only those
 * a given platform call reports through.
 */
package jp.obtarel.platform;

import java.util.List;

public abstract class PlatformSuccessCallback {
	private static final String TAG = "PlatformSuccessCallback";
    public void onCancel(){
    	// do nothing
    }
    public void onDismiss() {
    }
    /**
     * These onSuccess overloads are chosen by the static argument type. For example,
     * onSuccess(true) calls the boolean version and onSuccess(3) calls the int version.
     */
    public void  onSuccess() {
    }
    public void onError(PlatformError error) {
    }
    public void  onSuccess(boolean success) {
    }
    public void  onSuccess(PlatformUser user) {
    }
    public void  onSuccess(String result) {
    }
    public void onSuccess(List<String> users) {
    }
    public void onInviteSent(List<String> inviteSends) {
    }
    public void onSuccess(PlatformTransaction transaction) {
        
    }
    public void onSuccess(int status) {
        
    }
}
