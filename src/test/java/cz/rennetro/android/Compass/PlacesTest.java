/*
 * Drives the place features end to end under Robolectric: searching and picking suggestions,
 * recording the device position, and adding, editing, deleting and wiping places. Each test resets
 * shared app state and starts the main screen with the default places loaded. It then acts through
 * the buttons, menus and dialogs of AppDriver. Results are read both from the database with find
 * and from the target name on screen. Screen texts change only after a location fix, so target
 * posts a new, slightly moved fix before reading them.
 */
package cz.rennetro.android.Compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Place jobs: search and suggestions, record, add, edit and delete, delete all. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
	private final AppDriver app = new AppDriver();
	private CompassDatabase db;

	@Before
	public void setUp() {
		AppDriver.reset();
	}

	/** Starts the app and waits until the default places are in the database. */
	private void start() {
		db = new CompassDatabase(app.startLoaded());
	}

	/**
	 * Counts target calls so that each fix lands 0.0001 degree further north than the last one;
	 * the first call reports latitude 50.0906.
	 */
	private int moves;

	/** The target's name as the screen shows it after the next fix (texts follow fixes). */
	private String target() {
		AppDriver.fix(50.0905 + ++moves * 0.0001, 14.4005, 5, 0);
		return ((TextView) app.compass.findViewById(R.id.tgtDescriptView)).getText().toString();
	}

	private Cursor find(String name) {
		// Columns come back in the order _id, NAME, LATITUDE, ALTITUDE, which the tests read by
		// index. A name with no matching row gives null.
		return db.doSelect("NAME = ?", new String[] {name}, new String[] {"rowid AS _id", "NAME AS NAME",
				"LATITUDE AS LATITUDE", "ALTITUDE AS ALTITUDE"});
	}

	/** The search UI sends the query to the searchable activity; the list of matches follows. */
	private PlacesList search(String query) {
		// The search button is pressed first, as the real search UI would be. Without a position
		// fix it alerts instead of searching.
		app.compass.findViewById(R.id.buttonSearch).performClick();
		Intent i = new Intent(Intent.ACTION_SEARCH).setClassName(app.compass, Compass.class.getName())
				.putExtra(SearchManager.QUERY, query);
		// The search intent is delivered by creating a second Compass with it, the way the system
		// delivers a query to the searchable activity.
		Robolectric.buildActivity(Compass.class, i).create();
		return app.open();
	}

	@Test
	public void searchWithoutPositionAlerts() {
		start();
		// No fix has been posted yet, so search refuses with the no-location alert.
		app.compass.findViewById(R.id.buttonSearch).performClick();
		assertEquals(app.compass.getString(R.string.noLocData), app.alert());
	}

	@Test
	public void searchWithOneMatchMakesItTheTarget() {
		start();
		AppDriver.fix(50.0905, 14.4005, 5, 0);
		search("SNĚŽ");
		app.back();
		assertEquals("Sněžka", target());
	}

	@Test
	public void searchWithSeveralMatchesListsThem() {
		start();
		AppDriver.fix(50.0905, 14.4005, 5, 0);
		PlacesList list = search("s");
		// Three default places have a word starting with s, and row 2 of the list is Statue of
		// Liberty.
		assertEquals("Places matching \"s\": 3", ((TextView) list.findViewById(R.id.text)).getText().toString());
		ListView rows = list.findViewById(R.id.list);
		shadowOf(rows).populateItems();
		assertEquals("Statue of Liberty", ((TextView) rows.getChildAt(2)).getText().toString());
		shadowOf(rows).performItemClick(2);
		app.back();
		assertEquals("Statue of Liberty", target());
	}

	@Test
	public void searchWithoutMatchAlerts() {
		start();
		AppDriver.fix(50.0905, 14.4005, 5, 0);
		search("xyz");
		app.back();
		assertEquals("No place matches \"xyz\".", app.alert());
	}

	@Test
	public void pickedSuggestionBecomesTheTarget() {
		start();
		Cursor c = find("Big Ben");
		Intent i = new Intent(Intent.ACTION_VIEW,
				Uri.parse("content://cz.rennetro.android.compass.CompassProvider/SearchPlace/" + c.getLong(0)))
				.setClassName(app.compass, Compass.class.getName());
		// The main activity is paused while the VIEW intent for the chosen row is handled, and the
		// handling activity finishes at once. Resuming the main activity then shows the picked
		// place as the target.
		app.main.pause();
		assertTrue(Robolectric.buildActivity(Compass.class, i).create().get().isFinishing());
		app.main.resume();
		assertEquals("Big Ben", target());
		assertEquals(c.getLong(0), Compass.sTLId);
	}

	@Test
	public void recordFreshFixThenTheSamePlaceAgain() {
		start();
		AppDriver.fix(50.0905, 14.4005, 5, 0);
		app.compass.findViewById(R.id.buttonRec).performClick();
		AppDriver.idleFor(300);
		// A recorded place gets its timestamp as its name, which target reads back from the
		// screen.
		String name = target();
		assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		Cursor c = find(name);
		// 50.0905 degrees is stored as 50:5:25.8, because 0.0905 × 60 = 5.43 minutes and 0.43 × 60
		// = 25.8 seconds.
		assertEquals("50:5:25.8", c.getString(2));
		// target moved the fix, so it is set back to the recorded position; only then does the
		// reuse check find the same place.
		AppDriver.fix(50.0905, 14.4005, 5, 0);
		app.compass.findViewById(R.id.buttonRec).performClick();
		assertEquals("Same place found: '" + name + "'.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, find(name).getCount());
	}

	@Test
	public void recordOldFixAsksFirst() {
		start();
		// With 400 as the last fix argument instead of 0, recording first asks for confirmation
		// through the expired-location dialog.
		AppDriver.fix(50.0905, 14.4005, 5, 400);
		app.compass.findViewById(R.id.buttonRec).performClick();
		app.open();
		assertEquals(app.compass.getString(R.string.alert_dialog_location_expired),
				AppDriver.text(AppDriver.dialog(), R.id.alertView));
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		app.back();
		assertNotNull(find(target()));
	}

	private void fill(String... values) {
		int[] ids = {R.id.placeName, R.id.placeLat, R.id.placeLon, R.id.placeAlt, R.id.placeAcc};
		for (int i = 0; i < ids.length; i++) {
			((EditText) AppDriver.dialog().findViewById(ids[i])).setText(values[i]);
		}
	}

	@Test
	public void addPlaceStoresItAsTarget() {
		AppDriver.license();
		start();
		app.menu(R.string.add_place);
		app.open();
		// Comma decimals are accepted, and the longitude may be given as degrees:minutes:seconds.
		// An altitude of 250,6 is stored rounded to 251.
		fill("Home", "50,1", "14:24:1.8", "250,6", "");
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		app.back();
		assertEquals("Home", target());
		Cursor c = find("Home");
		assertEquals("50.1", c.getString(2));
		assertEquals("251", c.getString(3));
		app.menu(R.string.add_place);
		app.open();
		// A blank name is replaced by a timestamp, as for recorded places.
		fill(" ", "1", "2", "", "");
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		app.back();
		assertTrue(target().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		app.menu(R.string.add_place);
		app.open();
		fill("Away", "1", "2", "", "");
		// The negative button discards the dialog, so no place named Away is stored.
		AppDriver.click(AlertDialog.BUTTON_NEGATIVE);
		app.back();
		assertNull(find("Away"));
	}

	@Test
	public void editThenDeleteTheTarget() {
		AppDriver.license();
		start();
		app.menu(R.string.edit_place);
		// With no target chosen, editing only shows an alert, which the neutral button closes.
		assertEquals(app.compass.getString(R.string.msg_no_place_selected), app.alert());
		AppDriver.click(AlertDialog.BUTTON_NEUTRAL);
		app.back();
		app.choose(find("Big Ben").getLong(0), "Big Ben", "51.5007", "-0.1246", "", "");
		app.menu(R.string.edit_place);
		app.open();
		((EditText) AppDriver.dialog().findViewById(R.id.placeName)).setText("Elizabeth Tower");
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		app.back();
		// Editing renames the same row, so the old name is gone and the target follows the new
		// one.
		assertNull(find("Big Ben"));
		assertEquals("Elizabeth Tower", target());
		app.compass.findViewById(R.id.tgtFlipper).performClick();
		app.open();
		// Tapping the target panel opens a dialog whose neutral button leads to a delete
		// confirmation. Once the place is deleted, the target text is empty.
		AppDriver.click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(app.compass.getString(R.string.alert_dialog_delete_place),
				AppDriver.text(AppDriver.dialog(), R.id.alertView));
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		app.back();
		assertNull(find("Elizabeth Tower"));
		assertEquals("", target());
	}

	@Test
	public void deleteAllEmptiesTheDatabase() {
		AppDriver.license();
		start();
		app.menu(R.string.drop_database);
		app.open();
		// Declining keeps every place. A target is then chosen so the test can see that wiping
		// clears it too.
		AppDriver.click(AlertDialog.BUTTON_NEGATIVE);
		app.back();
		assertNotNull(find("Big Ben"));
		app.choose(find("Big Ben").getLong(0), "Big Ben", "0", "0", "", "");
		app.menu(R.string.drop_database);
		app.open();
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		app.back();
		// doSelect with no selection returns null once the table holds no rows.
		assertNull(db.doSelect(null, null, new String[] {"NAME AS NAME"}));
		assertEquals("", target());
	}
}
