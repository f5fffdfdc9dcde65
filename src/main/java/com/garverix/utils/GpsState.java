/*
 * GpsControl states: DISABLED means not monitoring, and FIXED is set when a fresh fix arrives.
 */
package com.garverix.utils;

public enum GpsState {
    UNKNOW, DISABLED, SEARCHING, FIXED
}
