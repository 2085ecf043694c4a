/*
 * An activity that exists only to show one dialog, chosen by the static Compass.dialogId, then
 * record the user's answer and finish. Each dialog is built once in onCreateDialog, refilled from
 * Compass static fields on every show in onPrepareDialog, and its button or list clicks go to
 * processDialog. processDialog writes results back into Compass fields or the place database. The
 * caller sets fields such as alertText, the sTL place strings or fileSelectionPath before
 * launching, and reads the menu choice, the edited place or the chosen path after the activity
 * finishes. Browsing directories and changing the length unit both work by removing and re-showing
 * the same dialog id, so it is rebuilt with new contents.
 */
package cz.rennetro.android.Compass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cz.rennetro.android.apczlib.lic.licenseControl;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Activity whose view fields point into whichever dialog was built most recently, so that
 * onPrepareDialog and processDialog can fill and read them; each field is assigned only in its
 * matching onCreateDialog branch.
 */
public class CompassDialog extends Activity
{
/* Dialog related data */
/* Directory listing keywords */
private static final String PARENT = "..";
/* Alert and about dialog related */
private View alertView = null;
/**
 * Shared by the info alert, about and yes/no confirmation dialogs; it points at the text view of
 * the one created last.
 */
private TextView alertText = null;
/**
 * Exists only in the about layout and stays null until that dialog has been created.
 */
private Button buyButton = null;
/* Setup dialog related */
private View setupView = null;
/**
 * Each setup spinner writes one Compass field as soon as its selection changes: lengthUnitIndex,
 * speedUnitIndex, trackRouteIndex (with trackRouteMillis) and compassCorrection.
 */
private Spinner lunSpinner = null;
private Spinner sunSpinner = null;
private Spinner triSpinner = null;
private Spinner ccoSpinner = null;
/* Edit place dialog related */
private View editPlaceView = null;
/**
 * Place editor fields, filled from the sTL strings and read back when the place is saved.
 */
private EditText editName = null;
private EditText editLat = null;
private EditText editLon = null;
private EditText editAlt = null;
private EditText editAcc = null;
/* File selection dialog related */
private String[] fileSelectionList = null;
/* File save dialog related */
private View saveFileView = null;
/**
 * File name field of the save dialog; its text becomes Compass.fileSelectionName when OK is
 * pressed.
 */
private EditText editFileName = null;


@Override
protected void onCreate(Bundle savedInstanceState) 
	{
	// No content view is set, so the dialog shown next is all the user sees of this activity.
	super.onCreate(savedInstanceState);
	showDialog(Compass.dialogId);
	}
	
/**
 * Runs before every show, including re-shows of a cached dialog, so content that changes between
 * shows is set here rather than in onCreateDialog.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog)
	{
	switch(id)
		{
		case Compass.DIALOG_INFO_ALERT:	/* alert */
			/* attach the long text if needed */
			if (Compass.alertHead != null) dialog.setTitle(Compass.alertHead);
			// Head and text are consumed and cleared below, so a later alert never shows stale
			// content; gravity and typeface are one-shot overrides that are reset after use, and
			// gravity falls back to centred.
			alertText.setText(Compass.alertText);
			if (Compass.alertGravity != Gravity.NO_GRAVITY)
				{
				alertText.setGravity(Compass.alertGravity);
				Compass.alertGravity = Gravity.NO_GRAVITY;
				}
			else alertText.setGravity(Gravity.CENTER_HORIZONTAL);
			if (Compass.alertTypeface != null)
				{
				alertText.setTypeface(Compass.alertTypeface);
				Compass.alertTypeface = null;
				}
			Compass.alertHead = null;
			Compass.alertText = null;
			break;
			
		case Compass.DIALOG_ABOUT:	/* about */
			String aboutString = Compass.packageName;
			aboutString += "\n" + getString(R.string.version) + " " + Compass.versionName;
			aboutString += "\n\n" + getString(R.string.app_copy);
			aboutString += "\n\nIMEI/MEID: '" + Compass.deviceId + "'";
			aboutString += "\n\n" + getString(R.string.license) + ": ";
			// License state is checked in order full, trial, free; the buy button is hidden only
			// for a full license.
			if (licenseControl.aliCheck())
				{
				aboutString += getString(R.string.lic_full);
				if (buyButton != null) buyButton.setVisibility(Button.GONE);
				}
			else if (licenseControl.aliTrial())
				aboutString += getString(R.string.lic_trial);
			else aboutString += getString(R.string.lic_free);

