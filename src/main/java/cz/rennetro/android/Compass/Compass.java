/*
 * Shows a compass heading and the position of a chosen target place, driven by the sensor and
 * location listeners. Accelerometer and magnetometer readings go into static arrays, and
 * compassUpdate turns them into an azimuth in mCompass. Location fixes are stored in mLocation and
 * passed to CompassView, which redraws at most once per refreshInterval; while tracking is on,
 * each fix can also append a line to a route file. Most dialogs are separate CompassDialog
 * activities that are steered through static fields such as dialogId, dialogInProgress and
 * alertText, and onResume acts on the selection fields those dialogs leave set. Settings and
 * license values are read from shared preferences in onCreate and written back in onStop, and
 * static helpers format distances, speeds, angles and coordinates with the localized unit strings.
 */
package cz.rennetro.android.Compass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cz.rennetro.android.apczlib.lic.licenseControl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Formatter;
import java.util.List;

/**
 * State that other activities need is kept in public static fields, so a single instance of this
 * activity and the dialog activities it starts share one copy, and values survive from one launch
 * intent to the next.
 */
public class Compass
	extends
		Activity {
	/**
	 * Each fix replaces mLocation. The fix feeds route tracking first and the view second, and
	 * each of the two is throttled by its own timestamp.
	 */
	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
			if (trackRouteOn) {
				long now = System.currentTimeMillis();
				// trackRouteTime starts at 0, so the first fix after tracking is switched on is
				// written at once; for example, with trackRouteMillis 1000 and fixes arriving
				// every 400 ms, about every third fix is written.
				if (now - trackRouteTime > trackRouteMillis) {
					trackRoute();
					// The time is taken again after the write, so the interval is counted from
					// when the write finished.
					trackRouteTime = System.currentTimeMillis();
				}
			}
			if (mCompassView != null) {
				mCompassView.setDeviceLocation(mLocation);
				// refreshTime is shared with compassUpdate and startListening, so a redraw from
				// any of the three restarts the 250 ms window for all of them.
				if (SystemClock.uptimeMillis() - refreshTime > refreshInterval) {
					mCompassView.drawInfo();
					refreshTime = SystemClock.uptimeMillis();
				}
			}
		}

		// Provider state changes need no handling, because startListening registers every provider
		// whether or not it is enabled.
		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider,
									int status,
									Bundle extras) {
		}
	}; // new LocationListener

	/**
	 * Copies each reading into the matching static vector and recomputes the heading. The listener
	 * method is synchronized on the listener object, so an accelerometer event and a magnetometer
	 * event are never handled at the same time.
	 */
	private final SensorEventListener mSenListener = new SensorEventListener() {
		@Override
		public synchronized void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			// accelerometer x-y-z in meters/second^2
			case Sensor.TYPE_ACCELEROMETER:
				// Only x, y and z are copied, which matches the three-element arrays.
				for (int i = 0; i < 3; i++) {
					mGravs[i] = event.values[i];
				}
				// ccu is false while compassUpdate runs, so an event that arrives during a
				// computation only stores its values and skips the recompute.
				if (ccu) {
					compassUpdate();
				}
				break;
			// magnetometer x-y-z in micro-Tesla
			case Sensor.TYPE_MAGNETIC_FIELD:
				for (int i = 0; i < 3; i++) {
					mGeoMags[i] = event.values[i];
				}
				if (ccu) {
					compassUpdate();
				}
				break;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor,
									  int accuracy) {
		}
	}; // new SensorEventListener

	public static final String TAG = "Compass";

	/**
	 * The preference file holds the EULA flag, the license values and the settings keys that
	 * onStop writes.
	 */
	public static final String ALI_PREFS_NAME = "aliPref";
	/**
	 * This is appended to the public Downloads directory; route logs, saved place lists and the
	 * default places copy all live there.
	 */
	public static final String HOME_DIR = "/Compass/Places";
	/**
	 * A marker file in the app's external files directory; its presence means the default places
	 * have already been copied and loaded.
	 */
	public static final String CSDP_DAT = ".csdp.dat";
	public static final String PLACES_DEF = ".DefaultPlaces.csv";
	/**
	 * fileSelection appends this extension whenever a chosen path lacks it.
	 */
	public static final String PLACES_EXT = ".csv";
	/**
	 * These localized strings are filled in onCreate, and the static formatters concatenate them,
	 * so formatting before onCreate yields the text "null" in their place.
	 */
	public static String mDeg, mMin, mSec;
	public static String mtAge, mtDay, mtHr, mtMin, mtSec;
	/**
	 * Describes the selected target: its id, its name and its coordinates as text, which setTgtLoc
	 * parses. sTLId -1 marks a new, unsaved place.
	 */
	public static long sTLId;
	public static String sTLName, sTLLat, sTLLon, sTLAlt, sTLAcc;
	public static String smQuery;
	public static int sTLedit;
	/**
	 * Holds latitude, longitude, altitude and accuracy strings for the dialog that is shown when a
	 * recorded fix is too old or too coarse.
	 */
	public static String[] sTLWork;
	public static String versionName, packageName;
	/**
	 * Meters per yard, foot and mile; the distance and speed formatters divide meter values by
	 * these.
	 */
	public static final float mpy = 0.9144f, // yard
			mpf = 0.3048f, // foot
			mpm = 1609.344f; // mile
	public static String msNorth, msEast, msSouth, msWest;
	public static String msKilo, msMeter, msFoot, msYard, msMile;
	public static String msMSec, msFSec, msYSec, msKMH, msMPH;
	public static String msMasl, msFasl;

	/**
	 * readExtraInfo reads deviceIx, and onCreate computes deviceIs from the device id.
	 */
	public static int deviceIx = 0;
	public static Boolean deviceIs = false;

	public static String deviceId, deviceCI;

	/**
	 * The minimum number of milliseconds between two drawInfo calls, measured with
	 * SystemClock.uptimeMillis.
	 */
	public static final long refreshInterval = 250;
	public static long refreshTime;

	/**
	 * trackRouteWritten counts the lines trackRoute has appended successfully.
	 */
	public static long trackRouteTime = 0, trackRouteWritten = 0;
	public static boolean trackRouteOn = false;

	/**
	 * dialogInProgress keeps a second CompassDialog from being started while one is pending;
	 * onResume clears it when control comes back.
	 */
	public static boolean eula = false, dialogInProgress = false;
	public static int dialogId = 0;

	public static Uri aboutUri;

	/**
	 * -1 means no pending main menu choice; onResume dispatches any other value and then resets
	 * it.
	 */
	public static int mainMenuSelectionId = -1;
	public static String mainMenuSelectionString;

	/**
	 * fileSelectionId holds one of the FS_ constants below, and onResume hands it to fileSelection
	 * together with fileSelectionPath.
	 */
	public static int fileSelectionId = -1;
	public static String fileSelectionPath, fileSelectionName;

	public static String alertHead, alertText;
	/**
	 * loadPlaces and savePlaces switch these to left alignment and a monospace font before they
	 * raise an alert.
	 */
	public static int alertGravity = Gravity.NO_GRAVITY;
	public static Typeface alertTypeface;
	/**
	 * Only DIALOG_EULA and DIALOG_TRACK_ROUTE are built by onCreateDialog here; the other ids are
	 * passed to CompassDialog through dialogId.
	 */
	public static final int DIALOG_LOCATION_EXPIRED = 111;
	public static final int DIALOG_DELETE_DATABASE = 106;
	public static final int DIALOG_DELETE_PLACE = 105;
	public static final int DIALOG_TRACK_ROUTE = 104;
	public static final int DIALOG_EDIT_PLACE = 103;
	public static final int DIALOG_ADD_NEW_PLACE = 102;
	public static final int DIALOG_ABOUT = 101;
	public static final int DIALOG_SAVE_FILE = 1003;
	public static final int DIALOG_LOAD_FILE = 1002;
	public static final int DIALOG_INFO_ALERT = 51;
	public static final int DIALOG_SETUP = 3;
	public static final int DIALOG_MAIN_MENU = 2;
	public static final int DIALOG_EULA = 1;
	/**
	 * These tell fileSelection what to do with a chosen path: load places, load the bundled
	 * default places quietly, save places, or log a route.
	 */
	public static final int FS_SAVE_PLACES = 4;
	public static final int FS_LOAD_PLACES = 3;
	public static final int FS_LOAD_DEFPLC = 2;
	public static final int FS_TRACK_ROUTE = 1;

	/**
	 * Read from preferences and joined with a dot for licenseControl.setTrialStrJJ; onStop stores
	 * the values licenseControl reports back.
	 */
	private static long lTjj;
	private static String lTstr;

	/**
	 * trackRouteMillis defaults to 1000. lengthUnitIndex 1 selects feet, yards and miles, and any
	 * other value selects meters. speedUnitIndex 0 suppresses speed text. compassCorrection is
	 * subtracted from the heading in steps of 90 degrees.
	 */
	public static long trackRouteMillis = 1000;
	public static int trackRouteIndex = 0, lengthUnitIndex = 0, speedUnitIndex = 0;
	public static int compassCorrection = 0;
	/**
	 * A re-entry flag set by compassUpdate and read by the sensor listener.
	 */
	private static boolean ccu = true;

	private SensorManager mSensorManager;
	private WindowManager mWindowManager;
	private Display mDisplay;
	private Location mLocation;
	private LocationManager mLocationManager;
	/**
	 * Filled once in onCreate; startListening registers the best provider first and then every
	 * other one.
	 */
	private List<String> mAllProviders;
	private String mBestProvider;

	/**
	 * mCompass[0] holds the corrected heading in whole degrees from 0 to 359, and onCreate sets
	 * indexes 1 and 2 to zero. mRotationM is the 3x3 rotation matrix stored row by row.
	 */
	public static float[] mGravs = new float[3];
	public static float[] mGeoMags = new float[3];
	public static float[] mOrientation = new float[3];
	public static float[] mOldWayOri = new float[3];
	public static float[] mCompass = new float[3];
	public static float[] mRotationM = new float[9];

	private DisplayMetrics mDisplayMetrics;
	private TelephonyManager mPhoneManager;

	private CompassView mCompassView;
	private TableLayout mtl1, mtl2, mtl3;
	private ViewFlipper mFlipper;
	private Intent intent;

	/**
	 * iFileSelection is the file the load thread reads. oFileSelection is the target of both the
	 * save thread and trackRoute.
	 */
	private File iFileSelection, oFileSelection;
	/**
	 * A null value here tells the load thread to run in quiet mode.
	 */
	private ProgressDialog progressDialog;

	public Compass() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before the intent is examined, so the first launch copies the default places
		// even when the launch came from a view or search intent.
		saveDefaultPlaces();
		// localization
		msNorth = getString(R.string.shortNorth);
		msEast = getString(R.string.shortEast);
		msSouth = getString(R.string.shortSouth);
		msWest = getString(R.string.shortWest);
		msKilo = getString(R.string.shortKilo);
		msMeter = getString(R.string.shortMeter);
		msFoot = getString(R.string.shortFoot);
		msYard = getString(R.string.shortYard);
		msMile = getString(R.string.shortMile);
		msMSec = getString(R.string.shortMS);
		msFSec = getString(R.string.shortFS);
		msYSec = getString(R.string.shortYS);
		msKMH = getString(R.string.shortKMH);
		msMPH = getString(R.string.shortMPH);
		msMasl = getString(R.string.mabSeaLevel);
		msFasl = getString(R.string.fabSeaLevel);
		mDeg = getString(R.string.Degree);
		mMin = getString(R.string.Minute);
		mSec = getString(R.string.Second);
		mtAge = getString(R.string.tAge);
		mtDay = getString(R.string.tDay);
		mtHr = getString(R.string.tHr);
		mtMin = getString(R.string.tMin);
		mtSec = getString(R.string.tSec);
		// default azimuth display
		mCompass[1] = 0.0f;
		mCompass[2] = 0.0f;

		// intents
		intent = getIntent();
		// For a view intent, the target fields are filled from the row behind the URI and the
		// activity then finishes without showing a view.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			Cursor cursor = null;
			if (uri != null) {
				cursor = managedQuery(uri, null, null, null, null);
			}
			if (cursor != null) {
				String[] cNames = cursor.getColumnNames();
				for (int i = 0; i < cNames.length; i++) {
					String name = cNames[i];
					// Both "_id" and "row" feed sTLId, so when a cursor has both columns the one
					// that comes later wins.
					if (name.equals("_id")) {
						sTLId = cursor.getLong(i);
					}
					if (name.equals("row")) {
						sTLId = cursor.getLong(i);
					}
					if (name.equals("NAME")) {
						sTLName = cursor.getString(i);
					}
					if (name.equals("LATITUDE")) {
						sTLLat = cursor.getString(i);
					}
					if (name.equals("LONGITUDE")) {
						sTLLon = cursor.getString(i);
					}
					if (name.equals("ALTITUDE")) {
						sTLAlt = cursor.getString(i);
						// A numeric altitude is reduced to whole meters; for example, "245.7"
						// passes matchLocNum and altStr rounds it to "246".
						if (sTLAlt.matches(matchLocNum)) {
							sTLAlt = altStr(Double.parseDouble(sTLAlt));
						}
					}
					if (name.equals("ACCURACY")) {
						sTLAcc = cursor.getString(i);
						if (sTLAcc.matches(matchLocNum)) {
							sTLAcc = accStr(Float.parseFloat(sTLAcc));
						}
					}
				}
				cursor.close();
			}
			// The parsed values stay in the static fields, where setTgtLoc reads them on a later
			// onResume.
			finish();
		}
		else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// The search text is left in smQuery and PlacesList is started; this activity finishes
			// in both intent branches.
			smQuery = intent.getStringExtra(SearchManager.QUERY);
			Intent i = new Intent(getApplicationContext(), PlacesList.class);
			startActivity(i);
			finish();
		}
		// application
		else {
			// An empty or null id or country code is replaced by a fixed value, so the later regex
			// match and license calls receive non-null strings.
			mPhoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = mPhoneManager.getDeviceId();
			deviceCI = mPhoneManager.getNetworkCountryIso();
			if ((deviceId == null) || (deviceId.length() == 0)) {
				deviceId = "000000000000000";
			}
			if ((deviceCI == null) || (deviceCI.length() == 0)) {
				deviceCI = "xy";
			}
			deviceIs = (deviceId != null) && deviceId.matches("^([0-9]{15}|[0-9A-F]{14})$")
					&& deviceId.matches("[1-9A-F]");
			// licenseControl
			licenseControl.setContext(getApplicationContext());
			licenseControl.setUsrInfo(deviceId, deviceCI);
			// If the package lookup fails, packageName and versionName stay unset and setPkgInfo
			// is skipped.
			try {
				PackageManager pm = getApplicationContext().getPackageManager();
				PackageInfo pi = pm.getPackageInfo(getApplicationContext().getPackageName(), 0);
				packageName = pi.packageName;
				versionName = pi.versionName;
				licenseControl.setPkgInfo(packageName, versionName);
			}
			catch (NameNotFoundException ignore) {
			}
			// The defaults used on first run are: EULA not accepted, a 1000 ms track interval, all
			// unit indexes 0 and no compass correction.
			SharedPreferences aliSet = getSharedPreferences(ALI_PREFS_NAME, MODE_PRIVATE);
			eula = aliSet.getBoolean("eula", false);
			long aliSTS = aliSet.getLong("aliSTS", 0);
			String aliStr = aliSet.getString("aliStr", null);
			licenseControl.setLicenseSTS(aliSTS);
			licenseControl.setLicenseStr(aliStr);
			lTstr = aliSet.getString("lTstr", null);
			lTjj = aliSet.getLong("lTjj", 0);
			// String concatenation turns a missing lTstr into the text "null", so with nothing
			// stored this passes "null.0".
			licenseControl.setTrialStrJJ(lTstr + "." + lTjj);
			trackRouteMillis = aliSet.getLong("aliTRms", 1000);
			trackRouteIndex = aliSet.getInt("aliTRI", 0);
			lengthUnitIndex = aliSet.getInt("aliLUI", 0);
			speedUnitIndex = aliSet.getInt("aliSUI", 0);
			compassCorrection = aliSet.getInt("aliCCO", 0);
			// The display metrics size the compass view, and onPrepareDialog uses them again to
			// position the tracking dialog.
			mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			mDisplayMetrics = new DisplayMetrics();
			mDisplay = mWindowManager.getDefaultDisplay();
			mDisplay.getMetrics(mDisplayMetrics);
			// graphical components
			setContentView(R.layout.main);
			// The compass view is created in code and added to rootLayout after the layout is
			// inflated, so the cover tables must be brought to the front afterwards to draw over
			// it.
			mCompassView = new CompassView(this);
			mCompassView.setMetrics(mDisplayMetrics);
			mCompassView.doPictures();
			RelativeLayout rootLayout = findViewById(R.id.rootLayout);
			mtl1 = findViewById(R.id.coverLayout1);
			mtl2 = findViewById(R.id.coverLayout2);
			mtl3 = findViewById(R.id.coverLayout3);
			rootLayout.addView(mCompassView);
			// Each cover table is optional in the layout and is skipped when it is absent.
			if (mtl1 != null) {
				mtl1.bringToFront();
			}
			if (mtl2 != null) {
				mtl2.bringToFront();
			}
			if (mtl3 != null) {
				mtl3.bringToFront();
			}
			// The flipper cycles through its child panels continuously, using the platform fade
			// animations.
			mFlipper = findViewById(R.id.tgtFlipper);
			mFlipper.startFlipping();
			Animation fin = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			Animation fout = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			mFlipper.setInAnimation(fin);
			mFlipper.setOutAnimation(fout);
			mCompassView.setOrientationView(findViewById(R.id.orientationView));
			mCompassView.setDevLocationView(findViewById(R.id.devLocationView));
			mCompassView.setAzimuthDistView(findViewById(R.id.azimuthDistView));
			mCompassView.setTgtLocationView(findViewById(R.id.tgtLocationView));
			mCompassView.setTgtDescriptView(findViewById(R.id.tgtDescriptView));
			mCompassView.setSpeedView(findViewById(R.id.speedView));
			mCompassView.setSUnitView(findViewById(R.id.sunitView));
			mCompassView.setOrientation(mCompass);
			// sensor manager
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			// location manager
			Criteria c = new Criteria();
			// The best provider is chosen for fine accuracy plus altitude, bearing and speed; with
			// enabledOnly false, disabled providers also count.
			c.setAccuracy(Criteria.ACCURACY_FINE);
			c.setAltitudeRequired(true);
			c.setBearingRequired(true);
			c.setSpeedRequired(true);
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// mBestProvider can be null, and in that case startListening registers nothing.
			mBestProvider = mLocationManager.getBestProvider(c, false);
			mAllProviders = mLocationManager.getAllProviders();
			// Listening starts here as well as in onResume, so a fix can be available before the
			// first resume.
			startListening();
			// listeners
			ImageButton btnExit = findViewById(R.id.buttonExit);
			if (btnExit != null) {
				btnExit.setOnClickListener(new View.OnClickListener() {
					public synchronized void onClick(View v) {
						appQuit();
					}
				});
			}
			ImageButton btnMenu = findViewById(R.id.buttonMenu);
			if (btnMenu != null) {
				btnMenu.setOnClickListener(new View.OnClickListener() {
					public synchronized void onClick(View v) {
						// The flag stays set until onResume clears it, which blocks repeated taps
						// while the dialog activity is opening.
						if (!dialogInProgress) {
							dialogInProgress = true;
							dialogId = DIALOG_MAIN_MENU;
							Intent i = new Intent(getApplicationContext(), CompassDialog.class);
							startActivity(i);
						}
					}
				});
			}
			ImageButton btnSearch = findViewById(R.id.buttonSearch);
			if (btnSearch != null) {
				btnSearch.setOnClickListener(new View.OnClickListener() {
					public synchronized void onClick(View v) {
						// Search and record both need a fix; without one they show the no-location
						// alert instead.
						if (getLocation() != null) {
							onSearchRequested();
						}
						else {
							if (!dialogInProgress) {
								dialogInProgress = true;
								alertText = getString(R.string.noLocData);
								dialogId = DIALOG_INFO_ALERT;
								Intent i = new Intent(getApplicationContext(), CompassDialog.class);
								startActivity(i);
							}
						}
					}
				});
			}
			ImageButton btnRec = findViewById(R.id.buttonRec);
			if (btnRec != null) {
				btnRec.setOnClickListener(new View.OnClickListener() {
					public synchronized void onClick(View v) {
						if (getLocation() != null) {
							recDevLoc();
						}
						else {
							if (!dialogInProgress) {
								dialogInProgress = true;
								alertText = getString(R.string.noLocData);
								dialogId = DIALOG_INFO_ALERT;
								Intent i = new Intent(getApplicationContext(), CompassDialog.class);
								startActivity(i);
							}
						}
					}
				});
			}
			// check panel: alternative license str
			if (!licenseControl.aliCheck() && licenseControl.hasActiveNetConnection()) {
				// The timestamp is set before the read, so a failed read is not retried until the
				// next trigger; IOException is ignored.
				new Thread() {
					@Override
					public void run() {
						try {
							licenseControl.setLicenseSTS(System.currentTimeMillis());
							licenseControl.readLicenseStr();
						}
						catch (IOException e) {
						}
					}
				}.start();
			}
			// The EULA dialog belongs to this activity: accept stores the flag, and refuse or
			// cancel quits the process.
			if (!eula) {
				dialogId = DIALOG_EULA;
				showDialog(dialogId);
			}
		}
	}

	/**
	 * Returns the latest fix from any provider, or null before the first fix or the last known
	 * location arrives.
	 */
	public Location getLocation() {
		return mLocation;
	}

	/**
	 * Formats the current fix as D:M:S text and stores it as a place. A fix older than 300 s or
	 * with accuracy worse than 25 m is handed to the expired-location dialog instead; for example,
	 * a fix that is 400 s old with 10 m accuracy goes to the dialog. Callers check getLocation for
	 * null first.
	 */
	protected void recDevLoc() {
		CompassDatabase cdb = new CompassDatabase(getApplicationContext());
		// Location.convert can use a comma as the decimal separator depending on locale, so it is
		// replaced with a dot to keep the strings parseable later.
		String slat = Location.convert(getLocation().getLatitude(), Location.FORMAT_SECONDS).replace(',', '.'), slon = Location
				.convert(getLocation().getLongitude(), Location.FORMAT_SECONDS).replace(',', '.'), salt = altStr(getLocation()
				.getAltitude()), sacc = accStr(getLocation().getAccuracy());
		// Integer division truncates the age, so an age of 300999 ms counts as 300 s and is still
		// accepted.
		if ((((System.currentTimeMillis() - getLocation().getTime()) / 1000) > 300)
				|| (getLocation().getAccuracy() > 25)) {
			if (!dialogInProgress) {
				dialogInProgress = true;
				sTLWork = new String[]{slat, slon, salt, sacc};
				dialogId = DIALOG_LOCATION_EXPIRED;
				Intent i = new Intent(getApplicationContext(), CompassDialog.class);
				startActivity(i);
			}
		}
		else {
			cdb.recDevLoc(slat, slon, salt, sacc);
			setTgtLoc();
		}
	}

	/**
	 * Turns the static target strings into a Location for the view. Latitude and longitude are
	 * applied only when they match a coordinate pattern and otherwise stay 0. sTLAlt and sTLAcc
	 * are read without a null check, so they must be set whenever the name and coordinates are.
	 */
	protected void setTgtLoc() {
		if (mCompassView != null) {
			// Without a provider name or complete target text, the view's target is cleared.
			if (mBestProvider != null && sTLName != null && sTLLat != null && sTLLon != null) {
				Location l = new Location(mBestProvider);
				// For example, "49:30:15.5" matches matchLocSec and "49.5" matches matchLocDeg;
				// text such as "49,5" matches neither, so the latitude is left at 0.
				if (sTLLat.matches(matchLocDeg)
						|| sTLLat.matches(matchLocMin)
						|| sTLLat.matches(matchLocSec)) {
					sTLLat = correctLoc(sTLLat);
					l.setLatitude(Location.convert(sTLLat));
				}
				if (sTLLon.matches(matchLocDeg)
						|| sTLLon.matches(matchLocMin)
						|| sTLLon.matches(matchLocSec)) {
					sTLLon = correctLoc(sTLLon);
					l.setLongitude(Location.convert(sTLLon));
				}
				// Altitude and accuracy are optional numbers; for example, "" or "n/a" fail
				// matchLocNum and are left unset.
				if (sTLAlt.matches(matchLocNum)) {
					l.setAltitude(Double.parseDouble(sTLAlt));
				}
				if (sTLAcc.matches(matchLocNum)) {
					l.setAccuracy(Float.parseFloat(sTLAcc));
				}
				mCompassView.setTargetLocation(l, sTLName);
			}
			else {
				mCompassView.setTargetLocation(null, null);
			}
		}
	}

	/**
	 * Returns the text unchanged when Location.convert accepts it. On IllegalArgumentException,
	 * text whose last field is 59 with a fraction, such as "12:34:59.97", is cut at the first dot
	 * to give "12:34:59"; any other rejected text becomes "0".
	 */
	protected String correctLoc(String loc) {
		try {
			Location.convert(loc);
		}
		catch (IllegalArgumentException iae) {
			// The cut uses the first dot in the whole string, which only works because the
			// coordinate patterns allow a dot in the last field alone.
			if (loc.matches(matchLocBug)) {
				loc = loc.split("\\.")[0];
			}
			else {
				loc = "0";
			}
		}
		return loc;
	}

	/**
	 * Value patterns: a plain signed number (altitude, accuracy), a coordinate in degrees, D:M or
	 * D:M:S, and a last field of 59 with a fraction, which correctLoc trims.
	 */
	public static final String matchLocNum = "^([+-])?([0-9]+\\.?[0-9]*)$";
	/**
	 * Up to three digits of whole degrees, an optional fraction and an optional sign; for example,
	 * "-122.4194".
	 */
	public static final String matchLocDeg = "^([+-])?([0-9]{1,3}\\.?[0-9]*)$";
	public static final String matchLocMin = "^([+-])?([0-9]{1,3}):([0-9]{1,2}\\.?[0-9]*)$";
	/**
	 * Degrees, minutes and seconds separated by colons, with the fraction allowed only on the
	 * seconds; for example, "+49:05:30.25".
	 */
	public static final String matchLocSec = "^([+-])?([0-9]{1,3}):([0-9]{1,2}):([0-9]{1,2}\\.?[0-9]*)$";
	/**
	 * Any text ending in ":59." followed by anything matches; correctLoc consults this only after
	 * Location.convert has rejected the text.
	 */
	public static final String matchLocBug = "^(.*:)(59)(\\..*)$";

	@Override
	protected void onStart() {
		super.onStart();
		if (!deviceIs) {
			readExtraInfo();
		}
	}

	/**
	 * Re-registers the sensors and location updates that onPause removed, refreshes the target
	 * from the static fields, refreshes the license at most weekly, and then acts on a pending
	 * selection. If a menu choice and a file choice are both pending, only the menu choice runs
	 * and the file choice waits for the next resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Every return from a CompassDialog passes through here, so dialogInProgress is cleared in
		// this method to allow the next dialog.
		mCompassView.setKeepScreenOn(true);
		// dialogs
		dialogInProgress = false;
		// listeners
		mSensorManager.registerListener(mSenListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(mSenListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_NORMAL);
		startListening();
		setTgtLoc();
		// check panel: license str
		if ((System.currentTimeMillis() - licenseControl.getLicenseSTS() > 1000 * 60 * 60 * 24 * 7)
				&& licenseControl.hasActiveNetConnection()) {
			// The refresh runs when the stored timestamp is more than 1000*60*60*24*7 = 604800000
			// ms (seven days) old; that product still fits in an int.
			new Thread() {
				@Override
				public void run() {
					try {
						licenseControl.setLicenseSTS(System.currentTimeMillis());
						licenseControl.readLicenseStr();
					}
					catch (IOException e) {
					}
				}
			}.start();
		}
		// menu selection
		if (mainMenuSelectionId >= 0) {
			// The selection is reset after dispatch, so a later resume does not repeat it.
			mainMenuSelection(mainMenuSelectionId, mainMenuSelectionString);
			mainMenuSelectionId = -1;
		}
		else if (fileSelectionId >= 0) {
			// Dispatches the path chosen in the file dialog; an empty path is ignored by
			// fileSelection.
			fileSelection(fileSelectionId, fileSelectionPath);
			fileSelectionId = -1;
		}
	}

	/**
	 * Undoes the registrations made in onResume, so no sensor or location callbacks arrive while
	 * paused.
	 */
	@Override
	protected void onPause() {
		mSensorManager.unregisterListener(mSenListener);
		stopListening();
		mCompassView.setKeepScreenOn(false);
		super.onPause();
	}

	/**
	 * Persists the license values and every setting read in onCreate. appQuit also calls this
	 * directly before exiting.
	 */
	@Override
	protected void onStop() {
		SharedPreferences aliSet = getSharedPreferences(ALI_PREFS_NAME, MODE_PRIVATE);
		String aliStr = licenseControl.getLicenseStr();
		long aliSTS = licenseControl.getLicenseSTS();
		SharedPreferences.Editor mEdit = aliSet.edit();
		mEdit.putLong("aliSTS", aliSTS);
		mEdit.putString("aliStr", aliStr);
		mEdit.putString("lTstr", licenseControl.getTrialStr());
		mEdit.putLong("lTjj", licenseControl.getTrialJJ());
		mEdit.putLong("aliTRms", trackRouteMillis);
		mEdit.putInt("aliTRI", trackRouteIndex);
		mEdit.putInt("aliLUI", lengthUnitIndex);
		mEdit.putInt("aliSUI", speedUnitIndex);
		mEdit.putInt("aliCCO", compassCorrection);
		// commit writes synchronously, so the values are on disk before the process can exit.
		mEdit.commit();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Appends one semicolon-separated line (local time, latitude, longitude, altitude, accuracy,
	 * speed) to oFileSelection, opening the file in append mode on each call. getLocation must be
	 * non-null; the location listener calls this right after storing a fix.
	 */
	public synchronized void trackRoute() {
		if (oFileSelection != null) {
			OutputStream os = null;
			try {
				// Opening and closing the file on each line means every written line is already
				// flushed to disk even if the process ends.
				os = new FileOutputStream(oFileSelection, true);
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
				Time t = new Time();
				t.setToNow();
				// The pattern gives the local time as year-month-day hour:minute:second, for
				// example 14:05:09 for the time part.
				String s = t.format("%Y-%m-%d %H:%M:%S");
				s += (";" + (Location.convert(getLocation().getLatitude(), Location.FORMAT_SECONDS)).replace(',', '.'));
				s += (";" + (Location.convert(getLocation().getLongitude(), Location.FORMAT_SECONDS)).replace(',', '.'));
				s += (";" + altStr(getLocation().getAltitude()));
				s += (";" + accStr(getLocation().getAccuracy()));
				// Speed is written unformatted in meters per second, unlike the other fields.
				s += (";" + getLocation().getSpeed());
				writer.write(s + "\n");
				writer.close();
				os.close();
				trackRouteWritten++;
			}
			catch (IOException e) {
				try {
					if (os != null) os.close();
				}
				catch (IOException ce) {
				}
				Toast tt = Toast.makeText(getApplicationContext(),
						(getString(R.string.msg_cannot_write_into) + " " + oFileSelection.getPath()), Toast.LENGTH_LONG);
				tt.show();
			}
		}
		else {
			// Without an output file nothing is written and the toast shows "null" as the path.
			Toast tt = Toast.makeText(getApplicationContext(),
					(getString(R.string.msg_cannot_write_into) + " null"), Toast.LENGTH_LONG);
			tt.show();
		}
	}

	// compass update
	private synchronized void compassUpdate() {
		// ccu is cleared before any work, so sensor events that arrive during this computation
		// only store their readings.
		ccu = false;
		// getRotationMatrix returns false when the readings cannot give a matrix, and then the
		// previous heading is kept.
		if (SensorManager.getRotationMatrix(mRotationM, null, mGravs, mGeoMags)) {
			mOrientation = SensorManager.getOrientation(mRotationM, mOrientation);
			// getOrientation gives the azimuth in radians from -pi to pi, so o is a whole number
			// of degrees from -180 to 180.
			float o = Math.round(Math.toDegrees(mOrientation[0]));
			if (mCompassView != null) {
				mCompass[0] = o;
				mCompass[0] = Math.round(mCompass[0]);
				// Java's % keeps the sign of the dividend, so negative results are wrapped into
				// 0..359: for example, o = -30 with correction 1 gives (-30 - 90) % 360 = -120,
				// which becomes 240.
				mCompass[0] = (mCompass[0] - compassCorrection * 90) % 360;
				if (mCompass[0] < 0) {
					mCompass[0] = mCompass[0] + 360;
				}
				// The heading is stored on every call, but the view is redrawn at most once per
				// 250 ms.
				if (SystemClock.uptimeMillis() - refreshTime > refreshInterval) {
					mCompassView.drawInfo();
					refreshTime = SystemClock.uptimeMillis();
				}
			}
		}
		ccu = true;
	} // compassUpdate

	/**
	 * Requests updates from every provider with a 1 ms and 1 m minimum, then seeds mLocation from
	 * the last known fix if none exists yet and shows it.
	 */
	private void startListening() {
		if (mLocationManager != null && mBestProvider != null) {
			// The best provider is registered first, and the loop skips it so it is not registered
			// twice.
			mLocationManager.requestLocationUpdates(mBestProvider, 1, 1, mLocationListener);
			for (String s : mAllProviders) {
				if (!s.equals(mBestProvider)) {
					mLocationManager.requestLocationUpdates(s, 1, 1, mLocationListener);
				}
			}
			// An existing fix is kept, so resuming does not replace a live fix with an older
			// cached one.
			if (mLocation == null) {
				mLocation = mLocationManager.getLastKnownLocation(mBestProvider);
			}
			// The other providers are tried in list order, and the loop stops at the first
			// non-null last-known fix.
			for (String s : mAllProviders) {
				if (mLocation != null) {
					break;
				}
				if (!s.equals(mBestProvider)) {
					mLocation = mLocationManager.getLastKnownLocation(s);
				}
			}
			if (getLocation() != null) {
				if (mCompassView != null) {
					mCompassView.setDeviceLocation(getLocation());
					if (SystemClock.uptimeMillis() - refreshTime > refreshInterval) {
						mCompassView.drawInfo();
						refreshTime = SystemClock.uptimeMillis();
					}
				}
			}
		}
	}

	/**
	 * removeUpdates drops this listener from every provider it was registered with.
	 */
	private void stopListening() {
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	/**
	 * Widens the float and formats it with the Double overload below.
	 */
	public static String disStr(Float d) {
		return disStr(Double.valueOf(d));
	}

	/**
	 * Formats an angle in degrees with up to two decimals and a comma, then appends the degree
	 * sign and a compass point from eight 45-degree sectors. For example, 45.5 gives "45,5" plus
	 * the degree sign and NE; 0 gives "0" and N. The boundary values 22.5, 112.5, 202.5 and 292.5
	 * fall into the cardinal sectors N, E, S and W.
	 */
	public static String oriStr(Float o) {
		String s;
		Formatter f = new Formatter();
		f.format("%.2f", o);
		s = f.toString().replace('.', ',');
		if (s.length() > 1) {
			// Trimming only happens while a comma is present, so only fractional zeros go:
			// "120,00" becomes "120," and then "120", never "12".
			while (s.contains(",") && s.endsWith("0")) {
				s = s.substring(0, s.length() - 1);
			}
			if (s.endsWith(",")) {
				s = s.substring(0, s.length() - 1);
			}
			s += mDeg + " ";
			// The sectors overlap nowhere, so exactly one suffix is appended for any value from 0
			// to 360.
			if (o >= 337.5 || o <= 22.5) {
				s += msNorth;
			}
			if (o > 22.5 && o < 67.5) {
				s += msNorth + msEast;
			}
			if (o >= 67.5 && o <= 112.5) {
				s += msEast;
			}
			if (o > 112.5 && o < 157.5) {
				s += msSouth + msEast;
			}
			if (o >= 157.5 && o <= 202.5) {
				s += msSouth;
			}
			if (o > 202.5 && o < 247.5) {
				s += msSouth + msWest;
			}
			if (o >= 247.5 && o <= 292.5) {
				s += msWest;
			}
			if (o > 292.5 && o < 337.5) {
				s += msNorth + msWest;
			}
		}
		return s;
	}

	/**
	 * Formats a distance given in meters in the unit system that lengthUnitIndex selects, using a
	 * comma decimal and no trailing zeros. In meters, 850 gives "850" plus the meter suffix, 1000
	 * stays in meters, and 1500 becomes 1.5 km printed as "1,5".
	 */
	public static String disStr(Double d) {
		Formatter f = new Formatter();
		String s, p, u;
		switch (lengthUnitIndex) {
		// default is listed first but falls into case 0, so any index other than 1 formats in
		// meters.
		default:
		case 0: // meters
			// Precision drops as the value grows: two decimals below 10, one below 100 and none
			// from 100 up; for example, 12345 m becomes 12.345 km, printed as "12,3".
			if (d > 1000) {
				u = msKilo + msMeter;
				d /= 1000;
				if (d >= 100) {
					p = "%.0f";
				}
				else if (d >= 10) {
					p = "%.1f";
				}
				else {
					p = "%.2f";
				}
			}
			else {
				u = msMeter;
				p = "%.0f";
			}
			break;
		case 1: // feet
			// Above 1609.344 m the value is shown in miles; for example, 2000 m is 1.2427 miles,
			// printed as "1,24".
			if (d > mpm) {
				u = msMile;
				d /= mpm;
				if (d >= 100) {
					p = "%.0f";
				}
				else if (d >= 10) {
					p = "%.1f";
				}
				else {
					p = "%.2f";
				}
			}
			else if (d > 4 * mpy) {
				u = msYard;
				d /= mpy;
				p = "%.0f";
			}
			else {
				u = msFoot;
				d /= mpf;
				p = "%.0f";
			}
		}
		f.format(p, d);
		s = f.toString().replace('.', ',');
		if (s.length() > 1) {
			while (s.contains(",") && s.endsWith("0")) {
				s = s.substring(0, s.length() - 1);
			}
			if (s.endsWith(",")) {
				s = s.substring(0, s.length() - 1);
			}
		}
		s += u;
		return s;
	}

	/**
	 * Converts a speed from meters per second into the unit chosen by lengthUnitIndex and
	 * speedUnitIndex, and returns an empty string when speedUnitIndex is 0. Combinations that have
	 * no case keep meters per second, and sunStr returns an empty label for them.
	 */
	public static String spdStr(Float d) {
		String s = "";
		String p;
		// For example, 5 m/s with index 2 in meters is 5 / 1000 * 3600 = 18, formatted "18.00" and
		// trimmed to "18".
		if (speedUnitIndex != 0) {
			switch (lengthUnitIndex) {
			case 0: // meters
				switch (speedUnitIndex) {
				case 2:
					d = d / 1000 * 3600;
					break;
				default:
					break;
				}
				break;
			case 1: // feet
				switch (speedUnitIndex) {
				case 1:
					d = (float) Math.round(d / mpf);
					break;
				case 2:
					// Yards per second are rounded to halves: 5 m/s is 5.468 yd/s, doubled to
					// 10.94, rounded to 11 and halved to 5.5, printed as "5,5".
					d = (float) Math.round(d / mpy * 2) / 2;
					break;
				case 3:
					d = d / mpm * 3600;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			// The number of decimals falls as the speed grows: none from 1000, one from 100 and
			// two below that.
			if (d >= 1000) {
				p = "%.0f";
			}
			else if (d >= 100) {
				p = "%.1f";
			}
			else {
				p = "%.2f";
			}
			Formatter f = new Formatter();
			f.format(p, d);
			s = f.toString().replace('.', ',');
			if (s.length() > 1) {
				while (s.contains(",") && s.endsWith("0")) {
					s = s.substring(0, s.length() - 1);
				}
				if (s.endsWith(",")) {
					s = s.substring(0, s.length() - 1);
				}
			}
		}
		return s;
	}

	/**
	 * Returns the unit label that matches spdStr for the same pair of indexes, or an empty string
	 * where spdStr does no conversion.
	 */
	public static String sunStr() {
		String s = "";
		if (speedUnitIndex != 0) {
			switch (lengthUnitIndex) {
			case 0: // meters
				switch (speedUnitIndex) {
				case 1:
					s = msMSec;
					break;
				case 2:
					s = msKMH;
					break;
				default:
					break;
				}
				break;
			case 1: // feet
				switch (speedUnitIndex) {
				case 1:
					s = msFSec;
					break;
				case 2:
					s = msYSec;
					break;
				case 3:
					s = msMPH;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
		return s;
	}

	/**
	 * Formats an accuracy as a whole number of meters; %.0f rounds half up, so 12.5 becomes "13".
	 */
	public static String accStr(Float a) {
		String s;
		Formatter f = new Formatter();
		f.format("%.0f", a);
		s = f.toString();
		return s;
	}

	/**
	 * Formats an altitude as a whole number of meters, rounding the same way as accStr.
	 */
	public static String altStr(Double a) {
		String s;
		Formatter f = new Formatter();
		f.format("%.0f", a);
		s = f.toString();
		return s;
	}

	/**
	 * Formats the magnitude with llStr and adds the hemisphere letter; zero counts as north.
	 */
	public static String latStr(Double l) {
		String s;
		s = llStr(l);
		if (l < 0) {
			s += msSouth;
		}
		else {
			s += msNorth;
		}
		return s;
	}

	/**
	 * Uses the same scheme as latStr, with west for negative values and east otherwise.
	 */
	public static String lonStr(Double l) {
		String s;
		s = llStr(l);
		if (l < 0) {
			s += msWest;
		}
		else {
			s += msEast;
		}
		return s;
	}

	/**
	 * Takes an age in seconds and appends one truncated unit: 45 gives 45 seconds, 125 gives 2
	 * minutes, 7200 gives 2 hours and 90000 gives 1 day. Each number is followed directly by its
	 * unit string.
	 */
	public static String ageStr(long age) {
		String str;
		long testAge = age;
		str = mtAge + " ";
		if (testAge < 60) {
			str += testAge + mtSec;
		}
		// Each division truncates, so the checks that follow see whole minutes, then whole hours,
		// then whole days.
		testAge = testAge / 60;
		if (testAge > 0 && testAge < 60) {
			str += testAge + mtMin;
		}
		testAge = testAge / 60;
		if (testAge > 0 && testAge < 24) {
			str += testAge + mtHr;
		}
		testAge = testAge / 24;
		if (testAge > 0) {
			str += testAge + mtDay;
		}
		return str;
	}

	/**
	 * Converts the absolute value of an angle to degrees, minutes and seconds, with seconds
	 * printed to at most two decimals and a comma. For example, 49.5 becomes 49, 30 and 0, printed
	 * as 49 deg 30 min 0 sec using the localized symbols. A part that fails to parse stays 0.
	 */
	private static String llStr(Double l) {
		String s;
		Integer d = 0;
		Integer m = 0;
		Double se = 0.0;
		// Location.convert may emit a comma decimal in the seconds field, so the comma is made a
		// dot before splitting on colons and parsing.
		String[] parts = TextUtils.split(Location.convert(Math.abs(l), Location.FORMAT_SECONDS).replace(',', '.'), ":");
		try {
			d = Integer.parseInt(parts[0]);
			m = Integer.parseInt(parts[1]);
			se = Double.parseDouble(parts[2]);
		}
		catch (NumberFormatException e) {
		}
		// Carries a rounded 60 in the seconds into the minutes and a 60 in the minutes into the
		// degrees; for example, 12:59:60.0 becomes 12:60:0 and then 13:0:0.
		if (se >= 60) {
			m += se.intValue() - 59;
			se = 0.0;
		}
		if (m >= 60) {
			d += m - 59;
			m = 0;
		}
		Formatter f = new Formatter();
		f.format("%.2f", se);
		s = f.toString().replace('.', ',');
		if (s.length() > 1) {
			while (s.contains(",") && s.endsWith("0")) {
				s = s.substring(0, s.length() - 1);
			}
			if (s.endsWith(",")) {
				s = s.substring(0, s.length() - 1);
			}
		}
		s = d.toString() + mDeg + m.toString() + mMin + s + mSec;
		return s;
	}

	/**
	 * The same check as the titled version below, with no dialog heading.
	 */
	private boolean itemAvail() {
		return itemAvail(null);
	}

	/**
	 * Returns false when licenseControl reports the free tier and raises an alert with the given
	 * heading, unless another dialog is already pending; it still returns false in that case.
	 */
	private boolean itemAvail(String title) {
		boolean ret = true;
		if (licenseControl.isFree()) {
			ret = false;
			if (!dialogInProgress) {
				dialogInProgress = true;
				alertHead = title;
				alertText = getString(R.string.alert_dialog_insufficient_license);
				dialogId = DIALOG_INFO_ALERT;
				Intent i = new Intent(getApplicationContext(), CompassDialog.class);
				startActivity(i);
			}
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return (true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (true);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
	}

	/**
	 * The setup item here opens the dialog directly, whereas the main menu's setup entry first
	 * goes through itemAvail.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.setup:
			if (!dialogInProgress) {
				dialogInProgress = true;
				dialogId = DIALOG_SETUP;
				Intent i = new Intent(getApplicationContext(), CompassDialog.class);
				startActivity(i);
			}
			break;
		case R.id.rgnavi:
			runGoogleNavi();
			break;
		case R.id.rgpath:
			runGooglePath();
			break;
		case R.id.rgmaps:
			runGoogleMaps();
			break;
		case R.id.shrloc:
			shareLocation();
			break;
		case R.id.shrtgt:
			shareTarget();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return (ret);
	}

	/**
	 * Builds the two dialogs this activity shows itself. Both store their inflated view in the
	 * shared dAlertView and dAlertText fields, which onPrepareDialog then fills.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		switch (id) {
		case DIALOG_EULA:
			// The text is not set here; onPrepareDialog reads the EULA resource each time the
			// dialog is shown.
			dAlertView = factory.inflate(R.layout.eula, null);
			dAlertText = dAlertView.findViewById(R.id.eulaView);
			dialog = new AlertDialog.Builder(this)
					.setView(dAlertView)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.license)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							appQuit();
						}
					})
					.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {
							// The flag is committed at once, so the dialog is not shown again even
							// if onStop never runs.
							eula = true;
							dialogId = 0;
							SharedPreferences aliSet = getSharedPreferences(ALI_PREFS_NAME, MODE_PRIVATE);
							SharedPreferences.Editor mEdit = aliSet.edit();
							mEdit.putBoolean("eula", eula);
							mEdit.commit();
						}
					})
					.setNegativeButton(R.string.refuse, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {
							appQuit();
						}
					}).create();
			break;
		case DIALOG_TRACK_ROUTE:
			dAlertView = factory.inflate(R.layout.alert, null);
			dAlertText = dAlertView.findViewById(R.id.alertView);
			// Only a stop button is provided; the dialog stays up for as long as the route is
			// being logged.
			dialog = new AlertDialog.Builder(this).setView(dAlertView)
					.setPositiveButton(R.string.alert_dialog_stop, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {
							// Clearing trackRouteOn stops the location listener from appending;
							// the output file field is left as it is.
							trackRouteOn = false;
							dialogId = 0;
						}
					}).create();
			break;
		default:
			dialog = null;
			break;
		}
		return (dialog);
	}

	/**
	 * Called before each showDialog. The EULA text is reloaded on every show, and the tracking
	 * dialog also switches tracking on.
	 */
	@Override
	protected void onPrepareDialog(int id,
								   Dialog dialog) {
		switch (id) {
		case DIALOG_EULA:
			String txt = "";
			try {
				// The text is read line by line with newlines kept; an IOException leaves whatever
				// text had been read so far.
				InputStream ins = getResources().openRawResource(R.raw.eula);
				BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
				String s;
				while ((s = reader.readLine()) != null) {
					txt += (s + "\n");
				}
				reader.close();
				ins.close();
			}
			catch (IOException e) {
			}
			dAlertText.setText(txt);
			dAlertText.setGravity(Gravity.LEFT);
			break;
		case DIALOG_TRACK_ROUTE:
			dAlertText.setText(R.string.alert_dialog_tracking_route);
			dAlertText.setGravity(Gravity.CENTER_HORIZONTAL);
			// Tracking starts when the dialog is prepared, so appending begins with the next
			// location fix after the dialog appears.
			trackRouteOn = true;
			WindowManager.LayoutParams dparams = dialog.getWindow().getAttributes();
			// The dialog is moved down by one fifth of the screen height; for example, 160 px on
			// an 800 px high display.
			dparams.y = mDisplayMetrics.heightPixels / 5;
			dialog.getWindow().setAttributes(dparams);
			break;
		default:
			break;
		}
	}

	// alert dialog
	private TextView dAlertText;

	private View dAlertView;

	/**
	 * Picks the action by comparing sel with localized resource strings, so each menu label must
	 * match one of these strings exactly; text that matches none does nothing.
	 */
	private void mainMenuSelection(int id,
								   String sel) {
		if (sel.equals(getString(R.string.about))) {
			if (!dialogInProgress) {
				dialogInProgress = true;
				dialogId = DIALOG_ABOUT;
				Intent i = new Intent(getApplicationContext(), CompassDialog.class);
				startActivity(i);
			}
		}
		else if (sel.equals(getString(R.string.search_place))) {
			if (getLocation() != null) {
				onSearchRequested();
			}
			else {
				if (!dialogInProgress) {
					dialogInProgress = true;
					alertText = getString(R.string.noLocData);
					dialogId = DIALOG_INFO_ALERT;
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
		else if (sel.equals(getString(R.string.record_place))) {
			if (getLocation() != null) {
				recDevLoc();
			}
			else {
				if (!dialogInProgress) {
					dialogInProgress = true;
					alertText = getString(R.string.noLocData);
					dialogId = DIALOG_INFO_ALERT;
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
		else if (sel.equals(getString(R.string.add_place))) {
			if (itemAvail()) {
				// The target fields are set to empty strings and sTLId to -1, so the add dialog
				// starts blank and setTgtLoc finds no matching coordinates.
				sTLId = -1;
				sTLName = "";
				sTLLat = "";
				sTLLon = "";
				sTLAlt = "";
				sTLAcc = "";
				addNewPlace();
			}
		}
		else if (sel.equals(getString(R.string.edit_place))) {
			if (itemAvail()) {
				// Editing needs a stored place, which a non-negative sTLId marks.
				if (sTLId >= 0) {
					editPlace(null);
				}
				else {
					if (!dialogInProgress) {
						dialogInProgress = true;
						alertText = getString(R.string.msg_no_place_selected);
						dialogId = DIALOG_INFO_ALERT;
						Intent i = new Intent(getApplicationContext(), CompassDialog.class);
						startActivity(i);
					}
				}
			}
		}
		else if (sel.equals(getString(R.string.track_route))) {
			if (itemAvail()) {
				if (!dialogInProgress) {
					dialogInProgress = true;
					dialogId = DIALOG_SAVE_FILE;
					// The file dialog is told to run route tracking on the chosen name; onResume
					// then passes the chosen path to fileSelection.
					fileSelectionId = FS_TRACK_ROUTE;
					// The folder is created before the dialog opens, so the dialog can list and
					// write into it.
					fileSelectionPath = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).getPath()
							+ HOME_DIR;
					File dir = new File(fileSelectionPath);
					dir.mkdirs();
					Time st = new Time();
					st.setToNow();
					// The name is the current date and time as digits, year-month-day, a dash and
					// hour-minute, followed by ".log" and ".csv".
					fileSelectionName = st.format("%Y%m%d-%H%M.log" + PLACES_EXT);
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
		else if (sel.equals(getString(R.string.load_database))) {
			if (itemAvail()) {
				if (!dialogInProgress) {
					dialogInProgress = true;
					dialogId = DIALOG_LOAD_FILE;
					// Loading uses the same folder, without a suggested name.
					fileSelectionId = FS_LOAD_PLACES;
					fileSelectionPath = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).getPath()
							+ HOME_DIR;
					File dir = new File(fileSelectionPath);
					dir.mkdirs();
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
		else if (sel.equals(getString(R.string.save_database))) {
			if (itemAvail()) {
				if (!dialogInProgress) {
					dialogInProgress = true;
					dialogId = DIALOG_SAVE_FILE;
					fileSelectionId = FS_SAVE_PLACES;
					fileSelectionPath = (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).getPath()
							+ HOME_DIR;
					File dir = new File(fileSelectionPath);
					dir.mkdirs();
					Time st = new Time();
					st.setToNow();
					// A saved place list gets the same time-based name without ".log".
					fileSelectionName = st.format("%Y%m%d-%H%M" + PLACES_EXT);
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
		else if (sel.equals(getString(R.string.drop_database))) {
			if (itemAvail()) {
				if (!dialogInProgress) {
					dialogInProgress = true;
					// Only a confirmation dialog is started here; the deletion itself is left to
					// the dialog activity.
					dialogId = DIALOG_DELETE_DATABASE;
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
		else if (sel.equals(getString(R.string.setup))) {
			if (itemAvail()) {
				if (!dialogInProgress) {
					dialogInProgress = true;
					dialogId = DIALOG_SETUP;
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
		else if (sel.equals(getString(R.string.rgnavi))) {
			runGoogleNavi();
		}
		else if (sel.equals(getString(R.string.rgpath))) {
			runGooglePath();
		}
		else if (sel.equals(getString(R.string.rgmaps))) {
			runGoogleMaps();
		}
		else if (sel.equals(getString(R.string.shrloc))) {
			shareLocation();
		}
		else if (sel.equals(getString(R.string.shrtgt))) {
			shareTarget();
		}
		else if (sel.equals(getString(R.string.exit))) {
			appQuit();
		}
	} // mainMenuSelection

	/**
	 * Starts turn-by-turn navigation to the target through a navigation URI. Coordinates are
	 * rounded to five decimals (about one meter); for example, 50.0876543 becomes 5008765.43,
	 * rounds to 5008765 and gives 50.08765. A missing handler app or a missing target each raise
	 * an alert.
	 */
	private void runGoogleNavi() {
		if (itemAvail(getString(R.string.hgnavi))) {
			Location l = mCompassView.getTargetLocation();
			if (l != null) {
				// Dividing by 100000d keeps the result a double; dividing the long by an int would
				// truncate the decimals.
				double lat = Math.round(l.getLatitude() * 100000d) / 100000d;
				double lon = Math.round(l.getLongitude() * 100000d) / 100000d;
				Uri uri = Uri.parse("google.navigation:q=" + lat + "," + lon);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					if (!dialogInProgress) {
						dialogInProgress = true;
						alertText = getString(R.string.ernavi) + ": " + e.getMessage();
						dialogId = DIALOG_INFO_ALERT;
						Intent ii = new Intent(getApplicationContext(), CompassDialog.class);
						startActivity(ii);
					}
				}
			}
			else {
				if (!dialogInProgress) {
					dialogInProgress = true;
					alertText = getString(R.string.msg_no_place_selected);
					dialogId = DIALOG_INFO_ALERT;
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Opens a web maps route from the device fix to the target, both rounded to five decimals; if
	 * either is missing, the alert names the device fix first.
	 */
	private void runGooglePath() {
		if (itemAvail(getString(R.string.hgpath))) {
			Location s = getLocation();
			Location d = mCompassView.getTargetLocation();
			if (s != null && d != null) {
				double slat = Math.round(s.getLatitude() * 100000d) / 100000d;
				double slon = Math.round(s.getLongitude() * 100000d) / 100000d;
				double dlat = Math.round(d.getLatitude() * 100000d) / 100000d;
				double dlon = Math.round(d.getLongitude() * 100000d) / 100000d;
				Uri uri = Uri.parse("http://maps.google.com/maps?saddr=" + slat + "," + slon + "&daddr=" + dlat + ","
						+ dlon);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					if (!dialogInProgress) {
						dialogInProgress = true;
						alertText = getString(R.string.ermaps) + ": " + e.getMessage();
						dialogId = DIALOG_INFO_ALERT;
						Intent ii = new Intent(getApplicationContext(), CompassDialog.class);
						startActivity(ii);
					}
				}
			}
			else {
				if (!dialogInProgress) {
					dialogInProgress = true;
					// A missing device fix is reported even when the target is also missing.
					alertText = getString(s == null ? R.string.noLocData : R.string.msg_no_place_selected);
					dialogId = DIALOG_INFO_ALERT;
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Opens a geo URI centered on the target, with sTLName in parentheses as its label.
	 */
	private void runGoogleMaps() {
		if (itemAvail(getString(R.string.hgmaps))) {
			Location l = mCompassView.getTargetLocation();
			if (l != null) {
				double lat = Math.round(l.getLatitude() * 100000d) / 100000d;
				double lon = Math.round(l.getLongitude() * 100000d) / 100000d;
				// sTLName is added as plain text, not URI-encoded.
				Uri uri = Uri.parse("geo:0,0?q=" + lat + "," + lon + " (" + sTLName + ")");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(i);
				}
				catch (ActivityNotFoundException e) {
					if (!dialogInProgress) {
						dialogInProgress = true;
						alertText = getString(R.string.ermaps) + ": " + e.getMessage();
						dialogId = DIALOG_INFO_ALERT;
						Intent ii = new Intent(getApplicationContext(), CompassDialog.class);
						startActivity(ii);
					}
				}
			}
			else {
				if (!dialogInProgress) {
					dialogInProgress = true;
					alertText = getString(R.string.msg_no_place_selected);
					dialogId = DIALOG_INFO_ALERT;
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Shares the fix the view holds as plain text of the form "lat, lon (description)". The
	 * description adds formatted coordinates, accuracy, altitude and the age of the fix.
	 */
	private void shareLocation() {
		if (itemAvail(getString(R.string.shrloc))) {
			Location l = mCompassView.getDeviceLocation();
			if (l != null) {
				double lat = Math.round(l.getLatitude() * 100000d) / 100000d;
				double lon = Math.round(l.getLongitude() * 100000d) / 100000d;
				String str, des;
				str = lat + ", " + lon;
				des = latStr(lat) + ", " + lonStr(lon);
				// An accuracy of 0 means the fix has none, so the plus-minus part is left out.
				if (l.getAccuracy() > 0) {
					des += " \u00b1" + accStr(l.getAccuracy()) + msMeter;
				}
				if (l.hasAltitude()) {
					des += "; " + altStr(l.getAltitude()) + msMasl + " ";
				}
				long lt = l.getTime();
				// A time of 0 means the fix has no timestamp, so no age is shown; the age is
				// passed in whole seconds.
				if (lt != 0) {
					des += ", " + ageStr((System.currentTimeMillis() - lt) / 1000);
				}
				// trim removes the trailing space that the altitude part leaves when it is the
				// last part.
				str += " (" + des.trim() + ")";
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, str);
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.msg_share_using)));
			}
			else {
				if (!dialogInProgress) {
					dialogInProgress = true;
					alertText = getString(R.string.noLocData);
					dialogId = DIALOG_INFO_ALERT;
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Builds the same text as shareLocation, but for the target, with its description first and no
	 * age part.
	 */
	private void shareTarget() {
		if (itemAvail(getString(R.string.shrtgt))) {
			Location l = mCompassView.getTargetLocation();
			if (l != null) {
				double lat = Math.round(l.getLatitude() * 100000d) / 100000d;
				double lon = Math.round(l.getLongitude() * 100000d) / 100000d;
				String str, des;
				str = lat + ", " + lon;
				des = "";
				// The description is separated with a comma only when it is non-empty.
				des += mCompassView.getTargetDescription();
				if (des.length() > 0) {
					des += ", ";
				}
				des += latStr(lat) + ", " + lonStr(lon);
				if (l.getAccuracy() > 0) {
					des += " \u00b1" + accStr(l.getAccuracy()) + msMeter;
				}
				if (l.hasAltitude()) {
					des += "; " + altStr(l.getAltitude()) + msMasl + " ";
				}
				str += " (" + des.trim() + ")";
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, str);
				startActivity(Intent.createChooser(sharingIntent, getString(R.string.msg_share_using)));
			}
			else {
				if (!dialogInProgress) {
					dialogInProgress = true;
					alertText = getString(R.string.msg_no_place_selected);
					dialogId = DIALOG_INFO_ALERT;
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Runs onStop directly so the settings are committed, then ends the process. If finalize
	 * throws, the catch exits with status 1 before the finally block runs; otherwise the finally
	 * block exits with status 0.
	 */
	private void appQuit() {
		onStop();
		try {
			// Returning from finalize normally still ends the process, through the finally block.
			finalize();
		}
		catch (Throwable e) {
			System.exit(1);
		}
		finally {
			System.exit(0);
		}
	}

	/**
	 * Acts on a path chosen for one of the FS_ operations and ignores a null or empty path.
	 * Loading and saving run on background threads, while route tracking only sets the output file
	 * and shows the tracking dialog.
	 */
	private void fileSelection(int id,
							   String str) {
		if (str != null && str.length() != 0) {
			switch (id) {
			case FS_LOAD_DEFPLC:
			case FS_LOAD_PLACES:
				String ids = str;
				// ".csv" is appended when missing, so "places" and "places.csv" name the same
				// file.
				if (!ids.endsWith(PLACES_EXT)) {
					ids += PLACES_EXT;
				}
				iFileSelection = new File(ids);
				// A path that is not an existing regular file is silently skipped.
				if (iFileSelection.isFile()) {
					// The default places load runs from onCreate without a progress dialog, and
					// the null progressDialog tells the thread to load quietly.
					if (id == FS_LOAD_DEFPLC) {
						progressDialog = null;
					}
					else {
						progressDialog = ProgressDialog.show(Compass.this, "", getString(R.string.msg_wait), true);
					}
					new Thread() {
						@Override
						public void run() {
							try {
								// The thread reads the progressDialog field when it runs, so the
								// field must not be reassigned until the load has finished.
								if (progressDialog == null) {
									loadPlaces(iFileSelection, true);
								}
								else {
									loadPlaces(iFileSelection, false);
								}
							}
							catch (Exception e) {
							}
							// Cleared after loading, whether the load succeeded or not.
							iFileSelection = null;
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						}
					}.start();
				}
				break;
			case FS_SAVE_PLACES:
				ids = str;
				if (!ids.endsWith(PLACES_EXT)) {
					ids += PLACES_EXT;
				}
				// oFileSelection is the same field trackRoute writes to; this thread sets it to
				// null once the save is done.
				progressDialog = ProgressDialog.show(Compass.this, "", getString(R.string.msg_wait), true);
				oFileSelection = new File(ids);
				new Thread() {
					@Override
					public void run() {
						try {
							savePlaces(oFileSelection);
						}
						catch (Exception e) {
						}
						oFileSelection = null;
						progressDialog.dismiss();
					}
				}.start();
				break;
			case FS_TRACK_ROUTE:
				ids = str;
				if (!ids.endsWith(PLACES_EXT)) {
					ids += PLACES_EXT;
				}
				// onPrepareDialog then sets trackRouteOn, and the location listener appends to
				// this file until the dialog's stop button is pressed.
				oFileSelection = new File(ids);
				dialogId = DIALOG_TRACK_ROUTE;
				showDialog(dialogId);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Opens the add-place dialog unless another dialog is pending.
	 */
	public void addNewPlace() {
		if (!dialogInProgress) {
			dialogInProgress = true;
			dialogId = DIALOG_ADD_NEW_PLACE;
			Intent i = new Intent(getApplicationContext(), CompassDialog.class);
			startActivity(i);
		}
	}

	/**
	 * Opens the edit dialog for the stored place. The menu path passes a null view, which skips
	 * the readExtraInfo test; a non-null view also proceeds when deviceIs is true or readExtraInfo
	 * returns false.
	 */
	public synchronized void editPlace(View view) {
		if (deviceIs || (view == null) || !readExtraInfo()) {
			if (sTLId >= 0) {
				if (!dialogInProgress) {
					dialogInProgress = true;
					dialogId = DIALOG_EDIT_PLACE;
					Intent i = new Intent(getApplicationContext(), CompassDialog.class);
					startActivity(i);
				}
			}
		}
	}

	/**
	 * Feeds the file's contents to CompassDatabase.loadPlaces, and an exception from opening or
	 * loading puts its message into alertText. alertText is not reset here, so any non-empty value
	 * it holds afterwards is shown unless quiet is set.
	 */
	private void loadPlaces(File file,
							boolean quiet) {
		CompassDatabase cdb = new CompassDatabase(getApplicationContext());
		try {
			InputStream ins = new FileInputStream(file);
			cdb.loadPlaces(ins);
			ins.close();
		}
		catch (Exception e) {
			alertText = getString(R.string.load_database) + ": " + e.getMessage();
		}
		// The load dialog runs quiet only for the bundled default places; in that case no alert is
		// raised.
		if (!quiet && (alertText.length() > 0) && !dialogInProgress) {
			dialogInProgress = true;
			alertGravity = Gravity.LEFT;
			alertTypeface = Typeface.MONOSPACE;
			dialogId = DIALOG_INFO_ALERT;
			Intent i = new Intent(getApplicationContext(), CompassDialog.class);
			startActivity(i);
		}
	}

	/**
	 * Writes all places from CompassDatabase to the file and raises an alert naming the path when
	 * an IOException occurs.
	 */
	private void savePlaces(File file) {
		CompassDatabase cdb = new CompassDatabase(getApplicationContext());
		// An empty database leaves alertText as it is, so no earlier text is shown for it.
		alertText = "";
		// The inner finally closes the stream even if savePlaces throws, and an IOException from
		// either the write or the close reaches the outer handler.
		try {
			OutputStream os = new FileOutputStream(file);
			try {
				cdb.savePlaces(os);
			}
			finally {
				os.close();
			}
		}
		catch (IOException e) {
			alertText = getString(R.string.msg_cannot_write_into) + " " + file.getPath();
		}
		if ((alertText.length() > 0) && !dialogInProgress) {
			dialogInProgress = true;
			alertGravity = Gravity.LEFT;
			alertTypeface = Typeface.MONOSPACE;
			dialogId = DIALOG_INFO_ALERT;
			Intent i = new Intent(getApplicationContext(), CompassDialog.class);
			startActivity(i);
		}
	}

	/**
	 * Runs only while the marker file is missing. It copies the bundled places resource line by
	 * line into the public places folder as the default file, creates the marker and then loads
	 * the copy quietly.
	 */
	private void saveDefaultPlaces() {
		File csdp = new File(getExternalFilesDir(null), CSDP_DAT);
		// If a copy fails, no marker is created, so the copy is tried again on the next launch.
		if (!csdp.exists()) {
			File dir = new File(
					(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)).getPath() + HOME_DIR);
			dir.mkdirs();
			File path = new File(dir, PLACES_DEF);
			// Any earlier copy is deleted, so the bundled version replaces it.
			path.delete();
			InputStream ins = null;
			OutputStream os = null;
			try {
				ins = getResources().openRawResource(R.raw.places);
				os = new FileOutputStream(path);
				BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
				String s;
				while ((s = reader.readLine()) != null) {
					writer.write(s + "\n");
				}
				reader.close();
				ins.close();
				writer.close();
				os.close();
				// The marker is created before the load, which runs on its own thread, so a failed
				// load is not retried.
				csdp.createNewFile();
				fileSelection(FS_LOAD_DEFPLC, path.getPath());
			}
			catch (IOException e) {
				try {
					if (ins != null) ins.close();
					if (os != null) os.close();
				}
				catch (IOException ce) {
				}
			}
		}
	}

	/**
	 * True only when deviceIs is false and deviceIx is positive; both are static and shared with
	 * the rest of the class.
	 */
	protected boolean readExtraInfo() {
		return !deviceIs && deviceIx > 0;
	}

}
