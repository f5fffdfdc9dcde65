/*
 * Looks up an address for a longitude and latitude by posting a JSON request through
 * RequestSender, but only after checking that the network is available. While the request runs, an
 * indeterminate wait dialog is shown and the callback is kept for the reply. The AddressHandler
 * built in the constructor receives msgError from sendErrorMessage. release cancels the request,
 * dismisses the dialog and nulls the sender and handler, so requestAddress must not be called
 * after it.
 */
package com.garverix.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.garverix.App;
import com.garverix.R;
import com.garverix.view.ConfirmDialog;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AddressResolver {
	// message number of the handler
	private final int msgResult = 1;
	private final int msgError = 2;
	private final int msgRetry = 3;

	private RequestSender requestSender = null;
	Handler resultHandler = null;

	ProgressDialog progressDialog = null;
	AddressCallback callback = null;
	private Context context;

	public AddressResolver(Context context) {
		super();
		
		this.context = context;
		
		requestSender = new RequestSender(new SendCallback(this));
		resultHandler = new AddressHandler(this);
	}

	static void logDebug(String msg) {
		App.getInstance().getLogger().debug(LogCategory.GetAddress, msg);
	}

	final void sendErrorMessage() {
		resultHandler.sendMessage(resultHandler.obtainMessage(msgError));
	}
	
	static void logWarning(String msg) {
		App.getInstance().getLogger().warning(LogCategory.GetAddress, msg);
	}
	
	public final void release() {
		if (requestSender != null) {
			requestSender.cancel();
			requestSender = null;
		}
		
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		resultHandler = null;
	}

	public final void requestAddress(double longitude, double latitude, AddressCallback pCallback) {
		// Without network, only a settings prompt is shown: no callback is stored and nothing is
		// sent.
		if (!App.getInstance().getPositionHelper().isNetworkAvailable()) {
			ConfirmDialog dialog = ConfirmDialog.create("NETWORK_SETTING", context);
			if (dialog != null) {
				dialog.setTitle(R.string.no_network);
				dialog.setMessage(R.string.network_setting_confirm);
				dialog.setPositiveButton(R.string.pub_setting, new SettingsClickListener(this, dialog));
				dialog.setNegativeButton(R.string.pub_cancel, new CancelClickListener(this, dialog));
				dialog.show();
			}
			
			return;
		}
		
		this.callback = pCallback;
		progressDialog = ProgressDialog.show(this.context, "", context.getResources().getString(R.string.getaddress_wait), true);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("version", "1.1.0");
			jsonObject.put("host", "maps.google.com");
			jsonObject.put("request_address", true);
			
			// Example: a country of "tw" uppercases to "TW" and selects zh_TW, while any country
			// other than CN or TW gets en_US.
			if (Locale.getDefault().getCountry().toUpperCase().equals("CN")) {
				jsonObject.put("address_language", "zh_CN");
			} else if (Locale.getDefault().getCountry().toUpperCase().equals("TW")) {
				jsonObject.put("address_language", "zh_TW");
			} else {
				jsonObject.put("address_language", "en_US");
			}

			JSONObject location = new JSONObject();
			location.put("longitude", longitude);
			location.put("latitude", latitude);
			jsonObject.put("location", location);

			// Posted under the command "GetAddress" to the server_address string with "/loc/json"
			// appended.
			requestSender.post("GetAddress", App.getInstance().getString(R.string.server_address) + "/loc/json", jsonObject);
		} catch (JSONException ex) {
			// No reply will follow a request that failed to build, so the error code is queued and
			// the wait dialog is closed here.
			sendErrorMessage();
			logWarning("getAddr->JSONException:" + ex.getMessage());

			progressDialog.dismiss();
		}
	}
}
