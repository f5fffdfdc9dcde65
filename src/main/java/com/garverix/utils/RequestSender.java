package com.garverix.utils;

import com.garverix.App;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.json.JSONObject;

/**
 * Sends HTTP requests one at a time, in order, on its own worker thread (a RequestChain) and hands
 * each outcome to its ResponseHandler on that thread. A handler that returns 1 is done with the
 * request and the next one is sent; any other code keeps the request at the head of the queue until
 * resumeRequest drops it or cancelRequest sends it again.
 */
public final class RequestSender {
	/**
	 * While REQUESTING, processQueue sends nothing else.
	 */
	RequestState state = RequestState.NOTHING;
	/**
	 * The head stays in the deque until it is dropped. Concurrent because add runs on the caller's
	 * thread and peek runs on the chain.
	 */
	final ConcurrentLinkedDeque<Request> requests = new ConcurrentLinkedDeque<Request>();
	RequestChain thread = null;

	private final ResponseHandler responseHandler;
	private final CloseableHttpClient client;
	private volatile boolean cancelled = false;

	public RequestSender(ResponseHandler responseHandler) {
		this.responseHandler = responseHandler;
		Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
		// 20 s to connect, 30 s of silence allowed while reading.
		RequestConfig config = RequestConfig.custom().setConnectTimeout(20000).setSocketTimeout(30000).build();
		// A basic connection manager holds a single connection, which fits one request at a time.
		client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(schemes))
				.setDefaultRequestConfig(config).build();
	}

	/**
	 * Queues a POST of the JSON object to the URL; command names the request to the handler.
	 */
	public void post(String command, String url, JSONObject params) {
		add(new Request(command, url, params, HttpMethod.POST));
	}

	/**
	 * Queues a GET of a file; the handler reads the body from the response.
	 */
	void download(String command, String url) {
		add(new Request(command, url, null, HttpMethod.DOWNLAD));
	}

	/**
	 * Drops every queued request, stops the worker thread and closes the connection. No handler is
	 * called afterwards and the sender cannot be used again.
	 */
	public synchronized void cancel() {
		// Set first so that add and onChainEnd start no new chain and processQueue calls no
		// handler.
		cancelled = true;
		requests.clear();
		if (thread != null) {
			thread.quit();
			thread = null;
		}
		try {
			client.close();
		} catch (IOException e) {
			logDebug("cancel->" + e.getMessage());
		}
	}

	/** Drops the held head request and sends the next one. */
	void resumeRequest() {
		sendToChain(3);
	}

	/** Sends the held head request again. */
	void cancelRequest() {
		sendToChain(2);
	}

	void logDebug(String message) {
		App.getInstance().getLogger().debug(LogCategory.App, message);
	}

	private synchronized void sendToChain(int what) {
		if (thread != null && thread.handler != null) {
			thread.handler.sendEmptyMessage(what);
		}
	}

	private synchronized void add(Request request) {
		if (cancelled) {
			// After cancel, new requests are dropped without notice.
			return;
		}
		requests.add(request);
		// The first request starts a chain that sends it on startup. Later ones wake the chain
		// with message 1.
		if (thread == null) {
			thread = new RequestChain(this);
			thread.start();
		} else if (thread.handler != null) {
			thread.handler.sendEmptyMessage(1);
		}
	}

	/**
	 * A chain that quit while a request was being queued leaves it behind: a new chain sends it.
	 */
	synchronized void onChainEnd(RequestChain chain) {
		// An older chain ending after it was replaced leaves the current one alone.
		if (thread == chain) {
			thread = null;
			if (!cancelled && !requests.isEmpty()) {
				thread = new RequestChain(this);
				thread.start();
			}
		}
	}

	/**
	 * Sends the head request unless one is in flight, on the chain's thread.
	 */
	static void processQueue(RequestSender sender) {
		Request request = sender.requests.peekFirst();
		// A second wake-up while a request is in flight does nothing.
		if (request == null || sender.state == RequestState.REQUESTING || sender.cancelled) {
			return;
		}
		sender.state = RequestState.REQUESTING;
		sender.logDebug("send " + request.method + " " + request.command + " " + request.url);

		HttpRequest outcome = HttpRequest.SERVER_RESPONSE;
		CloseableHttpResponse response = null;
		// Starts at 1 so that a sender cancelled mid-request skips the handler. The cancelled
		// check below then keeps message 3 from being sent.
		int result = 1;
		try {
			HttpUriRequest httpRequest;
			if (request.method == HttpMethod.POST) {
				HttpPost post = new HttpPost(request.url);
				// params is set only for POST requests.
				post.setEntity(new StringEntity(request.params.toString(), ContentType.APPLICATION_JSON));
				httpRequest = post;
			} else {
				httpRequest = new HttpGet(request.url);
			}
			response = sender.client.execute(httpRequest);
		} catch (IOException | IllegalArgumentException e) {
			sender.logDebug("send " + request.command + "->" + e);
			outcome = HttpRequest.COMM_ERROR;
		}
		try {
			if (!sender.cancelled) {
				// The handler reads the body here, before the finally block closes the response.
				result = sender.responseHandler.handleResponse(request.command, outcome, response);
			}
		} finally {
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					sender.logDebug("close->" + e.getMessage());
				}
			}
		}
		// Result 1 posts message 3 to drop the head and send the next request. The cast holds
		// because this runs only on the chain's thread.
		if (result == 1 && !sender.cancelled) {
			((RequestChain) Thread.currentThread()).handler.sendEmptyMessage(3);
		}
	}

	/** One queued request. */
	static final class Request {
		final String command;
		final String url;
		final JSONObject params;
		final HttpMethod method;

		Request(String command, String url, JSONObject params, HttpMethod method) {
			this.command = command;
			this.url = url;
			this.params = params;
			this.method = method;
		}
	}
}
