/*
 * Checks the static formatters of Compass and its coordinate parsing against fixed inputs and
 * expected texts, after an unlicensed start that gives correctLoc and setTgtLoc a live activity.
 * Every expected decimal is written with a comma.
 */
package cz.rennetro.android.Compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.location.Location;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The formatting and coordinate rules that the main screen's texts rest on. */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {
	private final AppDriver app = new AppDriver();

	@Before
	public void setUp() {
		AppDriver.reset();
		app.start();
	}

	@Test
	public void headingSectorsAndTheirBoundaries() {
		// The four main directions keep both of their .5 boundaries and the diagonals neither:
		// 22.5 is still N and 22.6 NE, while 67.5 is already E.
		String[][] cases = {{"0", "0° N"}, {"22.5", "22,5° N"}, {"22.6", "22,6° NE"}, {"30.5", "30,5° NE"},
				{"67.5", "67,5° E"}, {"112.5", "112,5° E"}, {"112.6", "112,6° SE"}, {"157.5", "157,5° S"},
				{"202.5", "202,5° S"}, {"202.6", "202,6° SW"}, {"247.5", "247,5° W"}, {"292.5", "292,5° W"},
				{"292.6", "292,6° NW"}, {"337.4", "337,4° NW"}, {"337.5", "337,5° N"}, {"100", "100° E"}};
		for (String[] c : cases) {
			assertEquals(c[1], Compass.oriStr(Float.parseFloat(c[0])));
		}
	}

	@Test
	public void distancesSwitchUnitsAtTheirLimits() {
		// Metres run up to 1000, 999.6 included; then 1234 becomes 1,23km, 12345 becomes 12,3km
		// and 2000 plain 2km.
		double[] metres = {999.6, 1000, 1234, 2000, 12345, 123456};
		String[] metric = {"1000m", "1000m", "1,23km", "2km", "12,3km", "123km"};
		for (int i = 0; i < metres.length; i++) {
			assertEquals(metric[i], Compass.disStr(metres[i]));
		}
		Compass.lengthUnitIndex = 1;
		// 3.6 m is 11.8 ft, shown as 12ft, while 3.7 m (4.05 yd) already shows 4yd; 500 m is 546.8
		// yd → 547yd and 2000 m is 1.243 mi → 1,24mi.
		double[] imperialMetres = {3.6, 3.7, 500, 1609.3, 2000, 20000, 200000};
		String[] imperial = {"12ft", "4yd", "547yd", "1760yd", "1,24mi", "12,4mi", "124mi"};
		for (int i = 0; i < imperialMetres.length; i++) {
			assertEquals(imperial[i], Compass.disStr(imperialMetres[i]));
		}
	}

	@Test
	public void speedsForEveryUnitPair() {
		// {length unit, speed unit, m/s, value, unit}
		String[][] cases = {{"0", "0", "10", "", ""}, {"0", "1", "10", "10", "m/s"}, {"0", "2", "10", "36", "km/h"},
				{"1", "0", "10", "", ""}, {"1", "1", "10", "33", "ft/s"}, {"1", "2", "1", "1", "yd/s"},
				{"1", "2", "1.4", "1,5", "yd/s"}, {"1", "3", "10", "22,37", "mph"}, {"0", "2", "50", "180", "km/h"},
				{"0", "2", "300", "1080", "km/h"}};
		// Speed unit 0 shows neither value nor unit; 10 m/s is 32.8 ft/s → 33, 1.4 m/s is 1.53
		// yd/s → 1,5 and 10 m/s is 22.369 mph → 22,37.
		for (String[] c : cases) {
			Compass.lengthUnitIndex = Integer.parseInt(c[0]);
			Compass.speedUnitIndex = Integer.parseInt(c[1]);
			assertEquals(c[3], Compass.spdStr(Float.parseFloat(c[2])));
			assertEquals(c[4], Compass.sunStr());
		}
	}

	@Test
	public void agesShowTheirLargestUnit() {
		// Ages are cut down to the largest whole unit, never rounded up: 90 s is 1min, 3725 s is
		// 1h and 200000 s (2.3 days) is 2d.
		long[] ages = {0, 59, 60, 90, 3599, 3600, 3725, 86399, 86400, 200000};
		String[] shown = {"0s", "59s", "1min", "1min", "59min", "1h", "1h", "23h", "1d", "2d"};
		for (int i = 0; i < ages.length; i++) {
			assertEquals("age " + shown[i], Compass.ageStr(ages[i]));
		}
	}

	@Test
	public void coordinatesCarrySixtySecondsAndMinutes() {
		assertEquals("50°5'25,8\"N", Compass.latStr(50.0905));
		assertEquals("50°5'25,8\"S", Compass.latStr(-50.0905));
		assertEquals("14°24'1,8\"W", Compass.lonStr(-14.4005));
		// 59.999999" rounds to 60 and carries into the minutes, and at 59' it carries on into the
		// degrees.
		assertEquals("50°6'0\"N", Compass.latStr(50 + 5 / 60.0 + 59.999999 / 3600));
		assertEquals("51°0'0\"E", Compass.lonStr(50 + 59 / 60.0 + 59.999999 / 3600));
	}

	@Test
	public void rejectedCoordinatesAreCorrected() {
		assertEquals("50:30:15", app.compass.correctLoc("50:30:15"));
		// The seconds lose their fraction and a minute value of 60 still passes, but 61 turns the
		// whole value into 0.
		assertEquals("50:60:59", app.compass.correctLoc("50:60:59.5"));
		assertEquals("0", app.compass.correctLoc("50:61"));
	}

	@Test
	public void targetCoordinatePatterns() {
		Compass.sTLName = "T";
		// -50:05:25.8 is -(50 + 5/60 + 25.8/3600) = -50.0905 and 14:24.03 is 14 + 24.03/60 =
		// 14.4005; abc leaves the target with no altitude.
		Compass.sTLLat = "-50:05:25.8";
		Compass.sTLLon = "14:24.03";
		Compass.sTLAlt = "abc";
		Compass.sTLAcc = "20";
		app.compass.setTgtLoc();
		CompassView dial = (CompassView) ((ViewGroup) app.compass.findViewById(R.id.rootLayout)).getChildAt(0);
		Location t = dial.getTargetLocation();
		assertEquals(-50.0905, t.getLatitude(), 1e-9);
		assertEquals(14.4005, t.getLongitude(), 1e-9);
		assertFalse(t.hasAltitude());
		assertEquals(20, t.getAccuracy(), 0);
		// A letter prefix and a bare 1234.5 both give 0, while a signed altitude is accepted.
		Compass.sTLLat = "N50";
		Compass.sTLLon = "1234.5";
		Compass.sTLAlt = "+190.4";
		app.compass.setTgtLoc();
		t = dial.getTargetLocation();
		assertEquals(0, t.getLatitude(), 0);
		assertEquals(0, t.getLongitude(), 0);
		assertEquals(190.4, t.getAltitude(), 1e-9);
		Compass.sTLName = null;
		app.compass.setTgtLoc();
		assertNull(dial.getTargetLocation());
	}
}
