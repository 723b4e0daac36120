package com.evtarix.mtFightLand;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Shared test plumbing: the activity as Android starts it, a local HTTP server on 127.0.0.1:9080
 * (the update host names resolve there through src/test/resources/hosts), the native stand-in's
 * received calls, and catching System.exit.
 */
public final class TestSupport {
	public static final String HOST = "http://127.0.0.1:9080";

	/** One answer of the local server. */
	public interface Answer {
		void answer(HttpExchange exchange) throws IOException;
	}

	/** A request the local server received. */
	public static final class Request {
		public final String path;
		public final String body;
		public final String range;
		public final String connectionType;

		Request(HttpExchange exchange, byte[] body) {
			path = exchange.getRequestURI().getPath();
			this.body = new String(body, StandardCharsets.UTF_8);
			range = exchange.getRequestHeaders().getFirst("Range");
			connectionType = exchange.getRequestHeaders().getFirst("C_C_TP");
		}
	}

	private static HttpServer sServer;
	public static final Map<String, Answer> ANSWERS = new ConcurrentHashMap<String, Answer>();
	public static final List<Request> REQUESTS = Collections.synchronizedList(new ArrayList<Request>());

	private TestSupport() {
	}

	/** The activity launched through create, start and resume, the native call log emptied. */
	public static ActivityController<mtAndroidMainActivity> launch() throws IOException {
		startServer();
		ANSWERS.clear();
		REQUESTS.clear();
		Files.deleteIfExists(nativeLog().toPath());
		return Robolectric.buildActivity(mtAndroidMainActivity.class).setup();
	}

	private static synchronized void startServer() throws IOException {
		if (sServer != null) {
			return;
		}
		sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 9080), 0);
		sServer.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			REQUESTS.add(new Request(exchange, body));
			Answer answer = ANSWERS.get(exchange.getRequestURI().getPath());
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				answer.answer(exchange);
			}
			exchange.close();
		});
		sServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		sServer.start();
	}

	/** Answers path with status and body. */
	public static void answer(String path, int status, byte[] body) {
		ANSWERS.put(path, exchange -> {
			exchange.sendResponseHeaders(status, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
	}

	/** Answers path with body, holding back all but the first bytes until release counts down. */
	public static void answerHeldBack(String path, byte[] body, int first, CountDownLatch release) {
		ANSWERS.put(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, first);
			out.flush();
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			out.write(body, first, body.length - first);
			out.close();
		});
	}

	public static void answer(String path, String body) {
		answer(path, 200, body.getBytes(StandardCharsets.UTF_8));
	}

	public static List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		synchronized (REQUESTS) {
			for (Request r : REQUESTS) {
				if (r.path.equals(path)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	/** Runs the main looper until condition holds, at most 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("condition not reached in 10 s");
	}

	/** Runs the main looper for a while, for checks that something did not happen. */
	public static void settle() {
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static File nativeLog() {
		return new File(System.getenv("COCOS2DCPP_LOG"));
	}

	/** The lines the native stand-in printed since launch. */
	public static List<String> nativeCalls() {
		try {
			return nativeLog().exists() ? Files.readAllLines(nativeLog().toPath()) : new ArrayList<String>();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the native stand-in to receive the call printed as line. */
	public static void waitForNative(String line) {
		waitFor(() -> nativeCalls().contains(line));
	}

	/** Whether android.util.Log got a line with tag that contains text. */
	public static boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	public static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** Mounts external storage with about 400 MB free. */
	public static void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, 100000, 100000);
	}

	/** Makes the active network the given one; null for none. */
	public static NetworkInfo setNetwork(Context context, int type, String extraInfo) {
		NetworkInfo info = type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
						NetworkInfo.State.CONNECTED);
		if (info != null) {
			shadowOf(info).setExtraInfo(extraInfo);
		}
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(info);
		return info;
	}

	/** Runs action; returns the status it passed to System.exit, or null when it did not exit. */
	@SuppressWarnings("removal")
	public static Integer exitStatusOf(Runnable action) {
		final Integer[] status = new Integer[1];
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			// the exit, stopped here
		} catch (RuntimeException e) {
			if (status[0] == null) {
				throw e;
			}
		} finally {
			System.setSecurityManager(null);
		}
		return status[0];
	}
}