			alertText.setText(aboutString);
			alertText.setGravity(Gravity.CENTER_HORIZONTAL);
			// Stored so the about dialog's positive button in processDialog can open this URI.
			Compass.aboutUri = Uri.parse(licenseControl.getPkgUriStr());
			break;

		case Compass.DIALOG_SETUP:	/* setup */
			ArrayAdapter <CharSequence> sumAdapter;
			// The speed unit list depends on the length unit: index 0 uses sume_items and any
			// other index uses sumi_items. That is why the adapter is attached here on every show
			// and not once at creation.
			if (Compass.lengthUnitIndex == 0)
				sumAdapter = ArrayAdapter.createFromResource(this, R.array.sume_items, 
					android.R.layout.simple_spinner_item);
			else sumAdapter = ArrayAdapter.createFromResource(this, R.array.sumi_items, 
					android.R.layout.simple_spinner_item);
			sumAdapter.setDropDownViewResource
				(android.R.layout.simple_spinner_dropdown_item);
			sunSpinner.setAdapter(sumAdapter);
			// These selections come from the stored Compass values, so the dialog opens showing
			// the current settings.
			lunSpinner.setSelection(Compass.lengthUnitIndex);
			sunSpinner.setSelection(Compass.speedUnitIndex);
			triSpinner.setSelection(Compass.trackRouteIndex);
			ccoSpinner.setSelection(Compass.compassCorrection);
			break;

		case Compass.DIALOG_DELETE_DATABASE:	/* delete database */
			alertText.setText(R.string.alert_dialog_delete_database);
			// Compass.alertTypeface may be null here; the confirmation texts take whatever
			// typeface the caller left.
			alertText.setTypeface(Compass.alertTypeface);
			alertText.setGravity(Gravity.CENTER_HORIZONTAL);
			break;

		case Compass.DIALOG_ADD_NEW_PLACE:	/* add place */
		case Compass.DIALOG_EDIT_PLACE:	/* edit place */
			// The add and edit dialogs share one layout and are both pre-filled from the same sTL
			// strings.
			editName.setText(Compass.sTLName);
			editLat.setText(Compass.sTLLat);
			editLon.setText(Compass.sTLLon);
			editAlt.setText(Compass.sTLAlt);
			editAcc.setText(Compass.sTLAcc);
			break;

		case Compass.DIALOG_DELETE_PLACE:	/* delete place */
			alertText.setText(R.string.alert_dialog_delete_place);
			alertText.setTypeface(Compass.alertTypeface);
			alertText.setGravity(Gravity.CENTER_HORIZONTAL);
			break;

		case Compass.DIALOG_LOCATION_EXPIRED:	/* location expired */
			alertText.setText(R.string.alert_dialog_location_expired);
			alertText.setTypeface(Compass.alertTypeface);
			alertText.setGravity(Gravity.CENTER_HORIZONTAL);
			break;

		case Compass.DIALOG_SAVE_FILE:	/* save file */
			// Pre-fills the name, which may be one picked from the list before the dialog was
			// rebuilt.
			editFileName.setText(Compass.fileSelectionName);
			break;
		}
	return;
	}
	
/**
 * Called once per id until removeDialog discards the cached dialog; returns null for ids it does
 * not handle.
 */
