/*
 * A modal progress dialog showing one line of text. A message given to create is stored and
 * applied in onCreate, once the layout exists. setMessage changes the text only after that. The
 * back key is held back, so the dialog cannot be closed with it.
 */
package com.garverix;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.garverix.view.BaseDialog;

public final class LoadingDialog extends BaseDialog {

    private TextView    messageView;
    private String      message;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false without calling super stops both the down and up back events from
        // reaching the dialog.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {            
            return super.dispatchKeyEvent(event);
        }
    }

    public static LoadingDialog create(Context context, String message) {
        // The tag string is passed to BaseDialog.
        return new LoadingDialog("AdjustProcessingDialog", context, message);
    }
    
    public final void setMessage(CharSequence text) {
        // Before onCreate, messageView is null, so the text is dropped and the stored message is
        // not changed either.
        if (messageView != null) {
            messageView.setText(text);
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.adjust_processing);

        messageView = (TextView)findViewById(R.id.tv_backup_process);
        if (message != null) {
            messageView.setText(message);
        }
    }

    private LoadingDialog(String tag, Context context, String message) {
        super(tag, context);
        
        this.message = message;
    }
}
