/*
 * Drives the app under Robolectric the way the game engine would. start resolves the package's
 * launch intent and takes that activity through its whole start-up. call finds a declared method
 * by name and argument count and invokes it reflectively. logged and sent read back what ShadowLog
 * captured: sent cuts one message text out of each UnityPlayer line for a given method, and
 * waitFor idles the main looper until such a line appears, so callbacks posted to the main thread
 * get their turn.
 */
package com.draderel.frisbee2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Unity's part for the tests and the example: starts the game's launcher activity, calls the
 * plug-ins' methods by name (as AndroidJavaObject does, private ones too) and reads what they sent
 * back from the UnityPlayer stand-in's log.
 */
public final class UnityHost {
	private UnityHost() {
	}

	public static UnityPlayerActivity start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.draderel.frisbee2");
		// setup() runs create, start, post-create, resume and makes the activity visible, so the
		// returned activity is already resumed.
		return Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup().get();
	}

	/** Calls the method named name with args' count of parameters; a Class target calls a static method. */
	public static Object call(Object target, String name, Object... args) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : type.getDeclaredMethods()) {
			// Only the name and the argument count are matched, not the parameter types, so of two
			// overloads with equal counts the first that getDeclaredMethods yields is called;
			// inherited methods are not searched.
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				// An exception thrown by the called method comes out wrapped in
				// InvocationTargetException.
				return method.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name);
	}

	/** The lines logged under this tag, oldest first. */
	public static List<String> logged(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** The messages sent to Unity with this method name, oldest first. */
	public static List<String> sent(String method) {
		List<String> messages = new ArrayList<String>();
		String prefix = ", " + method + ", ";
		for (String line : logged("UnityPlayer")) {
			int at = line.indexOf(prefix);
			if (at >= 0) {
				// For the line "UnitySendMessage(ChartboostBridgeReceiver,
				// callback_didCacheInterstitial, Main Menu)" and method
				// callback_didCacheInterstitial, the text after the prefix up to the last
				// character, the closing parenthesis, gives "Main Menu"; only the first match in a
				// line counts.
				messages.add(line.substring(at + prefix.length(), line.length() - 1));
			}
		}
		return messages;
	}

	/** Runs the main looper until a message with this method name was sent, for five seconds at most. */
	public static List<String> waitFor(String method) throws InterruptedException {
		// 500 rounds with a 10 ms sleep make the five seconds; the sleep lets other threads post
		// work, which the next idle() then runs.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!sent(method).isEmpty()) {
				return sent(method);
			}
			Thread.sleep(10);
		}
		// fail throws AssertionError, so the return below is never reached.
		fail("Nothing was sent to " + method);
		return null;
	}
}
