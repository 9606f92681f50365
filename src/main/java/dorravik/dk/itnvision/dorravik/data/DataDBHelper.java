/*
 * Defines the SQLite schema behind the data provider as five tables: products in tilgang_products,
 * three tables tied to its _id by a foreign key, and sampluk_products with no link in the schema.
 * SQLiteOpenHelper calls onCreate the first time the file is opened and onUpgrade when the stored
 * version is lower than DATABASE_VERSION. The upgrade drops every table and rebuilds them through
 * onCreate, so no row survives a version change.
 */
package dorravik.dk.itnvision.dorravik.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataDBHelper extends SQLiteOpenHelper {

    /**
     * Raising this number sends every installed database with a lower stored version through
     * onUpgrade on its next open: a file stored at 21 and opened with 22 calls onUpgrade(db, 21,
     * 22) and loses all its rows. A value below the stored version makes the default onDowngrade
     * of SQLiteOpenHelper throw.
     */
    private static final int DATABASE_VERSION = 22;
    public static final String DATABASE_NAME = "dorravik.db";

    /**
     * _id is an INTEGER PRIMARY KEY, so SQLite makes it the rowid alias. An insert without _id
     * gets the next rowid, and that value is what the insert calls return. REAL columns keep
     * fractional values, and the INTEGER flag-like columns hold numbers, since SQLite has no
     * boolean type.
     */
    public final String SQL_CREATE_TILGANG_PRODUCT_TABLE =
            "CREATE TABLE " + "tilgang_products" + " ("
                    + "_id" + " INTEGER PRIMARY KEY, "
                    + "varenr" + " VARCHAR, "
                    + "varenavn" + " VARCHAR, "
                    + "antal" + " REAL, "
                    + "init_total" + " INTEGER, "
                    + "stregkode" + " VARCHAR, "
                    + "has_batch" + " INTEGER, "
                    + "batch_nr" + " VARCHAR, "
                    + "batchnr_exp" + " VARCHAR, "
                    + "has_serienr" + " INTEGER, "
                    + "serienr" + " VARCHAR, "
                    + "plukket" + " REAL, "
                    + "colli_stregkode" + " VARCHAR, "
                    + "colli_in_antal" + " REAL, "
                    + "colli_out_antal" + " REAL, "
                    + "palle_stregkode" + " VARCHAR, "
                    + "palle_total" + " REAL, "
                    + "pluk_nummer" + " REAL, "
                    + "location" + " VARCHAR, "
                    + "lager" + " VARCHAR, "
                    + "linienr" + " INTEGER, "
                    + "pris" + " REAL, "
                    + "countryofbirth" + " VARCHAR, "
                    + "countryoffattening" + " VARCHAR, "
                    + "countryofslaughter" + " VARCHAR, "
                    + "countryofcutting" + " VARCHAR, "
                    + "weight" + " REAL,"
                    + "parent_lbn" + " INTEGER ,"
                    + "is_batch_def" + " INTEGER , "
                    + "sample_id" + " VARCHAR, "
                    + "include_id" + " VARCHAR, "
                    + "var1" + " VARCHAR, "
                    + "var2" + " VARCHAR, "
                    + "variance_barcode" + " VARCHAR, "
                    + "wmsorderline_lbn" + " INTEGER ) ";


    /**
     * Each variance row points at a tilgang_products row through tilgang_product_id, and ON DELETE
     * CASCADE declares that deleting the product deletes its variance rows.
     */
    public final String SQL_CREATE_TILGANG_PRODUCT_VARIANCE_TABLE =
            "CREATE TABLE " + "tilgang_products_variance" + " ("
                    + "_id" + " INTEGER PRIMARY KEY, "
                    + "var_lbn" + " INTEGER, "
                    + "variance_one" + " VARCHAR, "
                    + "variance_two" + " VARCHAR, "
                    + "barcode" + " VARCHAR, "
                    + "tilgang_product_id" + " INTEGER, "
                    + " FOREIGN KEY (" + "tilgang_product_id" + ") REFERENCES "
                    + "tilgang_products" + " ("
                    + "_id" + ") ON DELETE CASCADE )";

    /**
     * No foreign key ties this table to another, so deleting products leaves its rows in place.
     */
    public final String SQL_CREATE_SAMPLUK_PRODUCT_TABLE =
            "CREATE TABLE " + "sampluk_products" + " ("
                    + "_id" + " INTEGER PRIMARY KEY, "
                    + "product_nr" + " VARCHAR, "
                    + "product_extra" + " VARCHAR, "
                    + "total" + " REAL )";


    /**
     * The key here is pluk_id, not _id, so an id lookup on this table filters on pluk_id. Several
     * rows may point at one product through pluk_product_id.
     */
    public final String SQL_CREATE_PLUKKET_TABLE =
            "CREATE TABLE " + "plukket_products" + " ("
                    + "pluk_id" + " INTEGER PRIMARY KEY, "
                    + "plukket_now" + " REAL, "
                    + "batch_total" + " REAL, "
                    + "batchnr" + " VARCHAR, "
                    + "picked_batchnr_exp" + " VARCHAR, "
                    + "is_batch_defined" + " INTEGER, "
                    + "pluk_location" + " VARCHAR, "
                    + "pluk_warehouse" + " VARCHAR, "
                    + "pluk_product_id" + " INTEGER, "
                    + "scan_order" + " INTEGER, "
                    + "wmsorderline_lbn" + " INTEGER, "
                    + "lbn" + " INTEGER, "
                    + "picked_total" + " REAL, "
                    + " FOREIGN KEY (" + "pluk_product_id" + ") REFERENCES "
                    + "tilgang_products" + " ("
                    + "_id" + ") ON DELETE CASCADE )";

    /**
     * Keyed by receiving_plan_id. Like the picked table, its rows hang off a product through
     * tilgang_product_id under the same cascade clause.
     */
    public final String SQL_CREATE_RECEIVING_LIST_TABLE =
            "CREATE TABLE " + "receiving_plan_products" + " ("
                    + "receiving_plan_id" + " INTEGER PRIMARY KEY, "
                    + "receiving_plan_ordered" + " REAL, "
                    + "receiving_plan_qty" + " REAL, "
                    + "receiving_plan_batch" + " VARCHAR, "
                    + "receiving_plan_batch_date" + " VARCHAR, "
                    + "receiving_plan_lbn" + " INTEGER, "
                    + "receiving_lbn" + " INTEGER, "
                    + "receiving_plan_location" + " VARCHAR, "
                    + "receiving_plan_warehouse" + " VARCHAR, "
                    + "tilgang_product_id" + " INTEGER, "
                    + "is_additional_line" + " INTEGER, "
                    + "scan_order" + " INTEGER, "
                    + " FOREIGN KEY (" + "tilgang_product_id" + ") REFERENCES "
                    + "tilgang_products" + " ("
                    + "_id" + ") ON DELETE CASCADE )";


    /**
     * A null cursor factory gives the default cursor. Opening is lazy: the file is created or
     * upgraded on the first getReadableDatabase or getWritableDatabase call, not here.
     */
    public DataDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // tilgang_products is created first, as the three tables with foreign keys refer to it. A
        // failing statement stops the sequence, so later tables are not created, and the exception
        // is only logged. onCreate then returns normally, and the helper records the version as
        // current.
        try {
            db.execSQL(SQL_CREATE_TILGANG_PRODUCT_TABLE);
            db.execSQL(SQL_CREATE_TILGANG_PRODUCT_VARIANCE_TABLE);
            db.execSQL(SQL_CREATE_SAMPLUK_PRODUCT_TABLE);
            db.execSQL(SQL_CREATE_PLUKKET_TABLE);
            db.execSQL(SQL_CREATE_RECEIVING_LIST_TABLE);

            Log.v(toString(), "The data base is created!!");
        } catch (SQLiteException e) {
            Log.v("SQLite ex", e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table is dropped whatever oldVersion and newVersion are, so the upgrade discards
        // all data instead of carrying it over.
        db.execSQL("DROP TABLE IF EXISTS " + "tilgang_products");
        db.execSQL("DROP TABLE IF EXISTS " + "tilgang_products_variance");
        db.execSQL("DROP TABLE IF EXISTS " + "plukket_products");
        db.execSQL("DROP TABLE IF EXISTS " + "sampluk_products");
        db.execSQL("DROP TABLE IF EXISTS " + "receiving_plan_products");
        // The tables come back empty, from the same strings a fresh install uses.
        onCreate(db);
    }

}
