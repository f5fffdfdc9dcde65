/*
 * Builds the export dialog's views in onCreate, presets the radio button from the format it was
 * opened with and hides the progress, icon and status views, so only the format choice shows at
 * first. The check listener and OK listener both receive this dialog. showProgress, updateStatus
 * and showResult are then called in that order as the export runs: they switch the visible views
 * and move state from FORMAT_SELECT to EXPORIING and on to one of the two end states.
 */
package com.garverix.export;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garverix.R;
import com.garverix.view.BaseDialog;
import com.garverix.view.EditCallback;

/**
 * Lets the user pick KML, KMZ or OT backup for a track, then shows the export's status and its
 * result; the OK button acts according to the state.
 */
public final class ExportDialog extends BaseDialog {

	/**
	 * Package-private, like the other fields down to otfRadio, so the listeners created in
	 * onCreate can read them through the dialog they are given.
	 */
	ExportState state = ExportState.FORMAT_SELECT;
	EditCallback formatCallback;
	Object callbackData = null;
	RadioButton kmlRadio;
	RadioButton kmzRadio;
	RadioButton otfRadio;

	/**
	 * The format the dialog was opened with; it is only used to preset one radio button.
	 */
	private final ExportFormat format;
	private View formatGroup;
	private View progressBar;
	private ImageView resultIcon;
	private TextView statusText;

	ExportDialog(Context context, ExportFormat format, EditCallback callback) {
		super("ExportDialog", context);
		this.format = format;
		this.formatCallback = callback;
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_dialog);

		formatGroup = findViewById(R.id.ll_export_format);
		kmlRadio = (RadioButton) findViewById(R.id.rb_exportformat_kml);
		kmzRadio = (RadioButton) findViewById(R.id.rb_exportformat_kmz);
		otfRadio = (RadioButton) findViewById(R.id.rb_exportformat_otf);
		progressBar = findViewById(R.id.pb_export_progress);
		resultIcon = (ImageView) findViewById(R.id.iv_export_result);
		statusText = (TextView) findViewById(R.id.tv_export_status);

		ExportFormatCheckListener checkListener = new ExportFormatCheckListener(this);
		kmlRadio.setOnCheckedChangeListener(checkListener);
		kmzRadio.setOnCheckedChangeListener(checkListener);
		otfRadio.setOnCheckedChangeListener(checkListener);
		findViewById(R.id.bt_export_ok).setOnClickListener(new ExportOkClickListener(this));

		// Any format other than KML or KMZ presets the OT backup button.
		switch (format) {
		case KML:
			kmlRadio.setChecked(true);
			break;
		case KMZ:
			kmzRadio.setChecked(true);
			break;
		default:
			otfRadio.setChecked(true);
			break;
		}
		// Until showProgress runs, only the format group and the OK button are visible.
		progressBar.setVisibility(View.GONE);
		resultIcon.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
	}

	/**
	 * Replaces the format choice by the running export and its first status text.
	 */
	final void showProgress(String status) {
		// Leaves the format choice for good; nothing here shows the format group again.
		state = ExportState.EXPORIING;
		formatGroup.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.VISIBLE);
		statusText.setText(status);
	}

	/**
	 * Changes only the text, not the state or any view's visibility, so it is meant for use after
	 * showProgress has made statusText visible.
	 */
	final void updateStatus(String status) {
		statusText.setText(status);
	}

	/**
	 * Shows the end of the export: a done or error icon with the message.
	 */
	final void showResult(String message, boolean success) {
		// One flag picks both the end state and the icon, done or error, so the two always agree.
		state = success ? ExportState.EXPORT_SUCCESS : ExportState.EXPORT_FAILED;
		formatGroup.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		resultIcon.setImageResource(success ? R.drawable.notification_done
				: R.drawable.notification_error);
		resultIcon.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.VISIBLE);
		statusText.setText(message);
	}
}
