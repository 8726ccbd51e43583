/*
 * Empty type used as the argument of PlatformSuccessCallback.onError.
 */
package jp.obtarel.platform;

public class PlatformError {

}
