/*
 * Serves the app's SQLite database through a content provider whose URI path picks the table:
 * "save" maps to the save table, and "store/<country>" maps to one store_<country> table for each
 * entry of COUNTRIES. Each of query, insert, update and delete resolves its table through
 * getTable, which throws IllegalArgumentException for any other URI, and then hands projection,
 * selection and arguments to SQLiteDatabase unchanged. Writes that change rows notify observers of
 * the request URI, and query registers that same URI on its cursor, so cursors and
 * ContentObservers on a store URI hear about later writes to it.
 */
package chiu.hyatt.diningofferstw.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.Key;

/**
 * The app's own data: the stores of the coupon list (one table per country: their hit counts,
 * update dates, "new" marks and the ad stores) and the saved coupons.
 * Selections and their arguments go to SQLite as the callers give them.
 */
public class HProvider extends ContentProvider {

    /**
     * Every URI here is built from this authority, so it has to match the provider's declaration
     * in the manifest.
     */
    public static final String AUTHORITY = "chiu.hyatt.diningofferstw.data.HProvider";
    public static final Uri CONTENT_SAVE_URI = Uri.parse("content://" + AUTHORITY + "/save");

    private static final String DATABASE_NAME = "diningoffers.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_SAVE = "save";
    private static final String TABLE_STORE = "store_";
    /**
     * DatabaseHelper.onCreate creates one table for each entry here, and getContentStoreUri
     * accepts only these values. A new country also needs a match code, an addURI line and a
     * getTable case.
     */
    private static final String[] COUNTRIES = {Key.COUNTRY_TW, Key.COUNTRY_JP, Key.COUNTRY_US};

    /**
     * These are the codes uriMatcher returns. NO_MATCH (-1) falls through to getTable's default
     * branch and throws.
     */
    private static final int SAVE = 1;
    private static final int STORE_TW = 2;
    private static final int STORE_JP = 3;
    private static final int STORE_US = 4;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only these four exact paths match. An id-suffixed URI, such as the one insert returns,
        // matches none of them, so getTable rejects it.
        uriMatcher.addURI(AUTHORITY, TABLE_SAVE, SAVE);
        uriMatcher.addURI(AUTHORITY, "store/" + Key.COUNTRY_TW, STORE_TW);
        uriMatcher.addURI(AUTHORITY, "store/" + Key.COUNTRY_JP, STORE_JP);
        uriMatcher.addURI(AUTHORITY, "store/" + Key.COUNTRY_US, STORE_US);
    }

    private DatabaseHelper dbHelper;

    /**
     * The store table of the country chosen in the settings.
     */
    public static Uri getContentStoreUri(Context context) {
        // An unset preference gives COUNTRY_TW. A stored value outside COUNTRIES also falls
        // through to the TW URI after the loop, so callers always get a URI that getTable accepts.
        String country = C.SP(context).getString(Key.COUNTRY, Key.COUNTRY_TW);
        for (String s : COUNTRIES) {
            if (s.equals(country)) {
                return Uri.parse("content://" + AUTHORITY + "/store/" + s);
            }
        }
        return Uri.parse("content://" + AUTHORITY + "/store/" + Key.COUNTRY_TW);
    }

    @Override
    public boolean onCreate() {
        // Building the helper does not open the file; the database and its tables are created on
        // the first getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // There is no grouping or having clause, and a null projection returns every column.
        Cursor cursor = dbHelper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Tying the cursor to the request URI lets notifyChange on that URI reach whoever observes
        // this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert reports failure as -1 rather than throwing, and the check below
        // turns that into a null result.
        long id = dbHelper.getWritableDatabase().insert(getTable(uri), null, values);
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        // For example, row id 7 inserted through .../store/<country> comes back as
        // .../store/<country>/7.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        // Observers are woken only when rows actually changed, so a write that matches nothing
        // does not start CouponFragment's debounced refresh.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = dbHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // For example, the save URI gives vnd.android.cursor.dir/vnd.<AUTHORITY>.save. An unknown
        // URI throws here as it does for queries.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + getTable(uri);
    }

    private void notifyChange(Uri uri) {
        // With a null observer argument, every observer registered on the URI is told, including
        // one belonging to the caller that made the change.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private static String getTable(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case SAVE:
                return TABLE_SAVE;
            case STORE_TW:
                return TABLE_STORE + Key.COUNTRY_TW;
            case STORE_JP:
                return TABLE_STORE + Key.COUNTRY_JP;
            case STORE_US:
                return TABLE_STORE + Key.COUNTRY_US;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /**
     * The schema is built only when the database file is first created, and onUpgrade is empty. A
     * schema change therefore needs DATABASE_VERSION raised together with code in onUpgrade.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every country gets the same columns. Nothing marks sid as unique, so uniqueness of
            // sid rows depends on callers checking before they insert.
            for (String country : COUNTRIES) {
                db.execSQL("CREATE TABLE " + TABLE_STORE + country + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "sid TEXT DEFAULT '', "
                        + "title TEXT DEFAULT '', "
                        + "hit INTEGER DEFAULT 0, "
                        + "uDate TEXT DEFAULT '', "
                        + "eDate TEXT DEFAULT '', "
                        + "seen INTEGER DEFAULT 0, "
                        + "save INTEGER DEFAULT 0, "
                        + "news INTEGER DEFAULT 0, "
                        + "isAds INTEGER DEFAULT 0, "
                        + "adsUrl TEXT DEFAULT '', "
                        + "adsType TEXT DEFAULT '', "
                        + "adsVersion INTEGER DEFAULT 0)");
            }
            // The saved coupons table is shared by all countries, unlike the store tables.
            db.execSQL("CREATE TABLE " + TABLE_SAVE + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "sid TEXT DEFAULT '', "
                    + "storeTitle TEXT DEFAULT '', "
                    + "storeUrl TEXT DEFAULT '', "
                    + "sDate TEXT DEFAULT '', "
                    + "eDate TEXT DEFAULT '', "
                    + "content TEXT DEFAULT '', "
                    + "fileName TEXT DEFAULT '', "
                    + "activityUrl TEXT DEFAULT '')");
        }

        /**
         * Nothing runs on a version change while DATABASE_VERSION stays 1.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
