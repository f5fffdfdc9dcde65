/*
 * Named actions that a toolbar entry can trigger.
 */
package com.garverix;

enum ToolbarAction {
	CLOSE_ACTIVITY,
    READONLY_ON,
    PREV_NOTE,
    NEXT_NOTE,
	TOOLBAR_SAVE,
	BROWSE_TRACK,
	EXPORT_TRACK,
	SWITCH_STATISTICS;
}
