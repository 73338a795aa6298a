package com.gartanor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** What the tests share: the stub server of this JVM and waiting for replies on the main looper. */
public final class Host {
	private Host() {
	}

	public static StubServer server() {
		try {
			return StubServer.start();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Idles the main looper until the condition holds, as replies arrive on background threads. */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
