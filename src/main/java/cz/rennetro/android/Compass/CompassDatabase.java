/*
 * Stores named places with coordinates in an SQLite FTS3 table and serves them to search, import,
 * export and location recording. Reads go through the private query method, which applies the
 * search-suggestion column map, sorts by NKEY and returns a cursor already on its first row or
 * null. Writes go through static methods that share the one static helper and its cached writable
 * database, so a CompassDatabase must be constructed before any of them is called. loadPlaces and
 * savePlaces exchange a semicolon-separated text format and leave a summary in Compass.alertText,
 * while recDevLoc reuses or adds a place and publishes it in Compass's sTL fields.
 */
package cz.rennetro.android.Compass;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.Formatter;
import java.util.HashMap;

public class CompassDatabase {
	
	/**
	 * All place data lives in this one FTS3 virtual table; the PLACE_DEF_ strings are the declared
	 * column types, so coordinates, altitude and accuracy are kept as text, not numbers.
	 */
	private static final String TABLE_PLACES_NAME = "PLACES";
	private static final String PLACE_DEF_ID2 = "VARCHAR(32)";
	private static final String PLACE_DEF_NAME = "VARCHAR(255)";
	private static final String PLACE_DEF_NKEY = "VARCHAR(255)";
	private static final String PLACE_DEF_LON = "VARCHAR(32)";
	private static final String PLACE_DEF_LAT = "VARCHAR(32)";
	private static final String PLACE_DEF_ALT = "VARCHAR(32)";
	private static final String PLACE_DEF_ACC = "VARCHAR(32)";

	/**
	 * rowid is the table's implicit row id, not a declared column; it is the id that getPlace,
	 * updPlace and delPlace take and that addPlace returns.
	 */
	public static final String PLACE_FLD_ID = "rowid";
	public static final String PLACE_FLD_ID2 = "XID";
	public static final String PLACE_FLD_NAME = "NAME";
	public static final String PLACE_FLD_NKEY = "NKEY";
	public static final String PLACE_FLD_LON = "LONGITUDE";
	public static final String PLACE_FLD_LAT = "LATITUDE";
	public static final String PLACE_FLD_ALT = "ALTITUDE";
	public static final String PLACE_FLD_ACC = "ACCURACY";
	
	/**
	 * Aliases for AS clauses; all but the id equal their field names, so readers such as recDevLoc
	 * and the savePlaces header can use the field names as column names.
	 */
	public static final String PLACE_ALI_ID = "row";
	public static final String PLACE_ALI_ID2 = "XID";
	public static final String PLACE_ALI_NAME = "NAME";
	public static final String PLACE_ALI_NKEY = "NKEY";
	public static final String PLACE_ALI_LON = "LONGITUDE";
	public static final String PLACE_ALI_LAT = "LATITUDE";
	public static final String PLACE_ALI_ALT = "ALTITUDE";
	public static final String PLACE_ALI_ACC = "ACCURACY";

	private static final String DATABASE_NAME = "COMPASS";
    private static final int DATABASE_VERSION = 2;
    private final Context mContext;
    /**
     * Static and replaced by each constructor call, so every static method works on the helper of
     * the most recently built instance.
     */
    private static CompassOpenHelper mCompassOpenHelper;
    
    private static final String ftsTABLE = "VIRTUAL TABLE";
    private static final String ftsUSING = " USING FTS3";
	private static final String ftsPREFIX = "";
	/**
	 * With MATCH, the trailing asterisk added in getPlaceMatches makes FTS3 match any NKEY token
	 * that starts with the search term.
	 */
	private static final String ftsMATCH = "MATCH";
	private static final String ftsSUFFIX = "*";


	/**
	 * Built once per class load; query installs it as the projection map, renaming table fields to
	 * the SearchManager suggestion columns: NKEY as the query text, NAME as text 1, and rowid as
	 * _id, intent data id and shortcut id.
	 */
	private static final HashMap<String, String> mColumnMap = buildColumnMap();
	
	public CompassDatabase(Context context) {
	    this.mContext = context;
        mCompassOpenHelper = new CompassOpenHelper(context);
	}
	
	private class CompassOpenHelper extends SQLiteOpenHelper {
		/**
		 * Cached writable database shared by the static write methods; it is set in onCreate or on
		 * the first write and stays null if opening fails, so the next write tries again.
		 */
		private SQLiteDatabase mDatabase;
		