@Override
protected Dialog onCreateDialog(int id)
	{
	Dialog dialog = null;
	// Final copy of the id, so the anonymous listeners can pass the dialog id on to processDialog.
	final int fid = id;
	LayoutInflater factory = LayoutInflater.from(this);
	
	switch(id)
		{
		// Picking an item stores its index and text in Compass and finishes; cancelling finishes
		// without storing a selection.
		case Compass.DIALOG_MAIN_MENU:	/* main menu */
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert_dialog_main_menu)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					public void onCancel(DialogInterface dialog)
						{
						finish();
						}
					})
				.setItems(R.array.main_menu_items, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int which)
						{
						// The menu array is read again to turn the clicked index into its display
						// string.
						String[] items = getResources().getStringArray(R.array.main_menu_items);
						Compass.mainMenuSelectionId = which;
						Compass.mainMenuSelectionString = items[which];
						finish();
						}
					})
				.create();
			break;
			
		// Only an OK button; processDialog has no branch for this id, so pressing OK just clears
		// dialogInProgress.
		case Compass.DIALOG_INFO_ALERT:	/* alert */
			alertView = factory.inflate(R.layout.alert, null);
			alertText = alertView.findViewById(R.id.alertView);
			dialog = new AlertDialog.Builder(CompassDialog.this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert_dialog_info)
				.setView(alertView)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					public void onCancel(DialogInterface dialog)
						{
						finish();
						}
					})
				.setNeutralButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int whichButton)
						{
						processDialog(fid, dialog, whichButton);
						finish();
						}
					})
				.create();
			break;
			
		case Compass.DIALOG_ABOUT:	/* about */
			alertView = factory.inflate(R.layout.about, null);
			alertText = alertView.findViewById(R.id.aboutView);
			buyButton = alertView.findViewById(R.id.buy_btn);
			// The buy button opens a market search for the license key package directly and leaves
			// this dialog open.
			buyButton.setOnClickListener(new View.OnClickListener()
				{
				public void onClick(View v)
					{
					String marketUri = "market://search?q=pname:";
					String pkgName = "cz.rennetro.android.Compass.LicenseKey";
					Uri uri = Uri.parse(marketUri + pkgName);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					}
				});
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.app_name)
				.setView(alertView)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					public void onCancel(DialogInterface dialog)
						{
						finish();
						}
					})
				.setPositiveButton(R.string.alert_dialog_visit_web, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int which)
						{
						processDialog(fid, dialog, which);
						finish();
						}
					})
				.setNeutralButton(R.string.alert_dialog_lic_check, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int which)
						{
						processDialog(fid, dialog, which);
						}
					})
				.setNegativeButton(R.string.alert_dialog_back, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int which)
						{
						processDialog(fid, dialog, which);
						finish();
						}
					})
				.create();
			break;
			
		case Compass.DIALOG_SETUP:	/* setup */
			// Every spinner writes its Compass field immediately, so the setup dialog has nothing
			// left to commit on OK.
			setupView = LayoutInflater.from(this).inflate(R.layout.setup, null);
			lunSpinner = setupView.findViewById(R.id.luSpinner);
			ArrayAdapter <CharSequence> lunAdapter = ArrayAdapter.createFromResource(this,
				R.array.luni_items, android.R.layout.simple_spinner_item);
			lunAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			lunSpinner.setAdapter(lunAdapter);
			lunSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
				public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
					{
					// Compares before storing, so the dialog is rebuilt only on a real unit
					// change; otherwise each rebuild, which sets the stored selection again, could
					// trigger yet another rebuild.
					boolean update = (Compass.lengthUnitIndex != position);
					Compass.lengthUnitIndex = position;
					if (update)
						{
					/* when changing the unit scale, relevant speed unit could change also */
						switch (Compass.lengthUnitIndex)
							{
							// Metric speed indices 1 and 2 both map to 1, and 3 maps to 2; for
							// example, a stored 3 becomes 2. Index 0 is left unchanged.
							case 0: /* metric */
								switch(Compass.speedUnitIndex)
									{
									case 1:
									case 2:
										Compass.speedUnitIndex = 1;
										break;
									
									case 3:
										Compass.speedUnitIndex = 2;
										break;
									}
								break;
							
							// Imperial maps speed index 2 to 3 and keeps 1; for example, switching
							// from metric with index 2 gives 3, and switching back turns 3 into 2.
							case 1: /* imperial */
								switch(Compass.speedUnitIndex)
									{
									case 1:
										Compass.speedUnitIndex = 1;
										break;

									case 2:
										Compass.speedUnitIndex = 3;
										break;
									}
								break;
							}
						/* re-create the dialog to get the matching speed units */
						removeDialog(Compass.DIALOG_SETUP);
						// Because the cached dialog was removed, this show runs onCreateDialog and
						// onPrepareDialog again, which attaches the speed list for the new length
						// unit.
						showDialog(Compass.DIALOG_SETUP);
						}
					}
				public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});

			// This spinner gets no adapter here; onPrepareDialog attaches one that matches the
			// length unit.
			sunSpinner = setupView.findViewById(R.id.suSpinner);
			sunSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
				public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
					{
					Compass.speedUnitIndex = position;
					}
				public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});
			/* setup trip interval dialog part */
			triSpinner = setupView.findViewById(R.id.tiSpinner);
			ArrayAdapter <CharSequence> triAdapter = ArrayAdapter.createFromResource(this,
				R.array.tint_items, android.R.layout.simple_spinner_item);
			triAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			triSpinner.setAdapter(triAdapter);
			triSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
				public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
					{
					Compass.trackRouteIndex = position;
					// Maps the interval position to milliseconds: 0 to 1000, 1 to 2000, 2 to 5000,
					// 3 to 10000, 4 to 15000, 5 to 30000 and 6 to 60000. Any other position leaves
					// trackRouteMillis unchanged.
					switch(Compass.trackRouteIndex)
						{
						case 0:
							Compass.trackRouteMillis = 1000;
							break;
						case 1:
							Compass.trackRouteMillis = 2000;
							break;
						case 2:
							Compass.trackRouteMillis = 5000;
							break;
						case 3:
							Compass.trackRouteMillis = 10000;
							break;
						case 4:
							Compass.trackRouteMillis = 15000;
							break;
						case 5:
							Compass.trackRouteMillis = 30000;
							break;
						case 6:
							Compass.trackRouteMillis = 60000;
							break;
						}
					}
				public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});
			/* compass correction dialog part */
			ccoSpinner = setupView.findViewById(R.id.ccSpinner);
			ArrayAdapter <CharSequence> ccoAdapter = ArrayAdapter.createFromResource(this,
				R.array.corr_items, android.R.layout.simple_spinner_item);
			ccoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ccoSpinner.setAdapter(ccoAdapter);
			ccoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
				public void onItemSelected(AdapterView<?> parent, View view, final int position, long id)
					{
					// The correction is stored as the raw list position.
					Compass.compassCorrection = position;
					}
				public void onNothingSelected(AdapterView<?> parent)
					{
					}
				});
			// OK and cancel both just finish, since every setting has already been written by its
			// spinner listener.
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(getString(R.string.app_name))
				.setView(setupView)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					public void onCancel(DialogInterface dialog)
						{
						finish();
						}
					})
				.setPositiveButton(getString(R.string.alert_dialog_ok),
					new DialogInterface.OnClickListener()
						{
						public void onClick(DialogInterface dialog, int id)
							{
							finish();
							}
						})
				.create();
			break;
			
		// Three confirmations share one yes/no layout; onPrepareDialog sets the question text by
		// id.
		case Compass.DIALOG_LOCATION_EXPIRED:	/* in case of device gps life exhausted */
		case Compass.DIALOG_DELETE_DATABASE:
		case Compass.DIALOG_DELETE_PLACE:
			alertView = factory.inflate(R.layout.alert, null);
			alertText = alertView.findViewById(R.id.alertView);
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert_dialog_yes_no)
				.setView(alertView)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					public void onCancel(DialogInterface dialog)
						{
						finish();
						}
					})
				.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int id)
						{
						processDialog(fid, dialog, id);
						finish();
						}
					})
				.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int id)
						{
						processDialog(fid, dialog, id);
						finish();
						}
					})
				.create();
			break;

		case Compass.DIALOG_ADD_NEW_PLACE:	/* add place */
			editPlaceView = factory.inflate(R.layout.place, null);
			editName = editPlaceView.findViewById(R.id.placeName);
			editLat = editPlaceView.findViewById(R.id.placeLat);
			editLon = editPlaceView.findViewById(R.id.placeLon);
			editAlt = editPlaceView.findViewById(R.id.placeAlt);
			editAcc = editPlaceView.findViewById(R.id.placeAcc);
			// Both buttons go through processDialog: save stores the place and cancel clears the
			// place state.
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert_dialog_add_new_place)
				.setView(editPlaceView)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					public void onCancel(DialogInterface dialog)
						{
						finish();
						}
					})
				.setPositiveButton(R.string.alert_dialog_save, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int id)
						{
						processDialog(fid, dialog, id);
						finish();
						}
					})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int id)
						{
						processDialog(fid, dialog, id);
						finish();
						}
					})
				.create();
			break;
			
		case Compass.DIALOG_EDIT_PLACE:	/* edit place */
			editPlaceView = factory.inflate(R.layout.place, null);
			editName = editPlaceView.findViewById(R.id.placeName);
			editLat = editPlaceView.findViewById(R.id.placeLat);
			editLon = editPlaceView.findViewById(R.id.placeLon);
			editAlt = editPlaceView.findViewById(R.id.placeAlt);
			editAcc = editPlaceView.findViewById(R.id.placeAcc);
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon)
				.setTitle(R.string.alert_dialog_edit_place)
				.setView(editPlaceView)
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					public void onCancel(DialogInterface dialog)
						{
						finish();
						}
					})
				.setPositiveButton(R.string.alert_dialog_save, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int id)
						{
						processDialog(fid, dialog, id);
						finish();
						}
					})
				.setNeutralButton(R.string.alert_dialog_delete, new DialogInterface.OnClickListener()
					{
					// Delete does not finish, because processDialog opens the delete confirmation
					// inside this activity, and that dialog's buttons finish it.
					public void onClick(DialogInterface dialog, int id)
						{
						processDialog(fid, dialog, id);
						}
					})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int id)
						{
						processDialog(fid, dialog, id);
						finish();
						}
					})
				.create();
			break;

		case Compass.DIALOG_LOAD_FILE:	/* select file */
			File loadPath = new File(Compass.fileSelectionPath);
			String[] loadList;
			/* if no such dir exists, there's nothing to list */
			if (loadPath.exists())
				{
				FilenameFilter filter = new FilenameFilter()
					{
					public boolean accept(File dir, String filename)
						{
						File sel = new File(dir, filename);
						// Keeps readable entries that are directories or whose names end in
						// ".csv"; the suffix test is case-sensitive.
						return (sel.canRead() && (filename.endsWith(".csv") || sel.isDirectory()));
						}
					};
				loadList = loadPath.list(filter);
/* Sort it - begin */
				if (loadList.length > 1)
					{
					// Bubble sort, ascending and ignoring case, with files and directories mixed;
					// for example, {"b.csv", "A.csv"} becomes {"A.csv", "b.csv"}.
					for(int i=0; i<loadList.length-1; i++)
						{
						for(int j=0; j<loadList.length-i-1; j++)
							{
							if (loadList[j].compareToIgnoreCase(loadList[j+1])>0)
								{
								String wstr = loadList[j];
								loadList[j] = loadList[j+1];
								loadList[j+1] = wstr;
								}
							}
						}
					}
/* Sort it - end */
				}
			else
				loadList = new String[0];
			// The ".." entry is put first only when a readable parent exists, so at the root there
			// is none. Item indices therefore refer to fileSelectionList, not to loadList.
			if (loadPath.getParent() != null && new File(loadPath.getParent()).canRead())
				{
				fileSelectionList = new String[loadList.length+1];
				fileSelectionList[0] = PARENT;
				for(int i=0; i<loadList.length; i++) fileSelectionList[i+1] = loadList[i];
				}
			else fileSelectionList = loadList;
			if (loadList != null)
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(Compass.mainMenuSelectionString + "\n" + Compass.fileSelectionPath)
					.setItems(fileSelectionList, new DialogInterface.OnClickListener()
						{
						public void onClick(DialogInterface dialog, int which)
							{
							// Item clicks pass the list index, which is zero or more, while the
							// standard button constants are negative; processDialog relies on this
							// to tell them apart.
							processDialog(fid, dialog, which);
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						public void onCancel(DialogInterface dialog)
							{
							// A null path tells the caller that nothing was chosen.
							Compass.fileSelectionPath = null;
							finish();
							}
						})
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
						{
						public void onClick(DialogInterface dialog, int which)
							{
							Compass.fileSelectionPath = null;
							finish();
							}
						})
					.create();
			break;

		case Compass.DIALOG_SAVE_FILE:	/* save file */
			File savePath = new File(Compass.fileSelectionPath);
			String[] saveList;
			/* if no such dir exists, there's nothing to list */
			if (savePath.exists())
				{
				FilenameFilter filter = new FilenameFilter()
					{
					public boolean accept(File dir, String filename)
						{
						File sel = new File(dir, filename);
						// Same listing as the load dialog, but filtered on writability; the ".."
						// entry likewise needs a writable parent.
						return (sel.canWrite() && (filename.endsWith(".csv") || sel.isDirectory()));
						}
					};
				saveList = savePath.list(filter);
/* Sort it - begin */
				if (saveList.length > 1)
					{
					for(int i=0; i<saveList.length-1; i++)
						{
						for(int j=0; j<saveList.length-i-1; j++)
							{
							if (saveList[j].compareToIgnoreCase(saveList[j+1])>0)
								{
								String wstr = saveList[j];
								saveList[j] = saveList[j+1];
								saveList[j+1] = wstr;
								}
							}
						}
					}
/* Sort it - end */
				}
			else
				saveList = new String[0];
			if (savePath.getParent() != null && new File(savePath.getParent()).canWrite())
				{
				fileSelectionList = new String[saveList.length+1];
				fileSelectionList[0] = PARENT;
				if (saveList != null)
					for(int i=0; i<saveList.length; i++) fileSelectionList[i+1] = saveList[i];
				}
			else
				fileSelectionList = saveList;
			if (saveList != null)
				{
				// The save dialog combines a file name field with the directory list, so a name
				// can be typed or taken from an existing file.
				saveFileView = factory.inflate(R.layout.sfile, null);
				editFileName = saveFileView.findViewById(R.id.fileName);
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(Compass.mainMenuSelectionString + "\n" + Compass.fileSelectionPath)
					.setView(saveFileView)
					.setItems(fileSelectionList, new DialogInterface.OnClickListener()
						{
						public void onClick(DialogInterface dialog, int which)
							{
							processDialog(fid, dialog, which);
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
						public void onCancel(DialogInterface dialog)
							{
							Compass.fileSelectionPath = null;
							finish();
							}
						})
				    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
						{
						public void onClick(DialogInterface dialog, int which)
							{
							processDialog(fid, dialog, which);
							}
						})
					.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
						{
						public void onClick(DialogInterface dialog, int which)
							{
							Compass.fileSelectionPath = null;
							finish();
							}
						})
					.create();
				}
			break;
		}
	return dialog;
	}

