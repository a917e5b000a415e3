/*
 * Sends the current time, the date and two travel time shifts as light pulses, toggling a
 * full-brightness view between white and black. After the warning dialog's Ok and the start
 * button, retry resets the state and calls letThereBeLight. letThereBeLight packs nine bytes with
 * packData at the start of each frame and flips the colour. Through showScreen it schedules its
 * next call after the long interval for a 1 bit or the short interval for a 0 bit, most
 * significant bit first. Five frames are sent, then the retry button returns, and onPause cancels
 * the timer. Eight alternating volume presses open a password prompt that leads to DebugActivity,
 * whose stored intervals retry loads.
 */
package com.jallanix.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends SherlockActivity {

	// private variables used in the application
	private Timer timer;
	/**
	 * byteIndex 0..8 and bitIndex 0..7 give the position in txData, with bits counted from the
	 * most significant end. attemptIndex counts finished frames. The intervals are millisecond
	 * hold times for a 0 bit (short) and a 1 bit (long).
	 */
	private int byteIndex, bitIndex, attemptIndex, attemptLimit, shortInterval,
			longInterval;
	private boolean light, isPassWord,isTimeChanged;
	private Activity context;
	private View flash;
	private TimePicker west,east;

	private Button retry;
	private ProgressBar progressBar;
	private TextView time;

	/**
	 * Counts the volume presses in the current unlock attempt. It is reset to 0 after a wrong
	 * press or a success.
	 */
	private int volumeKeyUp = 0;
	private boolean patternFollowed = true;
	// blocks variables used in the transmission
	private int startNibble;
	/**
	 * reserved1 and startNibble go into byte 0 of every frame. Both are set to 0 in onCreate and
	 * in retry.
	 */
	private int reserved1;
	/**
	 * Shifts are hours taken from 24-hour pickers, so 0 to 23, with a default of 6. Each shift is
	 * sent in 5 bits, which hold values up to 31.
	 */
	private int timeShiftWest;
	private int timeShiftEast;
	private int seconds;
	private int minutes;
	private int hours;
	private int day;
	private int month;
	/**
	 * The year is stored as an offset from 2000 so that it fits the single frame byte it occupies.
	 */
	private int year;

	// auxiliary variables used in the transmission
	private Calendar calendar = Calendar.getInstance();
	private int crc;
	private int[] txData;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// initialize the variables.
		isTimeChanged=false;
		isPassWord = false;
		byteIndex = 0;
		bitIndex = 0;
		attemptIndex = 0;
		attemptLimit = 5;
		light = false;
		shortInterval = 75;
		longInterval = 250;
		startNibble = 0;
		reserved1 = 0;
		timeShiftWest = 6;
		timeShiftEast = 6;
		txData = new int[9];
		context = this;
		// force full screen brightness.
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// Sets the window to full brightness while this activity is shown.
		layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(layoutParams);
		// initialize the current date and time.
		hours = calendar.get(Calendar.HOUR_OF_DAY);
		minutes = calendar.get(Calendar.MINUTE);
		seconds = calendar.get(Calendar.SECOND);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		month = calendar.get(Calendar.MONTH) + 1;
		year = calendar.get(Calendar.YEAR) - 2000;
		// initialize the text view.
		time = (TextView) findViewById(R.id.time);

		// The warning cannot be cancelled. Ok reveals the start button, whose click hides the
		// button and calls retry. Exit leaves through onBackPressed. Nothing is sent before Ok is
		// pressed.
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setCancelable(false);
		alert.setTitle("Warning");
		alert.setMessage("This app emits fast successive light strobes. If you suspect this can cause you discomfort or harm, please do not use this app.");
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				retry = (Button) findViewById(R.id.retry);
				retry.setVisibility(View.VISIBLE);
				retry.setText(getResources().getText(R.string.label_start));
				retry.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						retry.setVisibility(View.GONE);
						retry();

					}
				});

			}
		});

		alert.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				onBackPressed();
			}
		});
		alert.show();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// initialize the view to show the images or color.
		flash = findViewById(R.id.flashView);
		// initialize the progressBar.
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// the color filter is only applied on API 11 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			progressBar.getProgressDrawable().setColorFilter(
					Color.parseColor("#FF9D2E"),PorterDuff.Mode.SRC_IN);
		}

		// onPause cancels the timer, and a stopped transmission does not resume on its own, so the
		// button is shown again to restart it. retry stays null until the warning's Ok has been
		// pressed.
		if (retry != null) {
			retry.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled java.util.Timer cannot schedule again, which is why showScreen builds a new
		// Timer for every bit.
		if (timer != null) {
			timer.cancel();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.instructions:
			String url = "http://help.example";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			return super.onOptionsItemSelected(item);
		case R.id.timeshifts:
			showTimeShift();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Opens the password prompt after eight volume key presses that alternate up, down, up, down
	 * and end on volume down. Any out-of-order press, or any other key, clears patternFollowed, and
	 * the pattern then starts over from the next press.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean passwordSucceeded = false;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

			isPassWord = false;
			volumeKeyUp++;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volumeKeyUp++;
			isPassWord = true;
		}
		// check the pattern of the key after each key stroke
		if ((volumeKeyUp % 2 != 0 && keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			if (patternFollowed) {
				patternFollowed = true;

			}
		} else if ((volumeKeyUp % 2 == 0) // check for pressing even number of
											// times
				&& (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			if (patternFollowed) {
				patternFollowed = true;
			}
		} else {
			patternFollowed = false;
		}

		// check the password pattern if no error found.
		if (isPassWord && volumeKeyUp == 8 && patternFollowed) {
			// isPassWord is true only when this press was volume down. Together with the parity
			// checks above, the count reaches 8 only on up, down, up, down, up, down, up, down.
			passwordSucceeded = true;
		}

		// start the pattern over after an out-of-order press.
		if (!patternFollowed) {
			volumeKeyUp = 0;
			patternFollowed = true;
		}

		// reset the counter in case of password succeeded.
		if (passwordSucceeded) {
			isPassWord = false;

			volumeKeyUp = 0;

			// prompt user for password.
			alertPasswordPrompt(context);

			return true;

		}

		return super.onKeyUp(keyCode, event);

	}

	/**
	 * The Timer runs its task on a background thread, so letThereBeLight is posted to the UI
	 * thread, where views may be changed.
	 */
	public void showScreen(int interval) {
		timer = new Timer();

		timer.schedule(new TimerTask() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						letThereBeLight();
					}
				});
			}
		}, interval);

	}

	/**
	 * Shows two 24-hour pickers preset to the current shifts. Set applies them and restarts
	 * sending through retry, but only if a picker moved while this dialog was open.
	 */
	private void showTimeShift() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View dialoglayout = inflater.inflate(R.layout.timeshift_layout, null);
		builder.setView(dialoglayout);
		// only changes made in this dialog count.
		isTimeChanged = false;

		// initialize the time picker.
		west = (TimePicker) dialoglayout.findViewById(R.id.west);
		west.setIs24HourView(true);
		west.setCurrentHour(timeShiftWest);
		west.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				isTimeChanged = true;
				
			}
		});

		east = (TimePicker) dialoglayout.findViewById(R.id.east);
		east.setIs24HourView(true);
		east.setCurrentHour(timeShiftEast);
		east.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				isTimeChanged = true;
				
			}
		});

		builder.setTitle("Travel Time Shifts");
		builder.setPositiveButton("Set",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(isTimeChanged){
						timeShiftWest = west.getCurrentHour();
						timeShiftEast = east.getCurrentHour();
						retry();
						
					}
				}
					
				});
		builder.setNegativeButton("Cancel",
				
				
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						

					}
				});
		
		AlertDialog alert = builder.create();
		// retry() reads the pickers, so closing the dialog puts them back to the confirmed shifts.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				west.setCurrentHour(timeShiftWest);
				east.setCurrentHour(timeShiftEast);
			}
		});
		alert.show();
	}

	/**
	 * Transmits the data by flashing the screen.
	 */

	private void letThereBeLight() {
		// Each call sends one bit. It reads the bit at the current position, flips the colour,
		// advances the position, and keeps the new colour for the hold time that matches that bit.
		boolean dat;

		// Packing only at the start of a frame keeps the time fixed within the frame, while each
		// repeat carries a fresh reading.
		if (byteIndex == 0 && bitIndex == 0) {
			packData();
		}

		// Shifts the wanted bit to position 7 and tests it. For 0x3F, bitIndex 0 gives 0x3F & 0x80
		// = 0, which means a short hold. bitIndex 2 gives 0xFC & 0x80 = 0x80, which means a long
		// hold.
		dat = (((txData[byteIndex] << bitIndex) & 0x80) == 0x80) ? true : false;
		if (light) {
			switchToBlack();
		} else {

			switchToWhite();
		}

		light = !light;

		// With attemptLimit at 5, this fires on the call after attemptIndex reaches 5, which comes
		// after five full frames of 72 bits. That call still flips the colour before the gradient
		// background replaces it.
		if (attemptIndex > attemptLimit - 1) {
			timer.cancel();
			flash.setBackgroundResource(R.drawable.gradient);
			retry.setVisibility(View.VISIBLE);
			retry.setText(getResources().getText(R.string.label_retry));
			retry.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					retry();

				}
			});

		} else {

			// increment the bitIndex
			bitIndex += 1;

			// After bit 7 of byte 8, the position wraps to bit 0 of byte 0 and one more frame is
			// counted.
			if (bitIndex > 7) {
				bitIndex = 0;
				byteIndex += 1;
				if (byteIndex > 8) {
					byteIndex = 0;
					attemptIndex += 1;
				}
			}

			// This is the percentage of the frame done, using 71 as the last bit index. Bit 7 of
			// byte 8 gives 71*100/71 = 100. Position 0 gives 0, which is raised to 1.
			int progress = ((((byteIndex * 8) + bitIndex) * 100 / 71) < 1) ? 1
					: ((byteIndex * 8) + bitIndex) * 100 / 71;
			
			// Minutes and seconds are padded to two digits. Hours, month and day are shown
			// unpadded.
			String min = "" ;
			
			if (minutes < 10){
				
				min = "0" + minutes ;
				
			}else {
				
				min = min + minutes ;
				
			}
			
			if (seconds < 10){
			
			time.setText(hours + ":" + min + ":0" + seconds + " " + (year + 2000)
					+ "-" + month + "-" + day + " (W : -" + timeShiftWest
					+ "h / E : +" + timeShiftEast + "h)");
			}else {
				
				time.setText(hours + ":" + min + ":" + seconds + " " + (year + 2000)
						+ "-" + month + "-" + day + " (W : -" + timeShiftWest
						+ "h / E : +" + timeShiftEast + "h)");
				
				
			}

			// mark the current attempt.
			if (attemptIndex == 0) {
				// Attempts 0 to 4 light indicators a to e in turn. retry paints all five back to
				// the dark colour.
				findViewById(R.id.a)
						.setBackgroundColor(Color.parseColor("#ffffff"));
			}
			if (attemptIndex == 1) {

				findViewById(R.id.b).setBackgroundColor(
						Color.parseColor("#ffffff"));
			}
			if (attemptIndex == 2) {
				findViewById(R.id.c)
						.setBackgroundColor(Color.parseColor("#ffffff"));
			}
			if (attemptIndex == 3) {
				findViewById(R.id.d)
						.setBackgroundColor(Color.parseColor("#ffffff"));
			}
			if (attemptIndex == 4) {
				findViewById(R.id.e)
						.setBackgroundColor(Color.parseColor("#ffffff"));
			}

			progressBar.setProgress(progress);

			if (dat) {

				showScreen(longInterval);

			} else {
				showScreen(shortInterval);

			}
		}

	}

	/**
	 * Reads the clock and fills txData. Byte 0 holds startNibble in bits 4-7, reserved1 in bits
	 * 2-3 and the west shift's low 2 bits. Byte 1 holds west bits 2-4 in bits 5-7 and the east
	 * shift's low 5 bits. Bytes 2, 4 and 6 hold hours, day and year. Byte 3 holds seconds bits 0-1
	 * in bits 6-7 and minutes in bits 0-5. Byte 5 holds seconds bits 2-5 in bits 4-7 and the month
	 * below them. Byte 7 is the CRC, and byte 8 is fixed at 0x3F.
	 */
	private void packData() {

		calendar = Calendar.getInstance();

		hours = calendar.get(Calendar.HOUR_OF_DAY);
		minutes = calendar.get(Calendar.MINUTE);
		seconds = calendar.get(Calendar.SECOND);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		month = calendar.get(Calendar.MONTH) + 1;
		// Example: west 6 and east 6 give byte 0 = 6 & 3 = 2 and byte 1 = (48 & 0xE0) + 6 = 0x26.
		// Second 45 and minute 30 give byte 3 = (1 << 6) + 30 = 0x5E. With month 7, byte 5 = (44
		// << 2) + 7 = 0xB7.
		year = calendar.get(Calendar.YEAR) - 2000;

		// 1
		txData[0] = (startNibble << 4) + (reserved1 << 2) + (timeShiftWest & 3);
		// 2
		txData[1] = ((timeShiftWest << 3) & 0xE0) + (timeShiftEast & 31);
		// 3
		txData[2] = hours;
		// 4
		txData[3] = ((seconds & 3) << 6) + (minutes & 63);
		// 5
		txData[4] = day;
		// 6
		txData[5] = ((seconds & 60) << 2) + (month & 0xF);
		// 7
		txData[6] = year;
		// The CRC starts at 0xFF and covers bytes 0 to 6 only. The result goes into byte 7.
		crc = 0xFF;

		for (int i = 0; i < 7; i++) {
			crc = crc8(crc, txData[i]);
		}
		// 8
		txData[7] = crc;
		// 9
		txData[8] = 0x3F;

	}

	private void switchToWhite() {

		flash.setBackgroundColor(Color.parseColor("#FFFFFF"));

	}

	private void switchToBlack() {

		flash.setBackgroundColor(Color.parseColor("#000000"));
	}

	/**
	 * Feeds one byte into a CRC-8 processed least significant bit first. At each step a set low
	 * bit means shift right and XOR with 0x8C, otherwise just shift. Example: crc8(0, 0x01) goes
	 * 1, 0x8C, 0x46, 0x23, 0x9D, 0xC2, 0x61, 0xBC and ends at 0x5E.
	 */
	private int crc8(int crc, int crcData) {
		crc ^= crcData;
		for (int i = 0; i < 8; i++)
			if ((crc & 0x01) == 0x01)
				crc = (crc >> 1) ^ 0x8C;
			else
				crc >>= 1;
		return crc;
	}

	/**
	 * Restarts sending from bit 0 of a fresh frame, with five attempts. retry must already be
	 * assigned, which happens in the warning dialog's Ok handler.
	 */
	public void retry() {

		if (timer != null) {
			timer.cancel();
		}

		byteIndex = 0;
		bitIndex = 0;
		attemptIndex = 0;
		attemptLimit = 5;
		light = false;
		// The toggle intervals are the ones stored by the debug screen.
		SharedPreferences setting = getSharedPreferences(DebugActivity.PREFS_NAME, MODE_PRIVATE);
		// The 75 and 250 ms defaults apply until the debug screen has saved its own values.
		shortInterval = setting.getInt("time", 75);
		longInterval = setting.getInt("time2", 250);
		startNibble = 0;
		reserved1 = 0;
		// The pickers exist only after the time-shift dialog has been shown. Until then, both
		// shifts fall back to 6 hours.
		if (west != null) {
			timeShiftWest = west.getCurrentHour();
		} else {
			timeShiftWest = 6;
		}

		if (east != null) {
			timeShiftEast = east.getCurrentHour();
		} else {
			timeShiftEast = 6;
		}

		retry.setVisibility(View.GONE);
		findViewById(R.id.a).setBackgroundColor(
				getResources().getColor(R.color.actionbar_background_dark));
		findViewById(R.id.b).setBackgroundColor(
				getResources().getColor(R.color.actionbar_background_dark));
		findViewById(R.id.c).setBackgroundColor(
				getResources().getColor(R.color.actionbar_background_dark));
		findViewById(R.id.d).setBackgroundColor(
				getResources().getColor(R.color.actionbar_background_dark));
		findViewById(R.id.e).setBackgroundColor(
				getResources().getColor(R.color.actionbar_background_dark));

		letThereBeLight();

	}

	/**
	 * Shows a password dialog. On Ok, the entered text opens DebugActivity only if it equals the
	 * fixed string exactly. Otherwise a toast says the password is wrong.
	 */
	public void alertPasswordPrompt(final Activity activity) {

		LayoutInflater li = LayoutInflater.from(activity);
		View promptsView = li.inflate(R.layout.passwordpromt, null);

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle("Authorization");
		alert.setMessage("please enter password");

		// Set an EditText view to get user input
		alert.setView(promptsView);

		final EditText password = (EditText) promptsView.findViewById(R.id.pass);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				if (password.getText().toString().equals("DEBUG_PASSWORD_PLACEHOLDER")) {
					Intent intent = new Intent(context, DebugActivity.class);
					startActivity(intent);
				} else {
					Toast.makeText(activity, "The password you entered is wrong",
							Toast.LENGTH_LONG).show();
				}

			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		alert.show();

	}

}