		private static final String fts_TABLE_CREATE =
	               "CREATE " + ftsTABLE + " " + TABLE_PLACES_NAME + ftsUSING + "("
	               + PLACE_FLD_ID2 + " " + PLACE_DEF_ID2 + ","
	               + PLACE_FLD_NAME + " " + PLACE_DEF_NAME + ","
	               + PLACE_FLD_NKEY + " " + PLACE_DEF_NKEY + ","
	               + PLACE_FLD_LAT + " " + PLACE_DEF_LAT + ","
	               + PLACE_FLD_LON + " " + PLACE_DEF_LON + ","
	               + PLACE_FLD_ALT + " " + PLACE_DEF_ALT + ","
	               + PLACE_FLD_ACC + " " + PLACE_DEF_ACC + ");";

		CompassOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			}

		@Override
		public void onCreate(SQLiteDatabase db) {
			mDatabase = db;
			mDatabase.execSQL(fts_TABLE_CREATE);
			}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table before recreating it, so every stored place is
			// lost on upgrade.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACES_NAME);
			onCreate(db);
		}
	};
	
	private static HashMap<String, String> buildColumnMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(SearchManager.SUGGEST_COLUMN_QUERY, PLACE_FLD_NKEY + " AS " +
				SearchManager.SUGGEST_COLUMN_QUERY);
		map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, PLACE_FLD_NAME + " AS " +
				SearchManager.SUGGEST_COLUMN_TEXT_1);
		map.put("_id", PLACE_FLD_ID + " AS _id");
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, PLACE_FLD_ID + " AS " +
				SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, PLACE_FLD_ID + " AS " +
				SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
	return map;
	};
	
	/**
	 * Passes a raw selection through to query; a null selection returns all places, which
	 * savePlaces relies on.
	 */
	public Cursor doSelect(String selection, String[] selectionArgs, String[] columns) {
		return query(selection, selectionArgs, columns);
	}
	
	public Cursor getPlace(String rowId, String[] columns) {
		String selection = PLACE_FLD_ID + " = ?";
		String[] selectionArgs = new String[] {rowId};

		return query(selection, selectionArgs, columns);
	}

	public Cursor getPlaceMatches(String query, String[] columns) {
		// Searches the normalised NKEY column, not NAME, so the term is compared with names as
		// clearString.clear produced them on insert.
		String selection = PLACE_FLD_NKEY + " " + ftsMATCH + " ?";
		String[] selectionArgs = new String[] {ftsPREFIX + query + ftsSUFFIX};

		return query(selection, selectionArgs, columns);
	}

	/**
	 * Every read uses the readable database from the helper, not the cached writable one, and
	 * orders rows by NKEY.
	 */
	private Cursor query(String selection, String[] selectionArgs, String[] columns) {
		Cursor cursor = null;
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE_PLACES_NAME);
		builder.setProjectionMap(mColumnMap);
		try {
			cursor = builder.query(mCompassOpenHelper.getReadableDatabase(),
					columns, selection, selectionArgs, null, null, PLACE_FLD_NKEY);
			// Callers never get an empty cursor: null stands for no rows, a null result or an
			// SQLiteException, and a returned cursor is already on its first row, so getLong(0)
			// can be read without moving it.
			if (cursor == null) {
				return null;
				} else if (!cursor.moveToFirst()) {
					cursor.close();
					return null;
				}
			} catch (SQLiteException e) {
				cursor = null;
			}
			return cursor;
		}
		
	/**
	 * Finds the rowid of the row holding the given XID, or -1 if there is none; if several rows
	 * share the XID, the first in NKEY order wins.
	 */
	private long getIdById2(String Id2) {
		long getId;
		String selection = PLACE_FLD_ID2 + " = ?";
		String[] selectionArgs = new String[] {Id2};
		String[] columns = new String[] {PLACE_FLD_ID + " AS " + PLACE_ALI_ID};
		Cursor cur = query(selection, selectionArgs, columns);
		if (cur == null) {
			getId = -1;
			} else {
			getId = cur.getLong(0);
			cur.close();
		}
		return getId;
	}
	
	public long addPlace(String Name, String Lat, String Lon, String Alt, String Acc) {
		long retVal;
		
		// The insert is found again by its XID, a text form of the current millisecond, because
		// insPlace reports only success and not the new rowid.
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		String ids = ts.toString();
		if(insPlace(Name, Lat, Lon, Alt, Acc, ids)) {
			retVal = getIdById2(ids);
		} else retVal = -1;
		
		return retVal;
	}

	public static boolean insPlace(String Name, String Lat, String Lon, String Alt, String Acc, String Id2) {
		boolean retVal = false;

		// Opens the writable database lazily; the same open-or-null pattern is repeated in every
		// static write method, and each of them returns its failure value when the database cannot
		// be opened.
		if(mCompassOpenHelper.mDatabase == null) {
			try {
				mCompassOpenHelper.mDatabase = mCompassOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				mCompassOpenHelper.mDatabase = null;
			}
		}
		if(mCompassOpenHelper.mDatabase!=null) {
			ContentValues initialValues = new ContentValues();

			initialValues.put(PLACE_FLD_ID2, Id2);
			initialValues.put(PLACE_FLD_NAME, Name);
			// NKEY is derived from Name on every insert and update, so it always follows the
			// current name and is the column searched and sorted on.
			initialValues.put(PLACE_FLD_NKEY, cz.rennetro.android.apczlib.str.clearString.clear(Name));
			initialValues.put(PLACE_FLD_LAT, Lat);
			initialValues.put(PLACE_FLD_LON, Lon);
			initialValues.put(PLACE_FLD_ALT, Alt);
			initialValues.put(PLACE_FLD_ACC, Acc);
			
			// insert returns the new row id, or -1 on error, so any non-negative value counts as
			// success.
			if(mCompassOpenHelper.mDatabase.insert(TABLE_PLACES_NAME, null, initialValues)>=0) {
				retVal = true;
			} else retVal = false;
		}

		return retVal;
	}

	/**
	 * XID is left unchanged; returns the number of rows updated, which is 0 when the database
	 * cannot be opened or no row has that rowid.
	 */
	public static int updPlace(String Name, String Lat, String Lon, String Alt, String Acc, long newId) {
		int retVal = 0;

		if(mCompassOpenHelper.mDatabase == null) {
			try {
				mCompassOpenHelper.mDatabase = mCompassOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				mCompassOpenHelper.mDatabase = null;
			}
		}
		if(mCompassOpenHelper.mDatabase!=null) {
			ContentValues initialValues = new ContentValues();

			initialValues.put(PLACE_FLD_NAME, Name);
			initialValues.put(PLACE_FLD_NKEY, cz.rennetro.android.apczlib.str.clearString.clear(Name));
			initialValues.put(PLACE_FLD_LAT, Lat);
			initialValues.put(PLACE_FLD_LON, Lon);
			initialValues.put(PLACE_FLD_ALT, Alt);
			initialValues.put(PLACE_FLD_ACC, Acc);
			
			String selection = PLACE_FLD_ID + " = ?";
			String[] selectionArgs = new String[] {Long.toString(newId)};
			
			retVal = mCompassOpenHelper.mDatabase.update(TABLE_PLACES_NAME, initialValues, selection, selectionArgs);
		}

		return retVal;
	}

	/**
	 * A null selection deletes every row; loadPlaces uses a NAME selection here to replace places
	 * that have the same name.
	 */
	public static int delPlace(String selection, String[] selectionArgs) {
		int retVal = 0;

		if(mCompassOpenHelper.mDatabase == null) {
			try {
				mCompassOpenHelper.mDatabase = mCompassOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				mCompassOpenHelper.mDatabase = null;
			}
		}
		if(mCompassOpenHelper.mDatabase!=null) {
			retVal = mCompassOpenHelper.mDatabase.delete(TABLE_PLACES_NAME, selection, selectionArgs);
		}
		return retVal;
	}
	
	public static int delPlace(long rowid) {
		int retVal = 0;

		if(mCompassOpenHelper.mDatabase == null) {
			try {
				mCompassOpenHelper.mDatabase = mCompassOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				mCompassOpenHelper.mDatabase = null;
			}
		}
		if(mCompassOpenHelper.mDatabase!=null) {
			String selection = PLACE_FLD_ID + " = ?";
			String[] selectionArgs = new String[] {Long.toString(rowid)};

			retVal = mCompassOpenHelper.mDatabase.delete(TABLE_PLACES_NAME, selection, selectionArgs);
		}
		return retVal;
	}

	public void loadPlaces(InputStream inputStream) throws IOException {
		int rOK = 0;
		int rBad = 0;
		int rFail = 0;
		int rSkip = 0;
		int rTotal = 0;
		// fp marks the first non-blank line as the header candidate; nh ends true only if that
		// line is a usable header, and then selects indexed rather than fixed-position columns.
		boolean fp = true;
		boolean nh = true;		
		int i, idxN, idxLat, idxLon, idxAlt, idxAcc;

		idxN = -1;
		idxLat = -1;
		idxLon = -1;
		idxAlt = -1;
		idxAcc = -1;
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		
		try {
			while(true) {
				String line = in.readLine();
				if(line==null) {
					break;
				}
				
				// Blank lines are neither counted nor used as the header, so a file may start with
				// empty lines.
				if (line.trim().length()==0) {
					continue;
				}
				String[] strings = TextUtils.split(line, ";");
				if(fp) {
					fp = false;
					// A header needs at least three fields, each a field name in any case (name,
					// latitude, longitude, altitude, accuracy); one unknown field makes the line
					// an ordinary data row.
					if(strings.length>=3 ) {
						for(int ii=0; ii<strings.length; ++ii) {
							String sn = strings[ii].toLowerCase().trim();
							if(!sn.matches("^("+PLACE_FLD_NAME.toLowerCase() + "|" +
									PLACE_FLD_LAT.toLowerCase() + "|" +
									PLACE_FLD_LON.toLowerCase() + "|" +
									PLACE_FLD_ALT.toLowerCase() + "|" +
									PLACE_FLD_ACC.toLowerCase()+")$")) {
								nh = false;
							}
						}
					} else {
						nh = false;
					}					
					if(nh) {
						//Vyhledej sloupce
						for(i=0; i<strings.length; ++i) {
							if(strings[i].trim().toLowerCase().equals(PLACE_FLD_NAME.toLowerCase())) {
								idxN = i;
							}
							if(strings[i].trim().toLowerCase().equals(PLACE_FLD_LAT.toLowerCase())) {
								idxLat = i;
							}
							if(strings[i].trim().toLowerCase().equals(PLACE_FLD_LON.toLowerCase())) {
								idxLon = i;
							}
							if(strings[i].trim().toLowerCase().equals(PLACE_FLD_ALT.toLowerCase())) {
								idxAlt = i;
							}
							if(strings[i].trim().toLowerCase().equals(PLACE_FLD_ACC.toLowerCase())) {
								idxAcc = i;
							}
						}
						// A header lacking name, latitude or longitude is dropped and the line
						// falls through to be checked as a data row; a complete header is consumed
						// and not counted in rTotal.
						if(idxN <0 || idxLat<0 || idxLon<0) nh = false;
						else continue;
					}
				}
				
				//Načti vzorek
				rTotal+=1;
				String Name;
				String Lat;
				String Lon;
				String Alt = "";
				String Acc = "";
			
				// Rows with fewer than three fields, or ending before a named name or coordinate,
				// are counted as skipped, not bad.
				if(strings.length < 3 || (nh && Math.max(idxN, Math.max(idxLat, idxLon)) >= strings.length)) {
					rSkip+=1;
					continue;
				}
				if(nh) {
					Name = strings[idxN].trim();
					// Decimal commas become points, so "50,08" is stored as "50.08" before the
					// format checks.
					Lat = strings[idxLat].trim().replace(',','.');
					Lon = strings[idxLon].trim().replace(',','.');
					if(idxAlt>=0 && idxAlt<strings.length) {
						Alt = strings[idxAlt].trim().replace(',','.');
					}
					if(idxAcc>=0 && idxAcc<strings.length) {
						Acc = strings[idxAcc].trim().replace(',','.');
					}
				} else {
					Name = strings[0].trim();
					Lat = strings[1].trim().replace(',','.');
					Lon = strings[2].trim().replace(',','.');
					if(strings.length > 3) {
						Alt = strings[3].trim().replace(',','.');
					}
					if(strings.length > 4) {
						Acc = strings[4].trim().replace(',','.');
					}
				}
				// Empty coordinates are allowed; otherwise degrees, minutes or seconds notation is
				// tried in turn, and a value matching none of them marks the row bad.
				if(Lat.length()>0 && !Lat.matches(Compass.matchLocDeg) ) {
					if(!Lat.matches(Compass.matchLocMin) ) {
						if(!Lat.matches(Compass.matchLocSec) ) {
							rBad+=1;
							continue;
						}
					}
				}
				if(Lon.length()>0 && !Lon.matches(Compass.matchLocDeg) ) {
					if(!Lon.matches(Compass.matchLocMin) ) {
						if(!Lon.matches(Compass.matchLocSec) ) {
							rBad+=1;
							continue;
						}
					}
				}
				// Altitude and accuracy may be empty, otherwise they must match
				// Compass.matchLocNum.
				if(Alt.length()>0 && !Alt.matches(Compass.matchLocNum) ) {
					rBad+=1;
					continue;
				}
				if(Acc.length()>0 && !Acc.matches(Compass.matchLocNum) ) {
					rBad+=1;
					continue;
				}
				
				// Deleting by name first makes a reload replace rather than duplicate places;
				// every row of that name is removed, and the new row gets a fresh XID and rowid.
				String selection = CompassDatabase.PLACE_FLD_NAME + " = ?";
				String[] selectionArgs = new String[] {Name};
				delPlace(selection, selectionArgs);
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				String ids = ts.toString();
				if(insPlace(Name, Lat, Lon, Alt, Acc, ids)) {
					rOK += 1;
				} else {
					rFail += 1;
				}
			}
		} catch (IOException e) {
			in.close();
			throw e;
		} finally {
			in.close();
		}
		Resources res = mContext.getResources();
		
		// Each counted row ends in exactly one of skipped, bad, failed or OK, so those counts add
		// up to rTotal; the width is the digit count of rTotal, so for rTotal 125 the format is
		// "%3d" and all counts right-align.
		int ilen = Integer.toString(rTotal).length();
		String ifmt = "%" + ilen + "d";
		Formatter fmt = new Formatter();
		fmt.format("\n" + ifmt + " " + res.getString(R.string.msg_rows_total), rTotal);
		if(rSkip>0) fmt.format("\n" + ifmt + " " + res.getString(R.string.msg_rows_skipped), rSkip);
		if(rFail>0) fmt.format("\n" + ifmt + " " + res.getString(R.string.msg_rows_failed), rFail);
		if(rBad>0)	fmt.format("\n" + ifmt + " " + res.getString(R.string.msg_rows_bad), rBad);
		fmt.format("\n" + ifmt + " " + res.getString(R.string.msg_rows_ok), rOK);

		Compass.alertText = res.getString(R.string.msg_places_loading_finished) + fmt.toString();

	}

	/**
	 * The header uses the aliases, which equal the field names, so the file loads back through
	 * loadPlaces with its header. With no rows, doSelect returns null, nothing is written and
	 * alertText is left unchanged. A write error is passed on, with alertText unchanged too.
	 */
	public void savePlaces(OutputStream outputStream) throws IOException {
		String[] selCol = new String[] {
				PLACE_FLD_NAME + " AS " + PLACE_ALI_NAME,
				PLACE_FLD_LAT + " AS " + PLACE_ALI_LAT,
				PLACE_FLD_LON + " AS " + PLACE_ALI_LON,
				PLACE_FLD_ALT + " AS " + PLACE_ALI_ALT,
				PLACE_FLD_ACC + " AS " + PLACE_ALI_ACC
				};
		// Rows come out in NKEY order, and because query returns a cursor already on its first
		// row, moveToFirst below succeeds whenever the cursor is not null.
		final Cursor cursor = doSelect(null, null, selCol);
		if(cursor!=null) {
			int i;
			int rTotal = 0;
			try {
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));
				String[] names = cursor.getColumnNames();
				if(cursor.moveToFirst()) {
					// Write header
					String line = "";
					for(String s : names) {
						if(line.length()>0) line += ";";
						line += s;
					}
					bw.write(line+"\n");
					// Stepping with isLast and moveToNext writes each row once and stops after the
					// last without running off the cursor.
					do {
						// Write values
						line = "";
						for(i=0; i<cursor.getColumnCount(); ++i) {
							if(i>0) line += ";";
							line += cursor.getString(i);
						}
						bw.write(line+"\n");
						rTotal+=1;
						if(cursor.isLast()) {
							break;
						}
						cursor.moveToNext();
					} while (true);
				} else {
					cursor.close();
				}
				bw.close();
			} catch (IOException e) {
				cursor.close();
				throw e;
			}
			cursor.close();
			Resources res = mContext.getResources();
			
			int ilen = Integer.toString(rTotal).length();
			String ifmt = "%" + ilen + "d";
			Formatter fmt = new Formatter();
			fmt.format("\n" + ifmt + " " + res.getString(R.string.msg_rows_total), rTotal);
			// Every written row is reported as OK, so the total and OK lines show the same count.
			fmt.format("\n" + ifmt + " " + res.getString(R.string.msg_rows_ok), rTotal);

			Compass.alertText = res.getString(R.string.msg_places_saving_finished) + fmt.toString();
		}
	}

	/**
	 * Drops and recreates the table with the same schema as onCreate, deleting all places without
	 * touching the database version.
	 */
	public static void dropDb() {
		if(mCompassOpenHelper.mDatabase == null) {
			try {
				mCompassOpenHelper.mDatabase = mCompassOpenHelper.getWritableDatabase();
			} catch (SQLiteException e) {
				mCompassOpenHelper.mDatabase = null;
			}
		}
		if(mCompassOpenHelper.mDatabase!=null) {
			mCompassOpenHelper.mDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACES_NAME);
			mCompassOpenHelper.mDatabase.execSQL("CREATE " + ftsTABLE + " " + TABLE_PLACES_NAME + ftsUSING + "("
		               + PLACE_FLD_ID2 + " " + PLACE_DEF_ID2 + ","
		               + PLACE_FLD_NAME + " " + PLACE_DEF_NAME + ","
		               + PLACE_FLD_NKEY + " " + PLACE_DEF_NKEY + ","
		               + PLACE_FLD_LAT + " " + PLACE_DEF_LAT + ","
		               + PLACE_FLD_LON + " " + PLACE_DEF_LON + ","
		               + PLACE_FLD_ALT + " " + PLACE_DEF_ALT + ","
		               + PLACE_FLD_ACC + " " + PLACE_DEF_ACC + ");");
		}
	}
	
	/**
	 * Records a device position: an existing place with exactly the same four strings is reused,
	 * otherwise a new place named after the current local time is added.
	 */
	protected void recDevLoc(String Lat, String Lon, String Alt, String Acc) {
		String nam = "";
		// Values are compared as text, so "50.1" and "50.10" count as different places, and empty
		// altitude or accuracy must match empty stored values.
		String selStr = PLACE_FLD_LAT + " = ? and " + PLACE_FLD_LON + " = ? and " +
							PLACE_FLD_ALT + " = ? and " + PLACE_FLD_ACC + " = ?";
		String[] selArg = new String[] {Lat, Lon, Alt, Acc};
		String[] selCol = new String[] {PLACE_FLD_ID + " AS _id",
										PLACE_FLD_NAME + " AS " + PLACE_ALI_NAME};
		Long id = -1L;
		Cursor cursor = doSelect(selStr, selArg, selCol);

		if(cursor!=null) {
			String[] cNames = cursor.getColumnNames();

			for(int i=0; i<cNames.length; ++i) {
				String name = cNames[i];
				if(name.equals("_id")) {
					id = cursor.getLong(i);
				}
				if(name.equals(PLACE_FLD_NAME)) {
					nam = cursor.getString(i);
				}
			}
			cursor.close();
			Toast t = Toast.makeText(mContext, mContext.getResources().getString(R.string.msg_same_place_found) + " '" + nam + "'.", Toast.LENGTH_LONG);
			t.show();
		}
		// No match leaves id at -1, so a place is added and named with the local time as
		// year-month-day hours:minutes:seconds.
		if(id<0) {
			Time t = new Time();
			t.setToNow();
			nam = t.format("%Y-%m-%d %H:%M:%S");
			id = addPlace(nam, Lat, Lon, Alt, Acc);
		}
		// The sTL fields in Compass change only when a place was found or added; if addPlace
		// returns -1 they keep their previous values.
		if(id>=0) {
			Compass.sTLId = id;
			Compass.sTLName = nam;
			Compass.sTLLat = Lat;
			Compass.sTLLon = Lon;
			Compass.sTLAlt = Alt;
			Compass.sTLAcc = Acc;
		}
	}
}
