package com.garverix.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives seek events (broadcast "garverix.intent.action.TRACK_SEEK" with the int extra "Index")
 * while registered and hands each index to onSeek.
 */
public abstract class EventListener extends BroadcastReceiver {

	public static final String ACTION_SEEK = "garverix.intent.action.TRACK_SEEK";

	private final Context context;
	private boolean registered = false;

	/**
	 * The byte argument carries no meaning.
	 */
	public EventListener(Context context, byte unused) {
		this.context = context;
	}

	public abstract void onSeek(int index);

	public final void register() {
		if (!registered) {
			context.registerReceiver(this, new IntentFilter(ACTION_SEEK));
			registered = true;
		}
	}

	public final void unregister() {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		onSeek(intent.getIntExtra("Index", -1));
	}
}
