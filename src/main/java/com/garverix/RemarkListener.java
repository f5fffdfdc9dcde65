/*
 * Callback that receives the remark text once the user has entered it.
 */
package com.garverix;

public interface RemarkListener {
    public void onRemarkEntered(String remark);
}
