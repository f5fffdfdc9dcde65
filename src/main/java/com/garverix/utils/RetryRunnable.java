/*
 * UpgradeHandler posts this after a communication error; running it calls cancelRequest on the
 * upgrade manager's request queue.
 */
package com.garverix.utils;

final class RetryRunnable implements Runnable {
	private UpgradeManager upgradeManager;

	RetryRunnable(UpgradeManager pOwner) {
		upgradeManager = pOwner;
	}

	@Override
	public final void run() {
		upgradeManager.requestQueue.cancelRequest();
	}
}
