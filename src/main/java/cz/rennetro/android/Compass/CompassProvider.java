package cz.rennetro.android.Compass;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import cz.rennetro.android.apczlib.str.clearString;

/**
 * This class is the main provider of place database. It handles 
 * all requests to the stored database.
 */
public class CompassProvider extends ContentProvider {
	/**
	 * CONTENT_URI and the URI matcher are built from this value once, when the class initialises,
	 * so reassigning it later does not change them.
	 */
	public static String AUTHORITY = "cz.rennetro.android.compass.CompassProvider";
	/**
	 * The content:// style URL for place searches
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/SearchPlace");
	/**
	 * The MIME type for content URIs
	 */
	public static final String PLACES_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.rennetro.android.compass";
	
	private static final int SEARCH_PLACES = 0;
	private static final int GET_PLACE = 1;
	private static final int SEARCH_SUGGEST = 2;
	private static final int REFRESH_SHORTCUT = 3;
	/**
	 * Must stay below AUTHORITY because static fields initialise in textual order and
	 * buildUriMatcher reads AUTHORITY.
	 */
	private static final UriMatcher sURIMatcher = buildUriMatcher();

	/* The CompassDatabase provides the queries on the places table. */ 
	private CompassDatabase mCompassDB;

	/**
	 * Builds up a UriMatcher for search suggestion and shortcut refresh queries.
	 */
	private static UriMatcher buildUriMatcher() {
		UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
		// to handle content/SearchPlace dirs
		matcher.addURI(AUTHORITY, "SearchPlace", SEARCH_PLACES);
		// '#' matches only a numeric segment, so a non-numeric place id gets NO_MATCH and query
		// throws.
		matcher.addURI(AUTHORITY, "SearchPlace/#", GET_PLACE);

		// to get suggestions...
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
		matcher.addURI(AUTHORITY,SearchManager.SUGGEST_URI_PATH_QUERY+"/*", SEARCH_SUGGEST);

		// to get shortcuts
		matcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_SHORTCUT, REFRESH_SHORTCUT);
		matcher.addURI(AUTHORITY,SearchManager.SUGGEST_URI_PATH_SHORTCUT+"/*", REFRESH_SHORTCUT);

		return matcher;
	}

	@Override
	public boolean onCreate() {
		mCompassDB = new CompassDatabase(getContext());
		return true;
	}

	/**
	 * Handles all the compass place search and suggestion queries.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Use the UriMatcher to see what kind of query we have 
		// and format the db query accordingly
		Cursor cursor;
		switch (sURIMatcher.match(uri)) {
		case SEARCH_SUGGEST:
			if (selectionArgs == null) {
				throw new IllegalArgumentException(
						"selectionArgs must be provided for the Uri: "+uri);
			}
			// Only element 0 is read, so an empty array fails here despite the null check.
			cursor = getSuggestions(selectionArgs[0]);
			break;
		case SEARCH_PLACES:
			if (selectionArgs == null) {
				throw new IllegalArgumentException(
						"selectionArgs must be provided for the Uri: "+uri);
			}
			cursor = search(selectionArgs[0]);
			break;
		case GET_PLACE:
			cursor = getPlace(uri);
			break;
		case REFRESH_SHORTCUT:
			cursor = refreshShortcut(uri);
			break;
		default:
			throw new IllegalArgumentException("Unknown Uri: "+uri);
		}

		return cursor;
	}

	private Cursor getSuggestions(String query) {
		String[] projection;
		query = clearString.clear(query);
		// suggest_intent_data_id lets the search framework append the place id to the chosen
		// suggestion's intent data.
		projection = new String[] {
				"_id",
				"NAME AS "+
				SearchManager.SUGGEST_COLUMN_TEXT_1,
		"suggest_intent_data_id"};

		return mCompassDB.getPlaceMatches(query, projection);
	}

	private Cursor search(String query) {
		String[] prj;
		query = clearString.clear(query);
		// PlacesList needs "_id" for its cursor adapter and shows the SUGGEST_COLUMN_TEXT_1 alias.
		prj = new String[] {
				"_id",
				"NAME AS "+
				SearchManager.SUGGEST_COLUMN_TEXT_1
		};

		return mCompassDB.getPlaceMatches(query, prj);
	}

	private Cursor getPlace(Uri uri) {
		String rowId = uri.getLastPathSegment();
		// These are the same column aliases that PlacesList.acceptPlace matches by name: row,
		// NAME, LATITUDE, LONGITUDE, ALTITUDE and ACCURACY.
		String[] projection = new String[] {
				"rowid AS row",
				"NAME AS NAME",
				"LATITUDE AS LATITUDE",
				"LONGITUDE AS LONGITUDE",
				"ALTITUDE AS ALTITUDE",
				"ACCURACY AS ACCURACY"
		};
		return mCompassDB.getPlace(rowId, projection);
	}

	/**
	 * Returns a single place for refreshing a shortcut
	 * @param uri The URI, using the last segment as the place ID.
	 * @return Cursor containing a single shortcut
	 */
	private Cursor refreshShortcut(Uri uri) {
		// For the bare shortcut URI with no id segment, the last segment is the shortcut path
		// itself rather than an id.
		String rowId = uri.getLastPathSegment();
		String[] projection = new String[] {
				"_id",
				"NAME AS "+
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				"suggest_shortcut_id",
		"suggest_intent_data_id"};
		return mCompassDB.getPlace(rowId, projection);
	}

	@Override
	public String getType(Uri uri) {
		// Use the Uri Matcher to determine what kind of URI this is.
		switch (sURIMatcher.match(uri)) {
		case SEARCH_PLACES:
			return PLACES_MIME_TYPE;
		case GET_PLACE:
			return ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.rennetro.android.compass";
		case SEARCH_SUGGEST:
			return SearchManager.SUGGEST_MIME_TYPE;
		case REFRESH_SHORTCUT:
			return SearchManager.SHORTCUT_MIME_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	/**
	 * Insert, update and delete are not supported.
	 */

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{throw new UnsupportedOperationException();}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{throw new UnsupportedOperationException();}

	@Override
	public int update(Uri uri, ContentValues values,
			String selection, String[] selectionArgs)
			{throw new UnsupportedOperationException();}
}