/**
 * Dispatches on the dialog id and on which, where which is either a negative button constant or a
 * list index. A new CompassDatabase is opened on every call.
 */
void processDialog(final int id, DialogInterface dialog, final int which)
	{
	// Cleared first, for every id and button, before any branch runs.
	Compass.dialogInProgress = false;
	
	CompassDatabase cdb = new CompassDatabase(getApplicationContext());

	switch (id)
		{
		case Compass.DIALOG_ABOUT:	/* about */
			switch (which)
				{
				case AlertDialog.BUTTON_POSITIVE:
					// Opens the URI that onPrepareDialog stored for the about dialog.
					Intent intent = new Intent(Intent.ACTION_VIEW, Compass.aboutUri);
	    			startActivity(intent);
					break;
				case AlertDialog.BUTTON_NEUTRAL:
					if (licenseControl.hasActiveNetConnection())
						{
						// The license read runs on its own thread, and this method polls every 100
						// ms until that thread ends. Only then is the about dialog rebuilt, so it
						// shows the status after the read. An IOException is swallowed, and the
						// rebuilt dialog shows whatever status licenseControl then holds.
						Thread lct = new Thread()
							{
							public void run()
								{
								try
									{
									// The start timestamp is recorded before the read begins.
									long sts = System.currentTimeMillis();
									licenseControl.setLicenseSTS(sts);	/* update start license verification timestamp */
									licenseControl.readLicenseStr();
									}
								catch(IOException e)
									{
									}
								}
							};
						lct.start();
						while (lct != null && lct.isAlive())
							{
							try
								{
								Thread.sleep(100);
								}
							catch(InterruptedException e)
								{
								}
							}
					/* re-create this dialog to update license status */
						removeDialog(Compass.dialogId);
						showDialog(Compass.dialogId);
						}
					else
						{
						Compass.alertText = getString(R.string.alert_dialog_no_connection);
						// The alert text must be set before showDialog, because onPrepareDialog
						// for DIALOG_INFO_ALERT reads it.
						showDialog(Compass.DIALOG_INFO_ALERT);
						}
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					break;
				}
			break;
			
		case Compass.DIALOG_LOCATION_EXPIRED:	/* in case of device gps life exhausted */
			switch (which)
				{
				case AlertDialog.BUTTON_POSITIVE:
					// On yes, the four sTLWork values are recorded as the device location; on no,
					// nothing is stored.
					cdb.recDevLoc(Compass.sTLWork[0], Compass.sTLWork[1], Compass.sTLWork[2], Compass.sTLWork[3]);
					break;

				case AlertDialog.BUTTON_NEGATIVE:
					break;
				}
			break;

		case Compass.DIALOG_ADD_NEW_PLACE:	/* add place */
			switch (which)
				{
				case AlertDialog.BUTTON_POSITIVE:	/* Save place */
					// sTLedit keeps the pressed button, so the caller can tell after finish
					// whether the place was saved, cancelled or deleted.
					Compass.sTLedit = which;
					Compass.sTLName = editName.getText().toString();
					// A blank or whitespace-only name is replaced with the current local time,
					// formatted as year-month-day hour:minute:second.
					if (Compass.sTLName.trim().length() < 1)
						{
						Time t = new Time();
						t.setToNow();
						Compass.sTLName = t.format("%Y-%m-%d %H:%M:%S");
						}
					// Decimal commas become dots, so "50,5" is stored as "50.5". Altitude and
					// accuracy are reformatted through altStr and accStr only when they match
					// matchLocNum; otherwise they are kept as typed.
					Compass.sTLLat = editLat.getText().toString().replace(',', '.');
					Compass.sTLLon = editLon.getText().toString().replace(',', '.');
					Compass.sTLAlt = editAlt.getText().toString().replace(',', '.');
					Compass.sTLAcc = editAcc.getText().toString().replace(',', '.');
					/* standardize altitude */
					if (Compass.sTLAlt.matches(Compass.matchLocNum)) Compass.sTLAlt = Compass.altStr(Double.parseDouble(Compass.sTLAlt));
					/* standardize accuracy */
					if (Compass.sTLAcc.matches(Compass.matchLocNum)) Compass.sTLAcc = Compass.accStr(Float.parseFloat(Compass.sTLAcc));
					// A negative sTLId means the place is not stored yet; addPlace returns the new
					// id, and keeping it makes a later save update that row instead of inserting
					// again.
					if (Compass.sTLId < 0)	/* new site */
						Compass.sTLId = cdb.addPlace(Compass.sTLName, Compass.sTLLat, Compass.sTLLon, Compass.sTLAlt, Compass.sTLAcc);
					else /* update existing site */
						cdb.updPlace(Compass.sTLName, Compass.sTLLat, Compass.sTLLon, Compass.sTLAlt, Compass.sTLAcc, Compass.sTLId);
					break;
				case AlertDialog.BUTTON_NEGATIVE: /* Cancel */
					// Cancelling an add resets all place state to the empty form, with the id set
					// to -1.
					Compass.sTLId = (-1);
					Compass.sTLName = null;
					Compass.sTLLat = null;
					Compass.sTLLon = null;
					Compass.sTLAlt = null;
					Compass.sTLAcc = null;
					Compass.sTLedit = which;
					break;

				default:
					break;
				}
			break;

		case Compass.DIALOG_EDIT_PLACE:	/* edit place: same as add place, plus deletion */
			switch (which)
				{
				case AlertDialog.BUTTON_POSITIVE:	/* Save place */
					Compass.sTLedit = which;
					Compass.sTLName = editName.getText().toString();
					if (Compass.sTLName.trim().length() < 1)
						{
						Time t = new Time();
						t.setToNow();
						Compass.sTLName = t.format("%Y-%m-%d %H:%M:%S");
						}
					Compass.sTLLat = editLat.getText().toString().replace(',', '.');
					Compass.sTLLon = editLon.getText().toString().replace(',', '.');
					Compass.sTLAlt = editAlt.getText().toString().replace(',', '.');
					Compass.sTLAcc = editAcc.getText().toString().replace(',', '.');
					/* standardize altitude */
					if (Compass.sTLAlt.matches(Compass.matchLocNum)) Compass.sTLAlt = Compass.altStr(Double.parseDouble(Compass.sTLAlt));
					/* standardize accuracy */
					if (Compass.sTLAcc.matches(Compass.matchLocNum)) Compass.sTLAcc = Compass.accStr(Float.parseFloat(Compass.sTLAcc));
					if (Compass.sTLId < 0)	/* new site */
						Compass.sTLId = cdb.addPlace(Compass.sTLName, Compass.sTLLat, Compass.sTLLon, Compass.sTLAlt, Compass.sTLAcc);
					else /* update existing site */
						cdb.updPlace(Compass.sTLName, Compass.sTLLat, Compass.sTLLon, Compass.sTLAlt, Compass.sTLAcc, Compass.sTLId);
					break;
				// The place is not deleted here; the confirmation dialog's yes button does that in
				// the DIALOG_DELETE_PLACE branch.
				case AlertDialog.BUTTON_NEUTRAL: /* Delete */
					Compass.sTLedit = which;
					showDialog(Compass.DIALOG_DELETE_PLACE);
					break;
				case AlertDialog.BUTTON_NEGATIVE: /* Cancel */
					// Unlike cancelling an add, cancelling an edit keeps the sTL fields as they
					// were.
					Compass.sTLedit = which;
					break;

				default:
					break;
				}
			break;

		case Compass.DIALOG_DELETE_PLACE:	/* delete place */
			switch (which)
				{
				case AlertDialog.BUTTON_POSITIVE:
					// The place state is cleared only when exactly one row is reported deleted;
					// any other count leaves it in place.
					if (cdb.delPlace(Compass.sTLId) == 1)
						{
						Compass.sTLId = (-1);
						Compass.sTLName = null;
						Compass.sTLLat = null;
						Compass.sTLLon = null;
						Compass.sTLAlt = null;
						Compass.sTLAcc = null;
						}
					break;

				case AlertDialog.BUTTON_NEGATIVE:
					break;
				}
			break;
			
		case Compass.DIALOG_DELETE_DATABASE:	/* delete database */
			switch (which)
				{
				case AlertDialog.BUTTON_POSITIVE:
					cdb.dropDb();
					// After the database is dropped, the stored place id no longer refers to
					// anything, so the place state is reset.
					Compass.sTLId = (-1);
					Compass.sTLName = null;
					Compass.sTLLat = null;
					Compass.sTLLon = null;
					Compass.sTLAlt = null;
					Compass.sTLAcc = null;
					break;

				case AlertDialog.BUTTON_NEGATIVE:
					break;
				}
			break;

		case Compass.DIALOG_LOAD_FILE:	/* select file */
			// Only list items arrive here with which zero or more; the cancel button has its own
			// listener and never reaches this branch.
			if (which >= 0)
				{
				if (fileSelectionList[which].equals(PARENT))
					Compass.fileSelectionPath = new File(Compass.fileSelectionPath).getParent();	/* Parent CANNOT be null!!! */
				else
					Compass.fileSelectionPath = new File(Compass.fileSelectionPath, fileSelectionList[which]).getPath();
				// A directory rebuilds the dialog to list its contents, while a file finishes the
				// activity with fileSelectionPath holding its full path. For example, picking
				// "data" under "/sdcard" gives "/sdcard/data".
				if (new File(Compass.fileSelectionPath).isDirectory())
					{
					removeDialog(Compass.dialogId);
					showDialog(Compass.dialogId);
					break;
					}
				finish();
				}
			break;
		
		case Compass.DIALOG_SAVE_FILE:	/* save file */
			if (which >= 0)	/* directory or parent button pushed */
				{
				if (fileSelectionList[which].equals(PARENT))
					Compass.fileSelectionPath = new File(Compass.fileSelectionPath).getParent(); /* Parent CANNOT be null!!! */
				else
					if (new File(Compass.fileSelectionPath, fileSelectionList[which]).isDirectory())
						Compass.fileSelectionPath = new File(Compass.fileSelectionPath, fileSelectionList[which]).getPath();
					else	/* a file was picked, take over its name */
						Compass.fileSelectionName = fileSelectionList[which];
				// Every item pick rebuilds the dialog, so the title and list follow the new path
				// and onPrepareDialog puts any picked file name into the field.
				removeDialog(Compass.dialogId);
				showDialog(Compass.dialogId);
				break;
				}
			// The typed name wins over any name picked earlier from the list.
			if (which == AlertDialog.BUTTON_POSITIVE)
				{
				Compass.fileSelectionName = editFileName.getText().toString();
				// An empty name shows a toast and the dialog again, without finishing.
				if (Compass.fileSelectionName.length() == 0)
					{
					Toast t = Toast.makeText(getApplicationContext(), getString(R.string.msg_select_file), Toast.LENGTH_LONG);
					t.show();
					removeDialog(Compass.dialogId);
					showDialog(Compass.dialogId);
					break;
					}
				File sf = new File(Compass.fileSelectionPath, Compass.fileSelectionName);
				try
					{
					switch (Compass.fileSelectionId)
						{
						// Creating and deleting the file probes whether it can be written; a file
						// that already exists is left as it is. An exception from this goes to the
						// catch below, which keeps the dialog open.
						case Compass.FS_SAVE_PLACES:	/* check the file can be created, then return to caller */
							if (sf.createNewFile())
								sf.delete();
							// On success the path field is replaced by the full file path, which
							// is the result the caller reads.
							Compass.fileSelectionPath = sf.getPath();
							finish();
							break;
							
						default:
							Compass.fileSelectionPath = sf.getPath();
							finish();
							break;
						}
					}
				catch(Exception e)
					{
					// Any failure names the path in a toast and shows the dialog again, so the
					// user can choose another name or directory.
					Toast t = Toast.makeText(getApplicationContext(), getString(R.string.msg_cannot_write_into) + " " + sf.getPath(), Toast.LENGTH_LONG);
					t.show();
					removeDialog(Compass.dialogId);
					showDialog(Compass.dialogId);
					break;
					}
				}
			break;
		}
	}
}
