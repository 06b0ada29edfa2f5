/*
 * Base class for the screen tests: a test starts an AcStandIns unit and, if needed, a reflector,
 * then builds MainActivity under Robolectric and drives it while the app's threads reach them over
 * loopback. The main looper moves only inside idle and waitUntil, so every step that expects the
 * screen to change goes through one of them. opened builds the activities the app starts and keeps
 * their intents for returnResult.
 */
package com.peldarel.skyfi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.AcStandIns;

/** Runs the app from MainActivity against the stand-ins, as Android would join its parts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected static final String SERIAL = "10001";

	protected AcStandIns.Unit unit;
	protected AcStandIns.Reflector reflector;
	protected ActivityController<MainActivity> app;
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private final Map<Activity, Intent> startedBy = new HashMap<>();

	/**
	 * Clearing the cached instance and guid_id makes AppSettings start over from this test's
	 * application and preferences.
	 */
	@Before
	public void freshSettings() throws Exception {
		// AppSettings caches the preferences of the first application it saw
		Field instance = AppSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AppSettings.guid_id = null;
	}

	/**
	 * Tests that restart the app destroy it themselves and set app to null, so it isn't destroyed
	 * a second time here.
	 */
	@After
	public void closeAll() throws Exception {
		for (ActivityController<?> c : opened) c.destroy();
		if (app != null) app.destroy();
		if (unit != null) unit.close();
		if (reflector != null) reflector.close();
	}

	protected void startUnit(String password, boolean zones, int louvre, boolean announce) throws Exception {
		unit = new AcStandIns.Unit(SERIAL, password, zones, louvre, 5, announce);
	}

	/**
	 * SERIAL maps to the unit's port on loopback, so an internet connection through the reflector
	 * reaches the unit that startUnit made.
	 */
	protected void startReflector() throws Exception {
		reflector = new AcStandIns.Reflector(Collections.singletonMap(SERIAL,
				new InetSocketAddress(InetAddress.getLoopbackAddress(), AcStandIns.UNIT_PORT)));
	}

	protected MainActivity start() {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		return app.get();
	}

	/** Starts with SERIAL remembered from an earlier run, and waits until its state is shown. */
	protected MainActivity startConnected() {
		AppSettings.Preference_Set(PeldarelConnect.PREFS_SERIAL, SERIAL);
		start();
		// textViewFilterChange reads NOT CONNECTED until the unit's state arrives, so also waiting
		// for it to be empty means that state is on screen. A unit with the filter notice set
		// never satisfies this wait.
		waitUntil("connected", () -> AppPeldarel.isConnected_PerhapsWithPasswordNotVerified()
				&& text(R.id.textViewFilterChange).isEmpty());
		return app.get();
	}

	protected MainActivity main() {
		return app.get();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Keeps the main looper running while the app's threads work, until the condition holds. */
	protected void waitUntil(String what, BooleanSupplier condition) {
		// Thirty seconds of wall-clock time. Each round advances the looper 50 ms and then sleeps
		// 50 ms so the background threads can run, and an interrupt fails the test at once.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	protected String text(int id) {
		return text(main(), id);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected void click(int id) {
		click(main(), id);
	}

	protected void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	protected static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Creates the activity that `from` last started, as Android would. */
	protected <T extends Activity> T opened(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent, so each started activity can be opened only
		// once. The intent is kept so that returnResult can pass the same one back.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		startedBy.put(c.get(), intent);
		return c.get();
	}

	/** Hands a finished activity's result back to MainActivity. */
	protected void returnResult(Activity child) {
		// receiveResult finds the original request by the intent that opened stored.
		shadowOf(main()).receiveResult(startedBy.get(child), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}
}
