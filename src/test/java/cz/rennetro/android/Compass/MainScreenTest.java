/*
 * Launches the main activity through AppDriver and checks the agreement dialog, the one-time load
 * of the default places, the heading, position and target texts, and the exit button. Sensor
 * readings and GPS fixes go in through Robolectric's shadows, and calls that would end the process
 * are caught by exitStatus so the test run goes on.
 */
package cz.rennetro.android.Compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Jobs of the main screen: agreement, default places, heading, position, target, exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final AppDriver app = new AppDriver();

	@Before
	public void setUp() {
		AppDriver.reset();
	}

	private String shown(int id) {
		return ((TextView) app.compass.findViewById(id)).getText().toString();
	}

	/** Runs r and returns the status it asked System.exit for, or -1. */
	static int exitStatus(Runnable r) {
		final int[] status = {-1};
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Allowing every other permission lets the old manager be put back in the finally
			// block.
			@Override
			public void checkPermission(Permission p) {
			}

			@Override
			public void checkExit(int s) {
				// Recording the status and throwing keeps System.exit from ending the JVM; the
				// exception is swallowed below.
				status[0] = s;
				throw new SecurityException("exit " + s);
			}
		});
		try {
			r.run();
		}
		catch (RuntimeException e) {
			// the trapped exit
		}
		finally {
			System.setSecurityManager(old);
		}
		return status[0];
	}

	@Test
	public void agreementAcceptedOnceIsNotShownAgain() {
		app.launch();
		AlertDialog eula = AppDriver.dialog();
		assertTrue(AppDriver.text(eula, R.id.eulaView).contains("Accept"));
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		SharedPreferences p = AppDriver.app().getSharedPreferences(Compass.ALI_PREFS_NAME, 0);
		assertTrue(p.getBoolean("eula", false));
		// Clearing the shadow's dialog record makes the null check below mean that the second
		// launch showed nothing.
		ShadowDialog.reset();
		app.launch();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void refusingOrCancellingTheAgreementQuits() {
		app.launch();
		assertEquals(0, exitStatus(() -> AppDriver.click(AlertDialog.BUTTON_NEGATIVE)));
		// Only static state is reset; the preference was never set, so the agreement shows again
		// for the cancel case.
		AppDriver.reset();
		app.launch();
		assertEquals(0, exitStatus(() -> {
			AppDriver.dialog().cancel();
			AppDriver.idle();
		}));
		assertFalse(AppDriver.app().getSharedPreferences(Compass.ALI_PREFS_NAME, 0).getBoolean("eula", false));
	}

	@Test
	public void defaultPlacesAreCopiedAndLoadedOnce() {
		app.start();
		AppDriver.await(() -> Compass.alertText != null);
		File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"Compass/Places/.DefaultPlaces.csv");
		assertTrue(csv.isFile());
		assertTrue(Compass.alertText, Compass.alertText.contains("7 " + app.compass.getString(R.string.msg_rows_ok)));
		assertTrue(new CompassDatabase(app.compass).getPlaceMatches("snezka", null) != null);
		// The first start copies the default file and loads its seven places without showing the
		// summary dialog.
		assertNull(ShadowDialog.getLatestDialog());
		CompassDatabase.dropDb();
		Compass.alertText = null;
		// With the table dropped, a second start neither loads again nor sets a summary, so snezka
		// stays missing.
		app.start();
		AppDriver.idle();
		assertNull(Compass.alertText);
		assertNull(new CompassDatabase(app.compass).getPlaceMatches("snezka", null));
	}

	private void sensors(float[] gravity, float[] field) {
		SensorManager sm = (SensorManager) AppDriver.app().getSystemService(Context.SENSOR_SERVICE);
		// Adds each missing sensor to the shadow manager; events are sent only once an activity
		// exists to receive them.
		for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
			Sensor s = sm.getDefaultSensor(type);
			if (s == null) {
				s = ShadowSensor.newInstance(type);
				shadowOf(sm).addSensor(s);
			}
			if (app.compass != null) {
				shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
						.setValues(type == Sensor.TYPE_ACCELEROMETER ? gravity : field)
						.setTimestamp(System.nanoTime()).build());
			}
		}
	}

	/** The screen draws the dial, and the heading text follows. */
	private String heading() {
		// Two rounds of sensor readings and dial drawing, with Compass.refreshTime zeroed between
		// them, come before the heading text is read.
		AppDriver.idleFor(300);
		sensors(new float[] {0, 0, 9.81f}, field);
		ViewGroup root = app.compass.findViewById(R.id.rootLayout);
		View dial = root.getChildAt(0);
		assertTrue(dial instanceof CompassView);
		dial.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		Compass.refreshTime = 0;
		sensors(new float[] {0, 0, 9.81f}, field);
		dial.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		return shown(R.id.orientationView);
	}

	/**
	 * The magnetic field vector that a test sets before calling heading().
	 */
	private float[] field;

	@Test
	public void headingFollowsTheSensorsAndTheCorrection() {
		// Registers both sensors before the start; nothing is sent yet, since app.compass is still
		// null.
		sensors(null, null);
		app.start();
		// flat, with magnetic north to the device's right: its top points west
		field = new float[] {20, 0, -40};
		sensors(new float[] {0, 0, 9.81f}, field);
		assertEquals("270° W", heading());
		Compass.compassCorrection = 1;
		// Correction index 1 moves the shown heading from 270° to 180°.
		assertEquals("180° S", heading());
	}

	@Test
	public void positionAndSpeedInTheChosenUnits() {
		app.start();
		Compass.speedUnitIndex = 2;
		android.location.Location l = new android.location.Location(AppDriver.fix(50.0905, 14.4005, 5, 0));
		assertEquals("50°5'25,8\"N 14°24'1,8\"E\ngps ±5m 312m a.s.l. age 0s", shown(R.id.devLocationView));
		Compass.lengthUnitIndex = 1;
		Compass.speedUnitIndex = 3;
		l.setSpeed(10);
		l.setLatitude(-50.0906);
		l.setLongitude(-14.4005);
		AppDriver.deliver(l);
		// In imperial units 5 m is 5.47 yd → 5yd and 312 m is 1023.6 ft → 1024ft; 0.0906 × 60 =
		// 5.436', 0.436 × 60 = 26.16", south by the sign.
		assertEquals("50°5'26,16\"S 14°24'1,8\"W\ngps ±5yd 1024ft a.s.l. age 0s", shown(R.id.devLocationView));
		assertEquals("22,37", shown(R.id.speedView));
		assertEquals("mph", shown(R.id.sunitView));
	}

	@Test
	public void targetBearingDistanceNameAndPosition() {
		app.start();
		AppDriver.fix(50.0905, 14.4005, 5, 0);
		app.choose(2, "Karluv most", "50.0865", "14:24:41", "190", "20");
		AppDriver.fix(50.0905, 14.4006, 5, 0);
		assertEquals("119,95° SE 891m", shown(R.id.azimuthDistView));
		assertEquals("Karluv most", shown(R.id.tgtDescriptView));
		// 50.0865 is 5.19', so 5'11,4"; the longitude keeps its 41 seconds as written.
		assertEquals("50°5'11,4\"N 14°24'41\"E\n±20m 190m a.s.l.", shown(R.id.tgtLocationView));
		// A fix at the target's latitude, 14.4200 − 14.41139 = 0.00861° east of it: the bearing is
		// due west and the distance about 616 m.
		AppDriver.fix(50.0865, 14.4200, 5, 0);
		assertEquals("270° W 616m", shown(R.id.azimuthDistView));
	}

	@Test
	public void exitButtonSavesTheSettingsAndEndsTheProcess() {
		app.start();
		Compass.lengthUnitIndex = 1;
		Compass.trackRouteMillis = 5000;
		// Exit status 0, and the changed unit and interval are found afterwards in the preferences
		// as aliLUI and aliTRms.
		assertEquals(0, exitStatus(() -> app.compass.findViewById(R.id.buttonExit).performClick()));
		SharedPreferences p = AppDriver.app().getSharedPreferences(Compass.ALI_PREFS_NAME, 0);
		assertEquals(1, p.getInt("aliLUI", 0));
		assertEquals(5000, p.getLong("aliTRms", 0));
	}
}
