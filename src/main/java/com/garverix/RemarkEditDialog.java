/*
 * Dialog for editing a remark. It shows the current text and a hint in an edit box, and on save it
 * passes the new text, together with the caller's data object, to the edit callback and then
 * closes. Only one such dialog can be open at a time, keyed by a fixed title. Leaving with changed
 * text asks for confirmation before saving.
 */
package com.garverix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garverix.view.BaseDialog;
import com.garverix.view.ConfirmDialog;
import com.garverix.view.EditCallback;

public final class RemarkEditDialog extends BaseDialog {
	/**
	 * 创建备注信息编辑对话框，对话框已打开时返回 null
	 */
	public static RemarkEditDialog create(Context context, String remarkText,
			String hintText, Object data, EditCallback callback) {
		// This fixed title is the key BaseDialog.isOpen checks, so a second create call while one
		// is open returns null.
		String title = "REMARK_EDIT_DIALOG";
		
		if (BaseDialog.isOpen(title))
			return null;

		return new RemarkEditDialog(context, title, remarkText, hintText, data, callback);
	}

	private SharedPreferences prefs;
	private View.OnClickListener buttonClickListener = new SaveCancelClickListener(this);

	String remark;
	EditText remarkEdit;	
	private String hint;
	
	private RemarkEditDialog(Context context, String title, String remarkText,
			String hintText, Object data, EditCallback callback) {
		super(title,context,data,callback);
		// A null remark or hint becomes an empty string, so onCreate and the change check in
		// confirmSave can use both directly.
		if(remarkText == null)
			remark = "";
		else
			remark = remarkText;
		
		if(hintText == null)
			hint = "";
		else
			hint = hintText;
	}
	
	/**
	 * The callback gets the text before remark is updated. Remark then holds the saved text, so
	 * later change checks compare against it.
	 */
	static void saveRemark(RemarkEditDialog dialog) {
		dialog.callback.onItemSelected(dialog.remarkEdit.getText().toString(), dialog.data);
		dialog.remark = dialog.remarkEdit.getText().toString();
		Toast.makeText(dialog.getContext(), R.string.trackinfo_saved, Toast.LENGTH_SHORT).show();
		dialog.dismissDialog();
	}

	/**
	 * When the text equals the original remark, the dialog is simply cancelled. Otherwise a
	 * confirmation is shown whose yes button saves and whose no button dismisses. If that
	 * confirmation is already open, create returns null and nothing happens.
	 */
	final void confirmSave() {
		if (remarkEdit.getText().toString().equals(remark))
			cancel();
		else {
			ConfirmDialog dlg = ConfirmDialog.create("REMARK_SAVE_CONFIRM", MainActivity.getInstance());
			if (dlg != null) {
				dlg.setTitle(R.string.pub_confirm);
				dlg.setMessage(getContext().getResources().getString(R.string.pub_save_confirm));
				dlg.setMessageGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				dlg.setPositiveButton(R.string.pub_yes, new SaveDialogClickListener(this,dlg));
				dlg.setNegativeButton(R.string.pub_no,new DualDismissClickListener(this,dlg));
				dlg.show();
			}
		}
	}

	@Override
	public final void dismiss() {
		super.dismiss();
	}

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Back with an empty box falls through to the dialog's default back handling, with
				// no prompt.
				if (remarkEdit.getText().length() > 0) {
					confirmSave();
					return true;
				}
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		App.debug("Dialog onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remark_edit);
		
		Window window = getWindow();
		window.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		this.prefs = getContext().getSharedPreferences("SysParam",
				Context.MODE_PRIVATE);

		remarkEdit = (EditText) findViewById(R.id.et_remark);
		remarkEdit.setText(remark);
		remarkEdit.setHint(hint);
		
		Button saveBtn = (Button) findViewById(R.id.bt_save);
		saveBtn.setOnClickListener(buttonClickListener);
		
		Button cancelBtn = (Button) findViewById(R.id.bt_cancel);
		cancelBtn.setOnClickListener(buttonClickListener);
	}

	/**
	 * Calls BaseDialog's dismiss directly, for use from the static saveRemark.
	 */
	private void dismissDialog() {
		super.dismiss();
	}
}
