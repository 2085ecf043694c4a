/*
 * Tests the Menu-button list and the options menu through AppDriver: the setup dialog and its
 * spinners, the about dialog, the licence gate in licenseControl, and the intents that hand the
 * target or position to other apps. Started activities are read from the shadow application's
 * queue with AppDriver.nextStarted, and tests without the key expect the gate's refusal or the
 * free status.
 */
package cz.rennetro.android.Compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import cz.rennetro.android.apczlib.lic.licenseControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The two menus, setup, about, the licence gate and the hand-offs to other apps. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	private final AppDriver app = new AppDriver();

	@Before
	public void setUp() {
		AppDriver.reset();
	}

	/** A position, and Big Ben (stored among the default places) as the target. */
	private void startWithTarget() {
		// Big Ben's 51.500729 appears as 51.50073 in the hand-offs and shared texts below.
		app.start();
		AppDriver.fix(50.0905, 14.4005, 5, 0);
		app.choose(-1, "Big Ben", "51.500729", "-0.1246", "5", "20");
	}

	/**
	 * Picks from the options menu, as opposed to the list that AppDriver.menu opens from the Menu
	 * button.
	 */
	private void option(int id) {
		shadowOf(app.compass).clickMenuItem(id);
		AppDriver.idle();
	}

	private static String title() {
		return shadowOf(AppDriver.dialog()).getTitle().toString();
	}

	@Test
	public void optionsMenuHoldsItsSixItems() {
		app.start();
		// The PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(app.compass, new View(app.compass)).getMenu();
		app.compass.onCreateOptionsMenu(menu);
		int[] ids = {R.id.setup, R.id.rgnavi, R.id.rgpath, R.id.rgmaps, R.id.shrloc, R.id.shrtgt};
		int[] titles = {R.string.setup, R.string.rgnavi, R.string.rgpath, R.string.rgmaps, R.string.shrloc, R.string.shrtgt};
		assertEquals(6, menu.size());
		for (int i = 0; i < ids.length; i++) {
			assertEquals(app.compass.getString(titles[i]), menu.getItem(i).getTitle());
			assertEquals(ids[i], menu.getItem(i).getItemId());
		}
	}

	private static Spinner spinner(int id) {
		return AppDriver.dialog().findViewById(id);
	}

	private static void choose(int id, int position) {
		spinner(id).setSelection(position);
		AppDriver.idle();
	}

	@Test
	public void setupChangesTheUnitsAndIsKeptAcrossARestart() {
		startWithTarget();
		option(R.id.setup);
		app.open();
		// Speed index 2 under metric becomes 3 once the length unit turns imperial, whose speed
		// list has four entries.
		choose(R.id.suSpinner, 2);
		choose(R.id.luSpinner, 1);
		assertEquals(4, spinner(R.id.suSpinner).getCount());
		assertEquals(3, spinner(R.id.suSpinner).getSelectedItemPosition());
		// Interval index 2 is 5000 ms; all five settings must come back from storage after the
		// restart below.
		choose(R.id.tiSpinner, 2);
		choose(R.id.ccSpinner, 3);
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		app.back();
		AppDriver.fix(50.0905, 14.4006, 5, 0);
		assertTrue(((TextView) app.compass.findViewById(R.id.azimuthDistView)).getText().toString().endsWith("mi"));
		assertTrue(((TextView) app.compass.findViewById(R.id.devLocationView)).getText().toString()
				.contains("±5yd 1024ft a.s.l."));
		// The activity is paused and stopped before the reset, so the values asserted next can
		// only come from storage read by the fresh start.
		app.main.pause().stop();
		AppDriver.reset();
		app.start();
		assertEquals(1, Compass.lengthUnitIndex);
		assertEquals(3, Compass.speedUnitIndex);
		assertEquals(5000, Compass.trackRouteMillis);
		assertEquals(2, Compass.trackRouteIndex);
		assertEquals(3, Compass.compassCorrection);
	}

	@Test
	public void speedUnitCarriesOverWhenTheLengthUnitChanges() {
		app.start();
		// Rows are {length unit, speed unit, new length unit, expected speed unit}: km/h (2) maps
		// to mph (3) and back, yd/s (2) to m/s (1), and indexes 0 and 1 keep their number.
		int[][] cases = {{0, 0, 1, 0}, {0, 1, 1, 1}, {0, 2, 1, 3}, {1, 1, 0, 1}, {1, 2, 0, 1}, {1, 3, 0, 2}, {1, 0, 0, 0}};
		for (int[] c : cases) {
			Compass.lengthUnitIndex = c[0];
			Compass.speedUnitIndex = c[1];
			option(R.id.setup);
			app.open();
			choose(R.id.luSpinner, c[2]);
			assertEquals(c[3], Compass.speedUnitIndex);
			assertEquals(c[3], spinner(R.id.suSpinner).getSelectedItemPosition());
			AppDriver.click(AlertDialog.BUTTON_POSITIVE);
			app.back();
		}
	}

	@Test
	public void routeIntervalsFollowTheListOrder() {
		app.start();
		option(R.id.setup);
		app.open();
		long[] millis = {1000, 2000, 5000, 10000, 15000, 30000, 60000};
		// Going from the last entry down makes each selection differ from the current one; a
		// Spinner set to its current position reports no selection.
		for (int i = millis.length - 1; i >= 0; i--) {
			choose(R.id.tiSpinner, i);
			assertEquals(millis[i], Compass.trackRouteMillis);
		}
	}

	private Intent handedOff(int item) {
		app.menu(item);
		return AppDriver.nextStarted();
	}

	@Test
	public void navigationPathAndMapHandOffs() {
		AppDriver.license();
		startWithTarget();
		// Both queries carry the target rounded to five decimals, and the path starts from the
		// current fix.
		assertEquals("google.navigation:q=51.50073,-0.1246", handedOff(R.string.rgnavi).getDataString());
		assertEquals("http://maps.google.com/maps?saddr=50.0905,14.4005&daddr=51.50073,-0.1246",
				handedOff(R.string.rgpath).getDataString());
		option(R.id.rgmaps);
		Intent map = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?q=51.50073,-0.1246 (Big Ben)", map.getData().toString());
		// From here an intent that no activity resolves fails, so the navigation hand-off shows
		// its ernavi alert instead.
		shadowOf(app.compass.getApplication()).checkActivities(true);
		option(R.id.rgnavi);
		assertTrue(app.alert().startsWith(app.compass.getString(R.string.ernavi) + ": "));
	}

	@Test
	public void handOffsWithoutTargetOrPositionAlert() {
		AppDriver.license();
		app.start();
		app.menu(R.string.rgpath);
		// With no fix the path hand-off alerts noLocData; the map hand-off with no target alerts
		// msg_no_place_selected.
		assertEquals(app.compass.getString(R.string.noLocData), app.alert());
		AppDriver.click(AlertDialog.BUTTON_NEUTRAL);
		app.back();
		app.menu(R.string.rgmaps);
		assertEquals(app.compass.getString(R.string.msg_no_place_selected), app.alert());
		AppDriver.click(AlertDialog.BUTTON_NEUTRAL);
		app.back();
		option(R.id.shrloc);
		assertEquals(app.compass.getString(R.string.noLocData), app.alert());
	}

	private static String shared(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A share is an ACTION_SEND wrapped in a chooser, with the text as its EXTRA_TEXT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void sharePositionAndTarget() {
		AppDriver.license();
		startWithTarget();
		String position = shared(handedOff(R.string.shrloc));
		// The age is the only part that varies, so it is matched as digits.
		assertTrue(position, position.matches(
				"50\\.0905, 14\\.4005 \\(50°5'25,8\"N, 14°24'1,8\"E ±5m; 312m a\\.s\\.l\\. , age \\d+s\\)"));
		option(R.id.shrtgt);
		// The longitude -0.1246 is 0.1246 × 60 = 7.476', 0.476 × 60 = 28.56", west by the sign.
		assertEquals("51.50073, -0.1246 (Big Ben, 51°30'2,63\"N, 0°7'28,56\"W ±20m; 5m a.s.l.)",
				shared(AppDriver.nextStarted()));
	}

	@Test
	public void aboutShowsStatusAndItsButtonsWork() {
		app.start();
		app.menu(R.string.about);
		app.open();
		String about = AppDriver.text(AppDriver.dialog(), R.id.aboutView);
		assertTrue(about, about.startsWith("cz.rennetro.android.Compass\nVersion 1.0\n"));
		assertTrue(about, about.endsWith("IMEI/MEID: '000000000000000'\n\nLicence: free"));
		// Without the key the buy button starts a store search for the key package; with the
		// network off from reset, the neutral button shows the no-connection alert.
		AppDriver.dialog().findViewById(R.id.buy_btn).performClick();
		assertEquals("market://search?q=pname:cz.rennetro.android.Compass.LicenseKey",
				AppDriver.nextStarted().getDataString());
		AppDriver.click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(app.compass.getString(R.string.alert_dialog_no_connection),
				AppDriver.text(AppDriver.dialog(), R.id.alertView));
		AppDriver.click(AlertDialog.BUTTON_NEUTRAL);
		app.back();
		app.menu(R.string.about);
		app.open();
		// The positive button opens licenseControl's package page; the negative one starts
		// nothing.
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		Intent web = AppDriver.nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(licenseControl.getPkgUriStr(), web.getDataString());
		assertTrue(web.getDataString().startsWith("http://android.applib.example/pkg/cz.rennetro.android.Compass/1.0/"));
		app.back();
		app.menu(R.string.about);
		app.open();
		AppDriver.click(AlertDialog.BUTTON_NEGATIVE);
		app.back();
		assertNull(AppDriver.nextStarted());
	}

	@Test
	public void everyGatedItemNeedsALicence() {
		startWithTarget();
		int[] items = {R.string.add_place, R.string.edit_place, R.string.track_route, R.string.save_database,
				R.string.load_database, R.string.drop_database, R.string.setup, R.string.rgnavi, R.string.rgpath,
				R.string.rgmaps, R.string.shrloc, R.string.shrtgt};
		// Parallel to items: 0 means the generic info title, while hand-off items keep titles of
		// their own.
		int[] titles = {0, 0, 0, 0, 0, 0, 0, R.string.hgnavi, R.string.hgpath, R.string.hgmaps, R.string.shrloc,
				R.string.shrtgt};
		for (int i = 0; i < items.length; i++) {
			app.menu(items[i]);
			assertEquals(app.compass.getString(R.string.alert_dialog_insufficient_license), app.alert());
			assertEquals(app.compass.getString(titles[i] == 0 ? R.string.alert_dialog_info : titles[i]), title());
			AppDriver.click(AlertDialog.BUTTON_NEUTRAL);
			app.back();
			assertNull(AppDriver.nextStarted());
		}
		option(R.id.shrtgt);
		assertEquals(app.compass.getString(R.string.alert_dialog_insufficient_license), app.alert());
	}

	@Test
	public void licenceKeyOpensTheGate() {
		AppDriver.license();
		startWithTarget();
		app.menu(R.string.about);
		app.open();
		assertTrue(AppDriver.text(AppDriver.dialog(), R.id.aboutView).endsWith("Licence: full"));
		// With the key the status reads full, the buy button is gone, and the main menu's setup
		// item opens the setup dialog.
		assertEquals(View.GONE, AppDriver.dialog().findViewById(R.id.buy_btn).getVisibility());
		AppDriver.click(AlertDialog.BUTTON_NEGATIVE);
		app.back();
		app.menu(R.string.setup);
		app.open();
		assertTrue(AppDriver.dialog().findViewById(R.id.luSpinner) != null);
	}

	@Test
	public void gateRefusesWithoutKeyOrValidTrial() {
		app.start();
		assertTrue(licenseControl.isFree());
		licenseControl.setTrialStrJJ("2026-01-01 00:00:00;2026-01-02 00:00:00;12345.678");
		// The number after the dot is split off: 12345.678 leaves 12345 in the trial string and
		// 678 as the JJ value.
		assertEquals("2026-01-01 00:00:00;2026-01-02 00:00:00;12345", licenseControl.getTrialStr());
		assertEquals(678L, (long) licenseControl.getTrialJJ());
		assertFalse(licenseControl.aliTrial());
		assertTrue(licenseControl.isFree());
		licenseControl.setTrialStrJJ("null.0");
		assertFalse(licenseControl.aliTrial());
		licenseControl.setTrialStrJJ("no-number");
		// A value with no dot and number leaves no trial string.
		assertNull(licenseControl.getTrialStr());
		licenseControl.setLicenseStr("2026-01-01;2026-01-02;12345");
		// A licence string alone fails aliCheck; installing the key package makes it pass and ends
		// the free status.
		assertFalse(licenseControl.aliCheck());
		assertTrue(licenseControl.isFree());
		AppDriver.license();
		assertTrue(licenseControl.aliCheck());
		assertFalse(licenseControl.isFree());
	}
}
