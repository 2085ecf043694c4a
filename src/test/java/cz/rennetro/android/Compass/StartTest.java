/*
 * Launches the app after a reset, as the launcher would, and checks that the main screen's views
 * exist. It also checks that the licence agreement dialog is shown on this first start.
 */
package cz.rennetro.android.Compass;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartShowsMainScreenAndAgreement() {
		AppDriver.reset();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup runs the activity through create, start and resume until it is visible, so the
		// agreement dialog is already up.
		Compass compass = Robolectric.buildActivity(Compass.class, launch).setup().get();
		for (int id : new int[] {R.id.orientationView, R.id.devLocationView, R.id.azimuthDistView,
				R.id.tgtFlipper, R.id.buttonExit, R.id.buttonMenu, R.id.buttonRec, R.id.buttonSearch}) {
			assertNotNull(compass.findViewById(id));
		}
		// The agreement is the latest dialog shown, and its text is read from the eulaView field.
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(eula.isShowing());
		String text = ((TextView) eula.findViewById(R.id.eulaView)).getText().toString();
		assertTrue(text, text.startsWith("LICENCE AGREEMENT"));
	}
}
