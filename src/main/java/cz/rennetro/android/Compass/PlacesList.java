package cz.rennetro.android.Compass;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * This activity is used from Compass to allow multiple search results list and choice
 */

public class PlacesList extends Activity {
	private TextView mTextView;
	private ListView mListView;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The search text comes from the static Compass.smQuery, not from this activity's intent.
		showResults(Compass.smQuery);
	}

	private void showResults(String query) {
	    String[] columns = null;
	    String selection = null;
	    // CompassProvider rejects a null selectionArgs for this URI and reads only element 0.
	    String[] arguments = { query };
	    String sortOrder = null;

	    // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
	    Cursor cursor = managedQuery(CompassProvider.CONTENT_URI, columns, selection, arguments, sortOrder);

	    // A null cursor shows the dialog, while an empty one falls through to the list branch with
	    // a count of 0.
	    if (cursor == null) {
	    	// No data to show, go to the dialog
	    	Compass.dialogId = Compass.DIALOG_INFO_ALERT;
	    	Compass.alertText = getString(R.string.search_null, query);
		    Compass.alertGravity = Gravity.CENTER_HORIZONTAL;
		    Intent i = new Intent(getApplicationContext(), CompassDialog.class);
		    startActivity(i);
		    finish();
	    } else {
	        setContentView(R.layout.plist);
	    	
	        mTextView = findViewById(R.id.text);
	        mListView = findViewById(R.id.list);

	        int cnt = cursor.getCount();
	        if (cnt == 1) {
	        	// Single requested place found, return it and finish
	    		String[] cNames = cursor.getColumnNames();
	        	// If no "_id" column is present, acceptPlace is not called and the activity stays
	        	// open.
	        	for (int i=0; i < cNames.length; i++)
	        		if (cNames[i].equals("_id")) {
	        			acceptPlace(cursor.getLong(i));
	        		}
	        } else {
	        	// Make a list of found places to choose from. 
		        String resultsText = getString(R.string.search_results, query, Integer.toString(cnt));
		        mTextView.setText(resultsText);
		        
		        // Specify the columns we want to display in the result
		        String[] from = new String[] { SearchManager.SUGGEST_COLUMN_TEXT_1 };

		        // Specify the corresponding layout elements where we want the columns to go
		        int[] to = new int[] { R.id.rplace };

		        // Create a simple cursor adapter for the places and apply them to the ListView
		        SimpleCursorAdapter places = new SimpleCursorAdapter(this, R.layout.result, cursor, from, to);
		        mListView.setAdapter(places);

		        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// id is the row's "_id" value supplied by the cursor adapter, not the list
						// position.
						acceptPlace(id);
					}
				});
	        }
	    }
	}
	
	private void acceptPlace(long id) {
		// Place selected or found as single, transfer it to main window and finish
		String[] projection = new String[] {
				"rowid AS row",
				"NAME AS NAME",
				"LATITUDE AS LATITUDE",
				"LONGITUDE AS LONGITUDE",
				"ALTITUDE AS ALTITUDE",
				"ACCURACY AS ACCURACY"
		};
		CompassDatabase cdb = new CompassDatabase(getBaseContext());
		Cursor tCursor = cdb.getPlace(Long.toString(id), projection);
		if (tCursor != null) {
			String[] cNames = tCursor.getColumnNames();
			for (int i=0; i < cNames.length; i++) {
				String cn = cNames[i];
				// Only "row" occurs in this projection, and the "_id" branch sets the same field.
				if (cn.equals("_id"))        	Compass.sTLId = tCursor.getLong(i);
				if (cn.equals("row"))        	Compass.sTLId = tCursor.getLong(i);
				if (cn.equals("NAME"))        	Compass.sTLName = tCursor.getString(i);
				if (cn.equals("LATITUDE"))  	Compass.sTLLat = tCursor.getString(i);
				if (cn.equals("LONGITUDE")) 	Compass.sTLLon = tCursor.getString(i);
				if (cn.equals("ALTITUDE"))  	{
					Compass.sTLAlt = tCursor.getString(i);
					// Plain numbers such as "-12.5" or "7." are reformatted, while text like ".5"
					// or "1e3" is kept as stored.
					if (Compass.sTLAlt.matches(Compass.matchLocNum))
						Compass.sTLAlt = Compass.altStr(Double.parseDouble(Compass.sTLAlt));
				}
				if (cn.equals("ACCURACY")) 	{
					Compass.sTLAcc = tCursor.getString(i);
					if (Compass.sTLAcc.matches(Compass.matchLocNum))
						Compass.sTLAcc = Compass.accStr(Float.parseFloat(Compass.sTLAcc));
				}
			}
			tCursor.close();
		}
		// This finishes even when no row was read, and the Compass statics then keep their earlier
		// values.
		finish();
	}
}
