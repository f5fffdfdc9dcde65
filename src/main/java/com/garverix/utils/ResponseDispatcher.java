/*
 * Routes an HTTP response to UpgradeManager by command name: CMD_REGISTER goes to handleRegister,
 * CMD_UPGRADE goes to handleUpgrade, and any other command gets 1 without handling. The command
 * must not be null, since equals is called on it.
 */
package com.garverix.utils;

import org.apache.http.HttpResponse;

final class ResponseDispatcher implements ResponseHandler {
	private UpgradeManager upgradeManager;
	
	ResponseDispatcher(UpgradeManager pOwner) {
		upgradeManager = pOwner;
	}

	@Override
	public final int handleResponse(String command, HttpRequest httpRequest,
			HttpResponse httpResponse) {
		UpgradeManager.logDebug("httpResponse->reqFlag:" + command);
		if (command.equals("CMD_REGISTER")) {
			return UpgradeManager.handleRegister(upgradeManager, httpRequest, httpResponse);
		} else if (command.equals("CMD_UPGRADE")) {
			return upgradeManager.handleUpgrade(httpRequest, httpResponse);
		} else {
			return 1;
		}
	}
}
