/*
 * Names six actions, from closing the activity to returning to the map.
 */
package com.garverix;

enum MarkInfoAction {
    
    CLOSE_ACTIVITY,
    TOOLBAR_SAVE,
    PREV_MARK,
    NEXT_MARK,
    READONLY_ON,
    RETURN_MAP
}
