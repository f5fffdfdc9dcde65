/*
 * An empty final class with no fields or methods.
 */
package com.garverix;

public final class AppConstants {
}
