/*
 * Declares no members, so it serves only as a type.
 */
package jp.obtarel.platform;

public class PlatformNotification {
}
