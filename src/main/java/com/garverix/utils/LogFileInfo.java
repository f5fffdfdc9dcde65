package com.garverix.utils;

/**
 * A log file listed by LogActivity: its name and whether its box is checked.
 */
final class LogFileInfo {
	String name;
	/**
	 * Every file starts unchecked.
	 */
	boolean checked;

	LogFileInfo(String name) {
		this.name = name;
	}
}
