/*
 * Enum without constants. ServerType.values() returns an empty array.
 */
package jp.obtarel.platform;

public enum ServerType {
    ;
}
