/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.garverix;

final class EmptyHolder {}
