package com.fw.gps.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fw.gps.xinmai.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls one method of the tracking server: HTTP GET
 * <serverPath>/<method>?<name>=<value>&... (UTF-8, values URL-encoded); the reply body is handed
 * to the listener as it is. The request always runs on a worker thread.
 */
public class WebService {

	public interface WebServiceListener {
		void onWebServiceReceive(String method, int id, String result);
	}

	/** Delivered as the result by the five-argument form when the server cannot be reached. */
	public static final String INTERNET_ERROR = "waring_internet_error";

	private final Context context;
	private final int id;
	private final String method;
	private String loadingText;
	private boolean deliverError;
	/**
	 * On by default, so the two shorter forms toast every network failure.
	 */
	private boolean toastError = true;
	private WebServiceListener listener;
	private ProgressDialog dialog;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** showLoading: show a loading dialog while the request runs. */
	public WebService(Context context, int id, boolean showLoading, String method) {
		this(context, id, (String) null, method);
		if (showLoading)
			loadingText = context.getString(R.string.loading);
	}

	/** loadingText: the loading dialog's text, or null for no dialog. */
	public WebService(Context context, int id, String loadingText, String method) {
		this.context = context;
		this.id = id;
		this.loadingText = loadingText;
		this.method = method;
	}

	/**
	 * Delivers INTERNET_ERROR to the listener on a network failure. showLoading: show a loading
	 * dialog; toastError: also toast the network error.
	 */
	public WebService(Context context, int id, boolean showLoading, boolean toastError, String method) {
		this(context, id, showLoading, method);
		this.deliverError = true;
		this.toastError = toastError;
	}

	public void addWebServiceListener(WebServiceListener listener) {
		this.listener = listener;
	}

	/** Sends the request; the result arrives on the calling thread's looper. */
	public void SyncGet(Map<String, Object> params) {
		Looper looper = Looper.myLooper();
		// A thread without a Looper gets its result on the main thread.
		start(params, new Handler(looper != null ? looper : Looper.getMainLooper()));
	}

	/**
	 * Sends the request; the result arrives on the worker thread itself, which has a Looper
	 * prepared (so the listener may toast there) and may block.
	 */
	public void SyncGetReturnByThread(Map<String, Object> params) {
		start(params, null);
	}

	private void start(Map<String, Object> params, final Handler replyHandler) {
		// Copied before the worker starts, so later changes by the caller do not reach the
		// request. The URL keeps the iteration order of params.
		final Map<String, Object> p = new LinkedHashMap<String, Object>(params);
		showDialog();
		new Thread(new Runnable() {
			public void run() {
				String result = null;
				try {
					result = get(p);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final String r = result;
				if (replyHandler == null) {
					// A Looper is prepared on this new thread so a listener that makes a Handler
					// or Toast does not throw. The listener then runs on this worker thread.
					Looper.prepare();
					deliver(r);
				} else {
					replyHandler.post(new Runnable() {
						public void run() {
							deliver(r);
						}
					});
				}
			}
		}).start();
	}

	private String get(Map<String, Object> params) throws IOException {
		String base = AppData.GetInstance(context).getServerPath();
		StringBuilder url = new StringBuilder(base == null ? "" : base.trim());
		if (url.length() > 0 && url.charAt(url.length() - 1) != '/')
			url.append('/');
		url.append(method);
		char sep = '?';
		for (Map.Entry<String, Object> e : params.entrySet()) {
			// A null value is sent as the text "null", and URLEncoder turns spaces into '+'.
			url.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			sep = '&';
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		// 15 s to connect. The 30 s limit applies to each read, not to the whole reply.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/** result null means the request failed. */
	private void deliver(String result) {
		// Posted when called off the main thread, so the listener can run before the dialog is
		// gone.
		onMain(new Runnable() {
			public void run() {
				try {
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// dialog is only read and written on the main thread.
				dialog = null;
			}
		});
		if (result == null) {
			if (toastError) {
				onMain(new Runnable() {
					public void run() {
						Toast.makeText(context.getApplicationContext(), R.string.waring_internet_error,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			if (!deliverError)
				return;
			result = INTERNET_ERROR;
		}
		// With no listener the result is dropped.
		if (listener != null)
			listener.onWebServiceReceive(method, id, result);
	}

	private void showDialog() {
		// Only an Activity can host the dialog; other contexts, and Activities already finishing,
		// get none.
		if (loadingText == null || !(context instanceof Activity))
			return;
		onMain(new Runnable() {
			public void run() {
				if (((Activity) context).isFinishing())
					return;
				dialog = new ProgressDialog(context);
				dialog.setMessage(loadingText);
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}

	/** Runs r on the UI thread: now if already there, else posted. */
	private void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mainHandler.post(r);
	}
}
