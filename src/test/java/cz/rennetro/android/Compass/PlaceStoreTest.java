/*
 * Checks the place content provider through a ContentResolver, together with the CompassDatabase
 * calls beneath it. Before each test the database is dropped and refilled with four places at 50,
 * 14 that have empty altitude and accuracy, plus Big Ben, whose row id is kept. Every count and id
 * in the assertions depends on exactly this set. Provider paths are built from BASE, and query
 * passes its varargs as the selection arguments, which is how the search text reaches the
 * provider.
 */
package cz.rennetro.android.Compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cz.rennetro.android.apczlib.str.clearString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The place provider as other apps and the search UI call it, and the database rules under it. */
@RunWith(RobolectricTestRunner.class)
public class PlaceStoreTest {
	private static final String BASE = "content://cz.rennetro.android.compass.CompassProvider/";
	private ContentResolver resolver;
	private CompassDatabase db;
	/**
	 * Row id that addPlace returned for Big Ben. It is the only place with its own coordinates,
	 * altitude and accuracy, so the by-id lookups and the identical-place check aim at it.
	 */
	private long bigBen;

	@Before
	public void setUp() {
		AppDriver.reset();
		resolver = AppDriver.app().getContentResolver();
		db = new CompassDatabase(AppDriver.app());
		// Dropping after the database is constructed leaves only the rows added below, whatever
		// earlier tests stored.
		CompassDatabase.dropDb();
		for (String name : new String[] {"Pražský hrad", "Sněžka", "Špilberk", "Statue of Liberty"}) {
			db.addPlace(name, "50", "14", "", "");
		}
		bigBen = db.addPlace("Big Ben", "51.5007", "-0.1246", "5", "20");
	}

	private Cursor query(String path, String... args) {
		return resolver.query(Uri.parse(BASE + path), null, null, args, null);
	}

	@Test
	public void providerServesSearchesSuggestionsPlacesAndShortcuts() {
		// The uppercase, accented query still finds Sněžka, so the provider matches on a case- and
		// diacritic-folded name.
		Cursor c = query("SearchPlace", "SNĚŽ");
		assertEquals(1, c.getCount());
		assertEquals("Sněžka", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		// Three of the five places match: Sněžka, Špilberk and Statue of Liberty. Pražský hrad has
		// no word starting with s.
		c = query("search_suggest_query", "s");
		assertEquals(3, c.getCount());
		assertTrue(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID) >= 0);
		c = query("SearchPlace/" + bigBen);
		assertEquals("Big Ben", c.getString(c.getColumnIndex("NAME")));
		assertEquals("-0.1246", c.getString(c.getColumnIndex("LONGITUDE")));
		assertEquals(bigBen, c.getLong(c.getColumnIndex("row")));
		c = query("search_suggest_shortcut/" + bigBen);
		assertEquals(bigBen, c.getLong(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID)));
		// A search with no match yields a null cursor, not an empty one.
		assertNull(query("SearchPlace", "xyz"));
	}

	@Test
	public void providerTypesAndRefusals() {
		assertEquals("vnd.android.cursor.dir/vnd.rennetro.android.compass", resolver.getType(Uri.parse(BASE + "SearchPlace")));
		assertEquals("vnd.android.cursor.item/vnd.rennetro.android.compass",
				resolver.getType(Uri.parse(BASE + "SearchPlace/" + bigBen)));
		assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(Uri.parse(BASE + "search_suggest_query/s")));
		assertEquals(SearchManager.SHORTCUT_MIME_TYPE, resolver.getType(Uri.parse(BASE + "search_suggest_shortcut/1")));
		// Search and suggestion paths refuse a missing argument array, and an unknown path is
		// refused as well. Insert, update and delete are never supported, so the provider is
		// read-only.
		assertThrows(IllegalArgumentException.class, () -> query("SearchPlace", (String[]) null));
		assertThrows(IllegalArgumentException.class, () -> query("search_suggest_query", (String[]) null));
		assertThrows(IllegalArgumentException.class, () -> query("Other"));
		Uri uri = Uri.parse(BASE + "SearchPlace");
		assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
		assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, new ContentValues(), null, null));
		assertThrows(UnsupportedOperationException.class, () -> resolver.delete(uri, null, null));
	}

	@Test
	public void matchesAreWordPrefixesOfTheFoldedName() {
		assertEquals(1, db.getPlaceMatches("pra", null).getCount());
		assertEquals(1, db.getPlaceMatches("hr", null).getCount());
		// azsky sits inside the word pražský rather than at a word start, so it matches nothing,
		// while hr, the start of the second word, does match.
		assertNull(db.getPlaceMatches("azsky", null));
		assertEquals(3, db.getPlaceMatches("s", null).getCount());
		assertEquals("zlutoucky kun upel", clearString.clear("Žluťoučký KŮŇ úpěl"));
		assertNull(clearString.clear(null));
	}

	@Test
	public void updateAndDeleteByRowId() {
		// updPlace returns the number of changed rows: 1 for Big Ben and 0 for the unused row
		// 9999. The NKEY column is recomputed as the folded new name.
		assertEquals(1, CompassDatabase.updPlace("Elizabeth Tower", "51.5", "-0.12", "", "", bigBen));
		Cursor c = db.getPlace(Long.toString(bigBen), new String[] {"NAME AS NAME", "NKEY AS NKEY"});
		assertEquals("Elizabeth Tower", c.getString(0));
		assertEquals("elizabeth tower", c.getString(1));
		assertEquals(0, CompassDatabase.updPlace("X", "1", "2", "", "", 9999));
		// The second delete finds nothing and returns 0, and getPlace on the removed row then
		// returns null.
		assertEquals(1, CompassDatabase.delPlace(bigBen));
		assertEquals(0, CompassDatabase.delPlace(bigBen));
		assertNull(db.getPlace(Long.toString(bigBen), new String[] {"NAME AS NAME"}));
	}

	@Test
	public void recordingReusesOnlyAnIdenticalPlace() {
		// Coordinates, altitude and accuracy equal to Big Ben's reuse its row as the target and
		// announce it with a toast instead of adding a row.
		db.recDevLoc("51.5007", "-0.1246", "5", "20");
		assertEquals(bigBen, Compass.sTLId);
		assertEquals("Big Ben", Compass.sTLName);
		assertEquals("Same place found: 'Big Ben'.", ShadowToast.getTextOfLatestToast());
		// 51.50070 equals 51.5007 as a number, yet a new place is stored with the text as given.
		// Values that are numerically equal but written differently do not count as identical.
		db.recDevLoc("51.50070", "-0.1246", "5", "20");
		assertTrue(Compass.sTLId != bigBen);
		assertEquals("51.50070", Compass.sTLLat);
		assertEquals(1, db.getPlace(Long.toString(Compass.sTLId), new String[] {"NAME AS NAME"}).getCount());
	}
}
