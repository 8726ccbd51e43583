/*
 * Holds no data and serves as the argument type of one onSuccess overload.
 */
package jp.obtarel.platform;

public class PlatformTransaction {

}
