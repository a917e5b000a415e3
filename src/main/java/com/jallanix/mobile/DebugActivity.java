/*
 * Lets the user set the two toggle intervals, in milliseconds, that MainActivity.retry reads from
 * the preferences file named by PREFS_NAME under the keys "time" and "time2". onResume loads the
 * stored values and wires the submit button. The button saves whatever parses, reloads the values,
 * shows them in a toast and calls letThereBeLight. Here letThereBeLight only cancels a pending
 * timer, and showScreen schedules one such call on the UI thread.
 */
package com.jallanix.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.Timer;
import java.util.TimerTask;

public class DebugActivity extends SherlockActivity {

	private boolean flashBool = false;
	private boolean isLighOn = false;
	private int toggleTime;
	private int toggleTime2;
	Timer timer;
	Activity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		context = this;
	}

	public static final String PREFS_NAME = "TogglePrefs";

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences setting = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The defaults of 75 and 250 ms are the same ones MainActivity.retry uses when a key is
		// absent.
		toggleTime = setting.getInt("time", 75);
		toggleTime2  = setting.getInt("time2", 250);
		final EditText toggle = (EditText) findViewById(R.id.toggle);
		final EditText toggle2 = (EditText) findViewById(R.id.toggle2);
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String no = toggle.getText().toString();
				String no2 = toggle2.getText().toString();
				SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Each field is parsed on its own. Empty or non-numeric text throws, the error is
				// printed, and that key keeps its stored value.
				try {
					editor.putInt("time", Integer.parseInt(no));
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					editor.putInt("time2", Integer.parseInt(no2));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// commit writes synchronously, so the getInt calls below see either the new values
				// or the old ones that were kept.
				editor.commit();
				toggleTime = settings.getInt("time", 75);
				toggleTime2 = settings.getInt("time2", 250);

				toggle.setText("");
				toggle2.setText("");

				Toast.makeText(context,
						"Time set to : " + toggleTime + " ms and "
								+ toggleTime2 + " ms", Toast.LENGTH_LONG)
						.show();

				if (timer != null) {
					timer.cancel();
				}

				letThereBeLight();

			}
		});
		letThereBeLight();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (timer != null) {
			timer.cancel();
		}
	}

	public void letThereBeLight() {

		if (timer != null) {
			timer.cancel();
		}

	}

	/**
	 * Calls letThereBeLight once on the UI thread after interval ms, using a new Timer each time.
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

}
