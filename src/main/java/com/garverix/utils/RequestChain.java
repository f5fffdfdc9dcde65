package com.garverix.utils;

import android.os.HandlerThread;

/**
 * The worker thread of a RequestSender: it sends the queued requests one after another through its
 * RequestHandler, and quits once the queue is empty.
 */
final class RequestChain extends HandlerThread {
	final RequestSender sender;
	volatile RequestHandler handler;

	RequestChain(RequestSender sender) {
		super("RequestChain");
		this.sender = sender;
	}

	@Override
	protected void onLooperPrepared() {
		// Until this handler exists, sendToChain drops its messages. The queue is processed here
		// instead.
		handler = new RequestHandler(this);
		RequestSender.processQueue(sender);
	}

	@Override
	public void run() {
		super.run();
		// Runs after the looper quits, so the sender can start a new chain for requests queued
		// meanwhile.
		sender.onChainEnd(this);
	}
}
