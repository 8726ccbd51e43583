/*
 * Stand-in for the Adjust Android SDK 4.x log levels (com.adjust.sdk.LogLevel), the ones the
 * Adjust advertisement provider uses.
 */
package com.adjust.sdk;

public enum LogLevel {
    DEBUG, INFO
}
