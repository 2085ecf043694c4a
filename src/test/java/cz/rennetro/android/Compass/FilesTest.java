/*
 * Drives the file jobs through the real menus and dialogs, and also calls CompassDatabase's
 * loadPlaces and savePlaces directly on in-memory streams. Each test starts from
 * AppDriver.reset(), and the dialog tests start from a licensed launch that has already loaded the
 * seven default places. Results are read from the summary in Compass.alertText, from toasts, and
 * from the files written under the Downloads folder's Compass/Places. Work that ends on the app's
 * own thread is waited for with AppDriver.await before its alert is opened.
 */
package cz.rennetro.android.Compass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Environment;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** File jobs: track route, save places, load places, and the CSV rules under them. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	private final AppDriver app = new AppDriver();
	private File home;

	@Before
	public void setUp() {
		AppDriver.reset();
		home = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
				"Compass/Places");
	}

	private void start() {
		AppDriver.license();
		app.startLoaded();
	}

	private static EditText fileName() {
		return AppDriver.dialog().findViewById(R.id.fileName);
	}

	/** Waits for the work thread's result alert and returns its text. */
	private String result() {
		// The alert activity is only launched once Compass.dialogInProgress has turned true, so it
		// is not looked for before the work is done.
		AppDriver.await(() -> Compass.dialogInProgress);
		return app.alert();
	}

	private static List<String> lines(File f) throws IOException {
		return Files.readAllLines(f.toPath());
	}

	@Test
	public void trackRouteWritesAFixPerIntervalUntilStopped() throws Exception {
		start();
		app.menu(R.string.track_route);
		app.open();
		String name = fileName().getText().toString();
		assertTrue(name, name.matches("\\d{8}-\\d{4}\\.log\\.csv"));
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		app.back();
		assertEquals(app.compass.getString(R.string.alert_dialog_tracking_route),
				AppDriver.text(AppDriver.dialog(), R.id.alertView));
		File log = new File(home, name);
		// Two fixes in quick succession: with the 1000 ms interval that reset sets, only the first
		// one reaches the log.
		AppDriver.fix(50.0905, 14.4005, 5, 0);
		AppDriver.fix(50.0906, 14.4005, 5, 0);
		assertEquals(1, lines(log).size());
		// Sleeping past the interval lets the next fix be written; the click after it stops
		// tracking, so the fix after the second sleep must not appear.
		Thread.sleep(1100);
		AppDriver.fix(50.0907, 14.4005, 5, 0);
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		Thread.sleep(1100);
		AppDriver.fix(50.0908, 14.4005, 5, 0);
		List<String> points = lines(log);
		assertEquals(2, points.size());
		// The first row is the 50.0905, 14.4005 fix: 0.0905 × 60 = 5.43', 0.43 × 60 = 25.8";
		// 0.4005 × 60 = 24.03', 0.03 × 60 = 1.8"; 312 and 5 are the altitude and accuracy that
		// AppDriver.fix sets.
		assertTrue(points.get(0), points.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;50:5:25.8;14:24:1.8;312;5;0.0"));
		// The second row is the third fix, 50.0907 (5.442', so 26.52"), not the skipped 50.0906 or
		// the one sent after stopping.
		assertTrue(points.get(1), points.get(1).contains(";50:5:26.52;"));
	}

	@Test
	public void savePlacesAsksForANameThenWritesTheCsv() throws Exception {
		start();
		app.menu(R.string.save_database);
		app.open();
		assertTrue(fileName().getText().toString().matches("\\d{8}-\\d{4}\\.csv"));
		// An empty name is refused with a toast and the dialog stays up; a name inside a subfolder
		// that the test never created is refused as unwritable.
		fileName().setText("");
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(app.compass.getString(R.string.msg_select_file), ShadowToast.getTextOfLatestToast());
		fileName().setText("missing/mine");
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.compass.getString(R.string.msg_cannot_write_into)));
		fileName().setText("mine");
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		app.back();
		// Seven default places, one row each after the header, make eight lines in the file.
		assertEquals("Places saved.\n7 rows in total\n7 rows OK", result());
		List<String> rows = lines(new File(home, "mine.csv"));
		assertEquals("NAME;LATITUDE;LONGITUDE;ALTITUDE;ACCURACY", rows.get(0));
		assertTrue(rows.contains("Big Ben;51.5007;-0.1246;5;20"));
		assertEquals(8, rows.size());
	}

	@Test
	public void savingAnEmptyDatabaseShowsNoEarlierText() throws Exception {
		AppDriver.license();
		app.start();
		// the first start's quiet load of the default places leaves its summary unshown
		AppDriver.await(() -> Compass.alertText != null);
		CompassDatabase.dropDb();
		app.menu(R.string.save_database);
		app.open();
		fileName().setText("empty");
		AppDriver.click(AlertDialog.BUTTON_POSITIVE);
		app.back();
		AppDriver.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(Compass.dialogInProgress);
	}

	@Test
	public void loadPlacesBrowsesFoldersAndImportsThePickedFile() throws Exception {
		start();
		File sub = new File(home, "trips");
		sub.mkdirs();
		// One good row, one that stops before its longitude, and one whose latitude is not a
		// number; the text file beside it must not be listed.
		Files.write(new File(sub, "alps.csv").toPath(),
				"Matterhorn;45:58:35;7:39:31;4478\nshort;1\nBad;91x;7\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(sub, "notes.txt").toPath(), new byte[0]);
		app.menu(R.string.load_database);
		app.open();
		// The listing puts '..' first, then the hidden default places file, then the subfolder.
		assertEquals(Arrays.asList("..", ".DefaultPlaces.csv", "trips"), items());
		shadowOf(AppDriver.dialog()).clickOnItem(2);
		AppDriver.idle();
		assertEquals(Arrays.asList("..", "alps.csv"), items());
		shadowOf(AppDriver.dialog()).clickOnItem(0);
		AppDriver.idle();
		assertEquals("trips", items().get(2));
		shadowOf(AppDriver.dialog()).clickOnItem(2);
		AppDriver.idle();
		shadowOf(AppDriver.dialog()).clickOnItem(1);
		AppDriver.idle();
		app.back();
		// Of the three rows, the short one counts as skipped, the one with 91x as bad, and only
		// Matterhorn is stored.
		assertEquals("Places loaded.\n3 rows in total\n1 rows skipped\n1 bad rows\n1 rows OK", result());
		Cursor c = new CompassDatabase(app.compass).getPlaceMatches("matterhorn", new String[] {"LATITUDE AS L"});
		assertEquals("45:58:35", c.getString(0));
	}

	private static List<Object> items() {
		android.widget.ListAdapter a = AppDriver.dialog().getListView().getAdapter();
		Object[] all = new Object[a.getCount()];
		for (int i = 0; i < all.length; i++) {
			all[i] = a.getItem(i);
		}
		return Arrays.asList(all);
	}

	private CompassDatabase load(String csv) throws IOException {
		CompassDatabase db = new CompassDatabase(AppDriver.app());
		db.loadPlaces(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
		return db;
	}

	private static String saved(CompassDatabase db) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		db.savePlaces(out);
		return out.toString();
	}

	@Test
	public void loadReadsHeadersCoordinateFormsAndCounts() throws Exception {
		CompassDatabase.dropDb();
		// Headers match in any case and order. Home and Peak load; 5a, a four-part value and
		// accuracy x are bad; Two stops before its latitude and is skipped; the blank line is not
		// counted.
		load("longitude;Name;LATITUDE;accuracy\n14,4;Home;50,1;5\n-7:39.5;Peak;+45:58:35.2;1\n"
				+ "0;Far;5a;1\n0;Odd;1:2:3:4;1\n0;Acc;1;x\n\n0;Two\n");
		assertEquals("Places loaded.\n6 rows in total\n1 rows skipped\n3 bad rows\n2 rows OK", Compass.alertText);
		// Without a header the columns are name, latitude, longitude, altitude, accuracy; Home
		// comes in again with new values and New with neither altitude nor accuracy.
		CompassDatabase db = load("Home;-50.2;14;100;3\nNew;1;2\n");
		assertEquals("Places loaded.\n2 rows in total\n2 rows OK", Compass.alertText);
		// Home holds its second values, New gets two empty trailing fields, and Peak keeps its
		// coordinates as typed, in name order.
		assertEquals("NAME;LATITUDE;LONGITUDE;ALTITUDE;ACCURACY\nHome;-50.2;14;100;3\nNew;1;2;;\n"
				+ "Peak;+45:58:35.2;-7:39.5;;1\n", saved(db));
		// a header that does not name the three coordinates is a data row
		load("NAME;ALTITUDE;ACCURACY\n");
		assertEquals("Places loaded.\n1 rows in total\n1 bad rows\n0 rows OK", Compass.alertText);
		// rows may end after the named coordinates; one ending before them is skipped
		load("NAME;LATITUDE;LONGITUDE;ALTITUDE;ACCURACY\nShort;1;2\n");
		assertEquals("Places loaded.\n1 rows in total\n1 rows OK", Compass.alertText);
		load("ALTITUDE;NAME;LATITUDE;LONGITUDE\n5;Cut;1\n");
		assertEquals("Places loaded.\n1 rows in total\n1 rows skipped\n0 rows OK", Compass.alertText);
	}

	@Test
	public void savedPlacesLoadBackAndAnEmptyDatabaseWritesNothing() throws Exception {
		CompassDatabase.dropDb();
		CompassDatabase db = load("NAME;LATITUDE;LONGITUDE;ALTITUDE;ACCURACY\nA;1:2:3;-4;5;6\nB;7;8;;\n");
		String csv = saved(db);
		CompassDatabase.dropDb();
		assertEquals(csv, saved(load(csv)));
		Compass.alertText = null;
		try {
			// A stream that fails on its first byte: savePlaces must pass the IOException on and
			// leave no summary.
			db.savePlaces(new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					throw new IOException("No space left on device");
				}
			});
			fail("a failed write passed as saved");
		}
		catch (IOException e) {
			assertNull(Compass.alertText);
		}
		CompassDatabase.dropDb();
		// An empty table writes not even the header.
		assertEquals("", saved(db));
		assertNull(Compass.alertText);
		assertFalse(csv.isEmpty());
	}
}
