package cz.rennetro.android.Compass;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import cz.rennetro.android.apczlib.lic.licenseControl;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Plays the user's and the system's part around the Compass activity. */
class AppDriver {
	ActivityController<Compass> main;
	Compass compass;
	/** The activity that the app started last and the driver launched. */
	Activity top;
	private boolean paused;

	/** Static state of the app that outlives a test; the network is off, so no licence thread starts. */
	static void reset() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Compass.dialogInProgress = false;
		Compass.dialogId = 0;
		Compass.mainMenuSelectionId = -1;
		Compass.fileSelectionId = -1;
		Compass.fileSelectionPath = null;
		Compass.alertHead = null;
		Compass.alertText = null;
		Compass.sTLId = -1;
		Compass.sTLName = Compass.sTLLat = Compass.sTLLon = Compass.sTLAlt = Compass.sTLAcc = null;
		Compass.trackRouteOn = false;
		Compass.trackRouteTime = 0;
		Compass.refreshTime = 0;
		Compass.eula = false;
		Compass.smQuery = null;
		Compass.lengthUnitIndex = Compass.speedUnitIndex = Compass.compassCorrection = Compass.trackRouteIndex = 0;
		Compass.trackRouteMillis = 1000;
		licenseControl.setLicenseStr(null);
		licenseControl.setTrialStrJJ("");
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Installs the licence key package, as a test's own call. */
	static void license() {
		PackageInfo key = new PackageInfo();
		key.packageName = "cz.rennetro.android.Compass.LicenseKey";
		shadowOf(app().getPackageManager()).installPackage(key);
	}

	/** Launches Compass as the launcher does, with the agreement already accepted. */
	Compass start() {
		app().getSharedPreferences(Compass.ALI_PREFS_NAME, 0).edit().putBoolean("eula", true).commit();
		return launch();
	}

	/** Starts Compass and waits until its first start has loaded the default places. */
	Compass startLoaded() {
		start();
		await(() -> Compass.alertText != null);
		Compass.alertText = null;
		return compass;
	}

	Compass launch() {
		Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app(), Compass.class.getName());
		main = Robolectric.buildActivity(Compass.class, i).setup();
		compass = main.get();
		return compass;
	}

	/** A place chosen elsewhere (a search, a list) as the target: Compass picks it up on resume. */
	void choose(long id, String name, String lat, String lon, String alt, String acc) {
		Compass.sTLId = id;
		Compass.sTLName = name;
		Compass.sTLLat = lat;
		Compass.sTLLon = lon;
		Compass.sTLAlt = alt;
		Compass.sTLAcc = acc;
		main.pause().resume();
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Launches the activity that the app started, with its intent; Compass pauses under it. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open() {
		Intent i = nextStarted();
		assertNotNull("no activity started", i);
		if (!paused) {
			main.pause();
			paused = true;
		}
		try {
			Class<T> c = (Class<T>) Class.forName(i.getComponent().getClassName());
			top = Robolectric.buildActivity(c, i).setup().get();
		}
		catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		return (T) top;
	}

	/** The launched activity has finished: Compass comes back to the front. */
	void back() {
		assertTrue("still open", top.isFinishing());
		main.resume();
		paused = false;
		idle();
	}

	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog", d);
		return (AlertDialog) d;
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Main menu: the Menu button, then the item with this text, as the user picks it. */
	void menu(int item) {
		compass.findViewById(R.id.buttonMenu).performClick();
		open();
		String[] items = app().getResources().getStringArray(R.array.main_menu_items);
		String want = app().getString(item);
		for (int i = 0; i < items.length; i++) {
			if (items[i].equals(want)) {
				shadowOf(dialog()).clickOnItem(i);
			}
		}
		back();
	}

	/** The alert (dialog 51) that the app showed last, after launching it. */
	String alert() {
		open();
		return text(dialog(), R.id.alertView);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Polls work on the app's own threads with the main looper idled. */
	static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			try {
				Thread.sleep(20);
			}
			catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A GPS fix as the location service delivers it; age in seconds. */
	static Location fix(double lat, double lon, float acc, long age) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(acc);
		l.setAltitude(312);
		l.setTime(System.currentTimeMillis() - age * 1000);
		return deliver(l);
	}

	static Location deliver(Location l) {
		idleFor(300);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(l);
		idleFor(300);
		return l;
	}
}
