/*
 * Decides, for each message from the request chain, whether RequestSender.processQueue runs next.
 * Code 1 just continues, code 2 marks the sender idle so the head request goes out again, and code
 * 3 marks it idle and drops the head request. Other codes do nothing.
 */
package com.garverix.utils;

import android.os.Handler;
import android.os.Message;

final class RequestHandler extends Handler {
	private RequestChain chain;

	RequestHandler(RequestChain pOwner) {
		super();
		chain = pOwner;
	}

	@Override
	public final void handleMessage(Message msg) {
		boolean isContinue = false;
		
		switch (msg.what) {
		case 1:
			isContinue = true;
			break;
		case 2:
			chain.sender.logDebug("HTTP_RESEND_REQUEST");
			chain.sender.state = RequestState.NOTHING;
			isContinue = true;
			
			break;
		case 3:
			chain.sender.logDebug("HTTP_SENDNEXT_REQUEST");
			chain.sender.state = RequestState.NOTHING;
			
			if (chain.sender.requests != null && chain.sender.requests.size() != 0) {
				chain.sender.requests.removeFirst();
			}
			isContinue = true;
			
			// When the last request has been removed, the worker thread quits and processing
			// stops; a null queue still continues.
			if (chain.sender.requests != null && chain.sender.requests.size() == 0) {
				chain.sender.logDebug("HTTP_SENDNEXT_REQUEST->request list is null");
				
				if (chain.sender.thread != null) {
					chain.sender.thread.quit();
				}
				
				isContinue = false;
			}

			break;
		}

		if (isContinue) {
			RequestSender.processQueue(chain.sender);
		}
	}
}
