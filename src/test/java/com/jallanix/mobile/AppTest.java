/*
 * Robolectric tests that press buttons, menu items and volume keys on MainActivity and
 * DebugActivity, then check views, toasts, started intents and the timing of the screen's colour
 * toggles. Each test gets a fresh activity in launch and pauses it in leave. Timing is measured by
 * holds, which waits through await for each background change and turns the gap into milliseconds;
 * frameByte reads those holds as bits. Private frame fields and methods are reached by reflection
 * to check the packed bytes and their CRC.
 */
package com.jallanix.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does. Its java.util.Timer waits in real time and posts each step to the
 * main looper, so waits are bounded polls that run the looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void leave() {
		// Pausing stops the flashing, as pauseStopsFlashingAndResumeShowsRetry checks, so no timer
		// step is left posting to the looper after the test.
		controller.pause();
	}

	private static void idle() {
		// Runs every message already due on the main looper; messages the Timer posts later are
		// not waited for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(View view) {
		view.performClick();
		idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper's messages one at a time until the condition holds. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// A 60 second limit turns a toggle that never comes into a failed assertion instead of a
		// hung test.
		long limit = System.currentTimeMillis() + 60000;
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < limit);
			// An idle looper means the Timer thread has not posted yet, so the loop sleeps 1 ms
			// and checks again; running a single task at a time lets the condition be tested after
			// every step, so no toggle is skipped.
			if (looper.isIdle()) {
				Thread.sleep(1);
			} else {
				looper.runOneTask();
			}
		}
	}

	private Button accept() {
		click(dialog().getButton(BUTTON_POSITIVE));
		// Accepting the warning is what reveals the start button, which later serves as retry.
		return (Button) activity.findViewById(R.id.retry);
	}

	/** The view's background colour, or 0 where it is no colour (the gradient). */
	private int color(int id) {
		Drawable background = activity.findViewById(id).getBackground();
		// A null background also fails the instanceof test and gives 0.
		return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
	}

	private static void submitOnDebugScreen(String shortText, String longText) {
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		((EditText) debug.findViewById(R.id.toggle)).setText(shortText);
		((EditText) debug.findViewById(R.id.toggle2)).setText(longText);
		// Submitting stores the two intervals in milliseconds, which later transmissions read.
		click(debug.findViewById(R.id.submit));
	}

	/**
	 * How long each of the next n toggles of the screen was held, in milliseconds rounded up: Timer
	 * counts whole milliseconds, so it may fire up to one early by the finer clock.
	 */
	private long[] holds(int n) throws InterruptedException {
		long[] held = new long[n];
		long at = System.nanoTime();
		for (int i = 0; i < n; i++) {
			int before = color(R.id.flashView);
			await(() -> color(R.id.flashView) != before);
			long now = System.nanoTime();
			// Rounds up to whole milliseconds: a gap of 74.2 ms gives 75, so a hold the Timer
			// fired a fraction early still meets its minimum.
			held[i] = (now - at + 999999) / 1000000;
			at = now;
		}
		return held;
	}

	/** Byte k of the frame, read most significant bit first: a 1 is held long, a 0 short. */
	private static int frameByte(long[] held, int k, long threshold) {
		int value = 0;
		for (int i = 8 * k; i < 8 * k + 8; i++) {
			// Shifts earlier bits left: holds long, short, short, short, short, short, long, short
			// give 10000010, which is 0x82.
			value = value << 1 | (held[i] >= threshold ? 1 : 0);
		}
		return value;
	}

	/** Reads byte 0 of the frame, 0x02 for the default shifts, and checks every toggle's hold. */
	private void assertFirstByteHeld(long shortMs, long longMs) throws InterruptedException {
		long[] held = holds(8);
		// With the defaults the threshold is (75 + 250) / 2 = 162; 0x02 is 00000010, so only the
		// seventh hold, held[6], should be long.
		assertEquals(0x02, frameByte(held, 0, (shortMs + longMs) / 2));
		assertTrue(held[6] >= longMs);
		for (long hold : held) {
			assertTrue(hold >= shortMs);
		}
	}

	/**
	 * Runs a whole transmission at 5 ms a toggle; returns how many toggles followed the first. The
	 * start is clicked without idling, so that no later toggle runs before the count begins.
	 */
	private int runToEnd(Button retry) throws InterruptedException {
		submitOnDebugScreen("5", "5");
		// performClick without idle leaves the first toggle queued, so the first holds call
		// measures it instead of missing it.
		retry.performClick();
		int toggles = 0;
		// The button shows again only when the transmission has finished, which ends the count.
		while (retry.getVisibility() != View.VISIBLE) {
			holds(1);
			toggles++;
		}
		return toggles;
	}

	@Test
	public void startShowsStrobeWarningThenStartButton() {
		// Brightness is already at full when the activity starts, before any button is pressed.
		assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
		// The warning cannot be dismissed with back, so only its two buttons lead on.
		assertFalse(shadowOf(dialog()).isCancelable());
		Button retry = accept();
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(activity.getString(R.string.label_start), retry.getText().toString());
	}

	@Test
	public void exitLeavesTheApp() {
		click(dialog().getButton(BUTTON_NEGATIVE));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void transmissionEndsAfterFiveFrames() throws InterruptedException {
		Button retry = accept();
		// Nine bytes of eight bits each give 72 toggles a frame, so five frames give 360.
		assertEquals(5 * 72, runToEnd(retry));
		assertEquals(activity.getString(R.string.label_retry), retry.getText().toString());
		assertEquals(R.drawable.gradient,
				shadowOf(activity.findViewById(R.id.flashView).getBackground()).getCreatedFromResId());
		for (int box : new int[] {R.id.a, R.id.b, R.id.c, R.id.d, R.id.e}) {
			assertEquals(Color.WHITE, color(box));
		}
	}

	@Test
	public void retryRestartsWithBoxesReset() throws InterruptedException {
		Button retry = accept();
		runToEnd(retry);
		click(retry);
		// The button hides as soon as the new transmission starts.
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(Color.WHITE, color(R.id.a));
		for (int box : new int[] {R.id.b, R.id.c, R.id.d, R.id.e}) {
			assertEquals(activity.getColor(R.color.actionbar_background_dark), color(box));
		}
	}

	@Test
	public void defaultIntervalsHoldEachBitLongOrShort() throws InterruptedException {
		accept().performClick();
		assertFirstByteHeld(75, 250);
		assertEquals(Color.WHITE, color(R.id.flashView));
		// Integer division gives 12, the bar's value after the first byte's eight toggles.
		assertEquals(9 * 100 / 71, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
		String text = ((TextView) activity.findViewById(R.id.time)).getText().toString();
		// The time label must show hour, minutes, seconds and date, then the default shifts of 6
		// hours.
		assertTrue(text, text.matches("\\d+:\\d\\d:\\d\\d \\d{4}-\\d+-\\d+ \\(W : -6h / E : \\+6h\\)"));
	}

	@Test
	public void debugScreenIntervalsReachTheTransmission() throws InterruptedException {
		submitOnDebugScreen("150", "450");
		assertEquals("Time set to : 150 ms and 450 ms", ShadowToast.getTextOfLatestToast());

		accept().performClick();
		assertFirstByteHeld(150, 450);
	}

	@Test
	public void debugScreenKeepsStoredValueForEmptyOrNonNumericField() {
		submitOnDebugScreen("40", "300");
		submitOnDebugScreen("", "abc");
		assertEquals("Time set to : 40 ms and 300 ms", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void frameCarriesShiftsTimeAndCrc() throws Exception {
		Method pack = MainActivity.class.getDeclaredMethod("packData");
		Method crc8 = MainActivity.class.getDeclaredMethod("crc8", int.class, int.class);
		Field txData = MainActivity.class.getDeclaredField("txData");
		Field calendar = MainActivity.class.getDeclaredField("calendar");
		// All four members are private, so access is switched on before invoking and reading them.
		AccessibleObject.setAccessible(new AccessibleObject[] {pack, crc8, txData, calendar}, true);
		pack.invoke(activity);
		int[] frame = (int[]) txData.get(activity);
		Calendar now = (Calendar) calendar.get(activity);
		assertEquals(0x02, frame[0]);
		assertEquals(0x26, frame[1]);
		assertEquals(now.get(Calendar.HOUR_OF_DAY), frame[2]);
		// Minutes sit in the low six bits of byte 3.
		assertEquals(now.get(Calendar.MINUTE), frame[3] & 63);
		// Seconds are split: the low two bits are the top of byte 3 and the rest the high nibble
		// of byte 5, so 45 (101101) is 01 in byte 3 and 1011 in byte 5.
		assertEquals(now.get(Calendar.SECOND), (frame[3] >> 6) | (frame[5] >> 4 << 2));
		assertEquals(now.get(Calendar.DAY_OF_MONTH), frame[4]);
		// The month shares byte 5 in its low nibble, counted from 1, while Calendar counts from 0.
		assertEquals(now.get(Calendar.MONTH) + 1, frame[5] & 15);
		assertEquals(now.get(Calendar.YEAR) - 2000, frame[6]);
		assertEquals(0x3F, frame[8]);

		// CRC-8/MAXIM's published check value, then the frame's CRC over bytes 0 to 6 from 0xFF.
		int crc = 0;
		for (byte b : "123456789".getBytes()) {
			crc = (int) crc8.invoke(activity, crc, b);
		}
		assertEquals(0xA1, crc);
		// The frame's CRC starts from 0xFF and covers bytes 0 to 6, and byte 7 must equal it.
		crc = 0xFF;
		for (int i = 0; i < 7; i++) {
			crc = (int) crc8.invoke(activity, crc, frame[i]);
		}
		assertEquals(crc, frame[7]);
	}

	@Test
	public void instructionsOpenHelpInBrowser() {
		shadowOf(activity).clickMenuItem(R.id.instructions);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://help.example", intent.getDataString());
	}

	@Test
	public void timeShiftsSetAfterChangeAreTransmitted() throws InterruptedException {
		accept();
		shadowOf(activity).clickMenuItem(R.id.timeshifts);
		AlertDialog shifts = dialog();
		TimePicker west = shifts.findViewById(R.id.west);
		TimePicker east = shifts.findViewById(R.id.east);
		// The shift pickers open at the default 6 hours.
		assertEquals(6, (int) west.getCurrentHour());
		assertEquals(6, (int) east.getCurrentHour());
		west.setCurrentHour(9);
		east.setCurrentHour(1);
		click(shifts.getButton(BUTTON_POSITIVE));
		long[] held = holds(16);
		// A threshold of 160 separates the short and long holds of the default intervals; changed
		// shifts alter both of the first two bytes.
		assertEquals(0x01, frameByte(held, 0, 160));
		assertEquals(0x41, frameByte(held, 1, 160));
	}

	@Test
	public void timeShiftsSetWithoutChangeOrCancelLeaveThingsAlone() throws InterruptedException {
		Button retry = accept();
		shadowOf(activity).clickMenuItem(R.id.timeshifts);
		// Confirming with no change does not start a transmission, and cancelling after a change
		// does not either, so the button stays and the flash view has no background.
		click(dialog().getButton(BUTTON_POSITIVE));
		shadowOf(activity).clickMenuItem(R.id.timeshifts);
		((TimePicker) dialog().findViewById(R.id.west)).setCurrentHour(3);
		click(dialog().getButton(BUTTON_NEGATIVE));
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertNull(activity.findViewById(R.id.flashView).getBackground());

		// The cancelled west shift is not sent: byte 0 still carries the default 6.
		retry.performClick();
		assertFirstByteHeld(75, 250);
	}

	@Test
	public void pauseStopsFlashingAndResumeShowsRetry() throws InterruptedException {
		// 500 ms holds with a 700 ms sleep mean that, without the pause, at least one toggle would
		// be posted and run by idle.
		submitOnDebugScreen("500", "500");
		Button retry = accept();
		click(retry);
		controller.pause();
		int before = color(R.id.flashView);
		Thread.sleep(700);
		idle();
		assertEquals(before, color(R.id.flashView));
		controller.resume();
		// Coming back after a pause offers a fresh start instead of resuming the interrupted one.
		assertEquals(View.VISIBLE, retry.getVisibility());
	}

	private void keys(int... codes) {
		for (int code : codes) {
			// Only key-up events are sent, one per press.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		idle();
	}

	/**
	 * Eight presses that alternate between volume up and volume down, starting with up, open the
	 * password prompt.
	 */
	private static final int[] PATTERN = {KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP,
			KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP,
			KEYCODE_VOLUME_DOWN};

	private void enterPassword(String password) {
		AlertDialog prompt = dialog();
		assertEquals("Authorization", shadowOf(prompt).getTitle().toString());
		((EditText) prompt.findViewById(R.id.pass)).setText(password);
		click(prompt.getButton(BUTTON_POSITIVE));
	}

	@Test
	public void volumePatternAndPasswordOpenDebugScreen() {
		accept();
		keys(PATTERN);
		enterPassword("DEBUG_PASSWORD_PLACEHOLDER");
		assertEquals(DebugActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordIsRefusedAndOutOfOrderPressBreaksPattern() {
		accept();
		keys(PATTERN);
		enterPassword("wrong");
		assertEquals("The password you entered is wrong", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Eight presses ending on volume down, the fourth out of order, open nothing.
		AlertDialog prompt = dialog();
		keys(KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP, KEYCODE_VOLUME_UP);
		keys(KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_UP, KEYCODE_VOLUME_DOWN, KEYCODE_VOLUME_DOWN);
		// The latest dialog is still the old prompt, so the broken sequence opened no new one.
		assertSame(prompt, dialog());
		// A whole pattern after the broken one opens the prompt again.
		keys(PATTERN);
		assertNotSame(prompt, dialog());
	}
}
