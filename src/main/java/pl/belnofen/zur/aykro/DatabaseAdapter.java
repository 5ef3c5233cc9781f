/*
 * Wraps a SQLite database with one table of cells. Each row is keyed by a single number packed
 * from network code, LAC and cell ID, and holds an RNC, a latitude, a longitude and a description.
 * The constructor only prepares the helper, so open() must be called before any insert, delete,
 * query or transaction call, and close() after them, because all of them use the db field. Bulk
 * loads can wrap many insertClf calls in beginTransaction, setTransactionSuccessful and
 * endTransaction.
 */
package pl.belnofen.zur.aykro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseAdapter {
	
	public static final String KEY_MCCMNCLACCID = "mccmnclaccid";
	public static final String KEY_RNC = "rnc";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";
	public static final String KEY_DESC = "desc";
	
	public static final String MCCMNCLACCID_OPTIONS = "INTEGER PRIMARY KEY";
	public static final String RNC_OPTIONS = "INTEGER NOT NULL";
	public static final String LAT_OPTIONS = "REAL NOT NULL";
	public static final String LON_OPTIONS = "REAL NOT NULL";
	public static final String DESC_OPTIONS = "TEXT NOT NULL";
	
	// Nazwa i wersja bazy danych oraz tabela do przechowywania danych lokalizacyjnych.
	private static final String AYKRO_DB_NAME = "aykro.db";
	/**
	 * Changing this value makes the helper run onUpgrade on the next getWritableDatabase call in
	 * open().
	 */
	private static final int DB_VERSION = 5;
	
	private static final String CLF_TABLE = "clf";
	
	private SQLiteDatabase db;
	//Context staje się prywatnym polem, zamiast być przekazywanym do każdej z metod, gdzie jest potrzebny.
	private final Context context;
	private DatabaseHelper myDatabaseHelper;
	
	//Skrypt budujący tabelę.
	
	private static final String CLF_DB_CREATE =
			"create table " + CLF_TABLE + " ("
			+ KEY_MCCMNCLACCID +" "+ MCCMNCLACCID_OPTIONS +", "
			+ KEY_RNC + " " + RNC_OPTIONS + ", "
			+ KEY_LAT + " " + LAT_OPTIONS + ", "
			+ KEY_LON + " " + LON_OPTIONS + ", "
			+ KEY_DESC + " " + DESC_OPTIONS
			+ ");";
	
	//Skrypt usuwający tabelę.
	private static final String CLF_DB_DELETE =
			"DROP TABLE IF EXISTS " + CLF_TABLE;
	
	public DatabaseAdapter(Context _context) {
		this.context = _context;
		myDatabaseHelper = new DatabaseHelper(context, AYKRO_DB_NAME, null, DB_VERSION);
	}
	
	public DatabaseAdapter open() {
		db = myDatabaseHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		db.close();
	}
	
	/**
	 * Wstaw nową komórkę do tabeli.
	 */
	public void insertClf(int mccmnc, int cid, int lac, int rnc, double lat, double lon, String desc) {
		// The key packs three fields by decimal position: for mccmnc 26001, lac 1234 and cid 56789
		// it is 26001*10^12 + 1234*10^6 + 56789 = 26001001234056789. Keys stay distinct only while
		// lac and cid are below 1000000. The L suffixes make the arithmetic long, so the products
		// do not wrap at int range.
		long mccmnclaccid = mccmnc*1000000000000L + lac*1000000L + cid;
		// A duplicate key breaks the primary key constraint, so db.insert returns -1 without
		// throwing and the existing row is kept.
		ContentValues newClfValues = new ContentValues();
		newClfValues.put(KEY_MCCMNCLACCID, mccmnclaccid);
		newClfValues.put(KEY_RNC, rnc);
		newClfValues.put(KEY_LAT, lat);
		newClfValues.put(KEY_LON, lon);
		newClfValues.put(KEY_DESC, desc);
		// wstaw wiersz
		db.insert(CLF_TABLE, null, newClfValues);
	}
	
	public void deleteAll() {
	    // The where clause "1" is true for every row, so every row is deleted while the table
	    // itself remains.
	    db.delete(CLF_TABLE, "1", null);
	}
	
	/**
	 * Changes made after beginTransaction are committed by endTransaction only if
	 * setTransactionSuccessful was called in between; otherwise they are rolled back.
	 */
	public void beginTransaction() {
		db.beginTransaction();
	}
	
	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}
	
	public void endTransaction() {
		db.endTransaction();
	}
	
	/**
	 * Zwraca opis komórki o podanych mccmnc, cid i lac albo "Unknown",
	 * jeśli nie ma jej w bazie.
	 */
	public String getDesc (int mccmnc, int cid, int lac) {
		String desc;
		String[] projection = new String[] {KEY_DESC};
		// Builds the same packed key as insertClf, so a lookup must pass the same mccmnc, lac and
		// cid values that were used when inserting.
		String where = "mccmnclaccid=" + (mccmnc*1000000000000L + lac*1000000L + cid);
		// A distinct query with limit "1" returns at most one row, holding only the desc column,
		// which is then read at index 0.
		Cursor cursor = db.query(true, CLF_TABLE, projection, where, null, null, null, null, "1");
		
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			desc = cursor.getString(0);
		}
		else desc = "Unknown";
		cursor.close();
		
		return desc;
	}
	
	/**
	 * Creates the table on first open and drops and recreates it on a version change; both run
	 * inside getWritableDatabase, called from open().
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		// W przypadku potrzeby utworzenia bazy danych tworzymy nową tabelę.
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(CLF_DB_CREATE);
		}

		/**
		* Metoda automatycznie wywoływana w przypadku wykrycia zmiany wersji bazy.
		* Tabela jest usuwana i tworzona od początku, więc
		* przechowywane dane zostaną utracone.
		*/
		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVer, int newVer) {
			_db.execSQL(CLF_DB_DELETE);
			onCreate(_db);
			Log.w("ListView DatabaseAdapter", "Aktualizacja bazy z wersji " + oldVer + " do " +
			newVer + ". Wszystkie dane zostaną utracone.");
		}
	}
}
