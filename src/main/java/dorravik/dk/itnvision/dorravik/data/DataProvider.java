/*
 * Exposes the tables of DataDBHelper to other components as content URIs under the
 * dorravik.dk.itnvision.dorravik authority. A UriMatcher turns each incoming URI into one of the
 * integer codes, and every operation switches on that code. Single-table paths go straight to
 * SQLiteDatabase, while paths of the form tilgang_products/<table> read through prebuilt
 * SQLiteQueryBuilder joins that start from tilgang_products. One DataDBHelper, created in
 * onCreate, is shared by all calls. Writes accept only plain table paths and call notifyChange on
 * the request URI when they change rows; delete also notifies when it is given no selection.
 */
package dorravik.dk.itnvision.dorravik.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.UnknownFormatConversionException;

public class DataProvider extends ContentProvider {


    /**
     * Codes in the 100s cover tilgang_products and the joins that start from it, 200s the variance
     * table, 300s sampluk_products, 400s plukket_products and 500s receiving_plan_products. The
     * switches below match on these values, and two equal values would not compile as case labels.
     */
    private static final int TILGANG_PRODUCTS = 100;
    private static final int TILGANG_PRODUCTS_BY_ID = 101;
    private static final int TILGANG_PRODUCTS_VARS = 102;
    private static final int TILGANG_PLUKKET = 103;
    private static final int TILGANG_SAMPLUK = 104;
    private static final int TILGANG_PLUKKET_VARIANCE = 105;
    private static final int TILGANG_RECEIVING = 106;
    private static final int TILGANG_PRODUCTS_VAR = 200;
    private static final int TILGANG_PRODUCTS_VAR_BY_ID = 201;
    private static final int SAMPLUK_PRODUCTS = 300;
    private static final int SAMPLUK_PRODUCTS_BY_ID = 301;
    private static final int PLUKKET = 400;
    private static final int PLUKKET_BY_ID = 401;
    private static final int RECEIVING_PLAN = 500;
    private static final int RECEIVING_PLAN_BY_ID = 501;

    /**
     * Built once when the class loads; being static, it is shared by every provider instance.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();
    /**
     * The LEFT OUTER JOIN keeps each product even when it has no variance rows, with nulls in the
     * variance columns. It repeats the product once per variance, so a product with three
     * variances gives three rows.
     */
    private static final SQLiteQueryBuilder productVariancesQueryBuilder;

    static {
        productVariancesQueryBuilder = new SQLiteQueryBuilder();
        // Both tables have an _id column, so a projection, selection or sort order used with this
        // join must write it with its table name, as tilgang_products._id. SQLite rejects an
        // unqualified _id here as ambiguous.
        productVariancesQueryBuilder.setTables(
                "tilgang_products" + " LEFT OUTER JOIN " +
                        "tilgang_products_variance" + " ON " +
                        "tilgang_products" + "." +
                        "_id" + "=" +
                        "tilgang_products_variance" + "." +
                        "tilgang_product_id");
    }

    /**
     * A product with no picked rows still appears once, with null picked columns, and a product
     * picked in two rows appears twice. Both tables have wmsorderline_lbn, so that column needs a
     * table prefix here.
     */
    private static final SQLiteQueryBuilder productPlukketQueryBuilder;

    static {
        productPlukketQueryBuilder = new SQLiteQueryBuilder();
        productPlukketQueryBuilder.setTables(
                "tilgang_products" + " LEFT OUTER JOIN " +
                        "plukket_products" + " ON " +
                        "tilgang_products" + "." +
                        "_id" + "=" +
                        "plukket_products" + "." +
                        "pluk_product_id");
    }

    /**
     * Unlike the other joins, this one matches varenr = product_nr rather than ids. As an INNER
     * JOIN it keeps only products that have a matching sampluk row. Both tables have _id, which
     * needs a table prefix.
     */
    private static final SQLiteQueryBuilder productSamPlukQueryBuilder;

    static {
        productSamPlukQueryBuilder = new SQLiteQueryBuilder();
        productSamPlukQueryBuilder.setTables(
                "tilgang_products" + " INNER JOIN " +
                        "sampluk_products" + " ON " +
                        "tilgang_products" + "." +
                        "varenr" + "=" +
                        "sampluk_products" + "." +
                        "product_nr");
    }

    //internal Receiving List
    private static final SQLiteQueryBuilder productReceivingPlanQueryBuilder;
    static {
        productReceivingPlanQueryBuilder = new SQLiteQueryBuilder();
        // A product with no receiving-plan rows stays in the result with nulls in the plan
        // columns. The two tables share no column names, so their columns can be used unqualified.
        productReceivingPlanQueryBuilder.setTables(
                "tilgang_products" + " LEFT OUTER JOIN " +
                        "receiving_plan_products" + " ON " +
                        "tilgang_products" + "." +
                        "_id" + "=" +
                        "receiving_plan_products" + "." +
                        "tilgang_product_id");
    }

    //internal joins for Pluk variance
    private static final SQLiteQueryBuilder productPlukketVariancesQueryBuilder;
    static {
        productPlukketVariancesQueryBuilder = new SQLiteQueryBuilder();
        // Two LEFT OUTER JOINs hang off the same product id, so rows multiply: a product with two
        // picked rows and three variances yields 2 × 3 = 6 rows, and one with neither still yields
        // one row. _id and wmsorderline_lbn each appear in two of the three tables and need a
        // table prefix.
        productPlukketVariancesQueryBuilder.setTables(
                "tilgang_products" + " LEFT OUTER JOIN " +
                        "plukket_products" + " ON " +
                        "tilgang_products" + "." +
                        "_id" + "=" +
                        "plukket_products" + "." +
                        "pluk_product_id" + " LEFT OUTER JOIN " +
                        "tilgang_products_variance" + " ON " +
                        "tilgang_products" + "." +
                        "_id" + "=" +
                        "tilgang_products_variance" + "." +
                        "tilgang_product_id");

    }


    /**
     * "/#" matches only a segment of digits, so tilgang_products/12 gives TILGANG_PRODUCTS_BY_ID
     * while tilgang_products/plukket_products gives TILGANG_PLUKKET. A URI must also have as many
     * segments as a pattern to match it. Anything unmatched yields NO_MATCH (-1), which lands in
     * each switch's default.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // URIs with any other authority match no pattern and so reach each switch's default.
        final String authority = "dorravik.dk.itnvision.dorravik";
        matcher.addURI(authority, "tilgang_products", TILGANG_PRODUCTS);
        matcher.addURI(authority, "tilgang_products" + "/#", TILGANG_PRODUCTS_BY_ID);

        matcher.addURI(authority, "tilgang_products_variance", TILGANG_PRODUCTS_VAR);
        matcher.addURI(authority, "tilgang_products_variance" + "/#", TILGANG_PRODUCTS_VAR_BY_ID);

        matcher.addURI(authority, "tilgang_products" + "/"
                + "tilgang_products_variance", TILGANG_PRODUCTS_VARS);

        matcher.addURI(authority, "tilgang_products" + "/"
                + "plukket_products", TILGANG_PLUKKET);

        matcher.addURI(authority, "tilgang_products" + "/"
                + "sampluk_products", TILGANG_SAMPLUK);

        // Three segments, so it does not clash with the two-segment
        // tilgang_products/plukket_products pattern above.
        matcher.addURI(authority, "tilgang_products" + "/"
                + "plukket_products" + "/" + "tilgang_products_variance",
                TILGANG_PLUKKET_VARIANCE);

        matcher.addURI(authority, "tilgang_products" + "/"
                + "receiving_plan_products", TILGANG_RECEIVING);

        matcher.addURI(authority, "sampluk_products", SAMPLUK_PRODUCTS);
        matcher.addURI(authority, "sampluk_products" + "/#", SAMPLUK_PRODUCTS_BY_ID);

        matcher.addURI(authority, "plukket_products", PLUKKET);
        matcher.addURI(authority, "plukket_products" + "/#", PLUKKET_BY_ID);

        matcher.addURI(authority, "receiving_plan_products", RECEIVING_PLAN);
        matcher.addURI(authority, "receiving_plan_products" + "/#", RECEIVING_PLAN_BY_ID);


        return matcher;
    }

    /**
     * Assigned in onCreate, which the system runs before any other provider method, so the other
     * methods use it without a null check.
     */
    private DataDBHelper dataDbHelper;

    @Override
    public boolean onCreate() {
        dataDbHelper = new DataDBHelper(getContext());
        // true reports a successful start; the database file itself is not opened until the first
        // query or write asks for it.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // dir types describe results of many rows, and item types a single row, for the "/#"
        // codes. Each joined path reports the type of one of its tables, and an unknown URI throws
        // instead of returning null.
        switch (uriMatcher.match(uri)) {
            case TILGANG_PRODUCTS:
                return "vnd.android.cursor.dir/dorravik.dk.itnvision.dorravik/tilgang_products";
            case TILGANG_PRODUCTS_BY_ID:
                return "vnd.android.cursor.item/dorravik.dk.itnvision.dorravik/tilgang_products";
            case TILGANG_PRODUCTS_VAR:
                return "vnd.android.cursor.dir/dorravik.dk.itnvision.dorravik/tilgang_products_variance";
            case TILGANG_PRODUCTS_VAR_BY_ID:
                return "vnd.android.cursor.item/dorravik.dk.itnvision.dorravik/tilgang_products_variance";
            case TILGANG_PRODUCTS_VARS:
                return "vnd.android.cursor.dir/dorravik.dk.itnvision.dorravik/tilgang_products_variance";
            case TILGANG_PLUKKET:
                return "vnd.android.cursor.dir/dorravik.dk.itnvision.dorravik/tilgang_products";
            case TILGANG_SAMPLUK:
                return "vnd.android.cursor.dir/dorravik.dk.itnvision.dorravik/tilgang_products_variance";
            case TILGANG_PLUKKET_VARIANCE:
                return "vnd.android.cursor.dir/dorravik.dk.itnvision.dorravik/tilgang_products";
            case TILGANG_RECEIVING:
                return "vnd.android.cursor.dir/dorravik.dk.itnvision.dorravik/tilgang_products";
            case SAMPLUK_PRODUCTS:
                return "vnd.android.cursor.dir/dorravik.dk.itnvision.dorravik/sampluk_products";
            case SAMPLUK_PRODUCTS_BY_ID:
                return "vnd.android.cursor.item/dorravik.dk.itnvision.dorravik/sampluk_products";
            case PLUKKET:
                return "vnd.android.cursor.dir/dorravik.dk.itnvision.dorravik/plukket_products";
            case PLUKKET_BY_ID:
                return "vnd.android.cursor.item/dorravik.dk.itnvision.dorravik/plukket_products";
            case RECEIVING_PLAN:
                return "vnd.android.cursor.dir/dorravik.dk.itnvision.dorravik/plukket_products";
            case RECEIVING_PLAN_BY_ID:
                return "vnd.android.cursor.item/dorravik.dk.itnvision.dorravik/plukket_products";
            default:
                throw new UnsupportedOperationException("Unknown uri:" + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor returnCursor;
        // The first call to open the database may run onCreate or onUpgrade of DataDBHelper before
        // the query executes.
        SQLiteDatabase db = dataDbHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {

            case TILGANG_PRODUCTS:
                // Arguments pass to SQLite unchanged: a null projection returns all columns, a
                // null selection all rows, and a null sortOrder the table's own order.
                returnCursor = db.query(
                        "tilgang_products",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case TILGANG_PRODUCTS_BY_ID:
                // parseId reads the last path segment as a number, so .../tilgang_products/7 gives
                // 7 and the selection becomes tilgang_products._id='7', replacing any selection
                // the caller passed. The integer affinity of the key column makes SQLite compare
                // '7' as the number 7.
                long _id = ContentUris.parseId(uri);
                selection = "tilgang_products" + "." +
                        "_id" + "='" + _id + "'";
                returnCursor = db.query(
                        "tilgang_products",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case TILGANG_PRODUCTS_VAR:
                returnCursor = db.query(
                        "tilgang_products_variance",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case TILGANG_RECEIVING:
                // A builder forms SELECT over its joined tables and adds the caller's selection as
                // the WHERE clause, so column names in it follow the prefix rules given for each
                // builder.
                returnCursor = productReceivingPlanQueryBuilder.query(
                        dataDbHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case TILGANG_PRODUCTS_VARS:

                returnCursor = productVariancesQueryBuilder.query(
                        dataDbHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;


            case TILGANG_PLUKKET:
                returnCursor = productPlukketQueryBuilder.query(
                        dataDbHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case TILGANG_SAMPLUK:
                // Only products whose varenr has a row in sampluk_products come back, as the
                // builder uses an INNER JOIN.
                returnCursor = productSamPlukQueryBuilder.query(
                        dataDbHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case TILGANG_PLUKKET_VARIANCE:
                returnCursor = productPlukketVariancesQueryBuilder.query(
                        dataDbHelper.getReadableDatabase(),
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case PLUKKET:
                returnCursor = db.query(
                        "plukket_products",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case PLUKKET_BY_ID:
                long _plukket_id = ContentUris.parseId(uri);
                // The same id lookup as for products, but on pluk_id, the key of this table. For
                // example, .../plukket_products/3 gives plukket_products.pluk_id='3'. null
                // replaces the caller's selectionArgs.
                selection = "plukket_products" + "." +
                        "pluk_id" + "='" + _plukket_id + "'";
                returnCursor = db.query(
                        "plukket_products",
                        projection,
                        selection,
                        null,
                        null,
                        null,
                        sortOrder
                );
                break;

            case RECEIVING_PLAN_BY_ID:
                // Only the id filters, as in the other "/#" cases, then the table's query runs.
                selection = "receiving_plan_id=?";
                // For example, .../receiving_plan_products/5 binds "5" to the placeholder,
                // replacing whatever selection and arguments the caller gave.
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
            case RECEIVING_PLAN:
                returnCursor = db.query(
                        "receiving_plan_products",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            case SAMPLUK_PRODUCTS_BY_ID:
                // As RECEIVING_PLAN_BY_ID: the id filter, then the table's query.
                selection = "_id=?";
                // For example, .../sampluk_products/2 filters on _id=? with "2", replacing the
                // caller's selection.
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
            case SAMPLUK_PRODUCTS:
                returnCursor = db.query(
                        "sampluk_products",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;

            default:
                // Every unmatched URI ends here, and so does the "/#" form of the variance table.
                throw new UnknownFormatConversionException("Unknown uri:" + uri);
        }
        // No notification URI is set on this cursor, so the notifyChange calls made by the write
        // methods do not reach it by themselves.
        return returnCursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri;
        // Only the four plain table paths accept inserts; id and join paths fall to default and
        // throw.
        final SQLiteDatabase db = dataDbHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case TILGANG_PRODUCTS:
                // With CONFLICT_REPLACE, a row whose _id already exists is deleted and the new
                // values take its place. Inserting _id=4 twice leaves one row holding the second
                // values, and the returned rowid is that _id.
                long _id = db.insertWithOnConflict(
                        "tilgang_products",
                        null, values, SQLiteDatabase.CONFLICT_REPLACE
                );
                // insertWithOnConflict returns -1 when the row is not stored, so only a positive
                // id builds the returned URI.
                if (_id > 0) {
                    returnUri = DataContract.TilgangProductEntry.buildTilgangProductUri(_id);
                } else {
                    throw new SQLException("Failed to insert!");
                }
                break;
            case SAMPLUK_PRODUCTS:
                long _sam_id = db.insertWithOnConflict(
                        "sampluk_products",
                        null, values, SQLiteDatabase.CONFLICT_REPLACE
                );
                if (_sam_id > 0) {
                    returnUri = DataContract.SamPlukProductEntry.buildSamplukProductUri(_sam_id);
                } else {
                    throw new SQLException("Failed to insert!");
                }
                break;

            case PLUKKET:
                // insert uses the default abort rule, so a pluk_id that already exists makes it
                // return -1, and this case throws.
                long _pluk_id = db.insert(
                        "plukket_products",
                        null, values
                );
                if (_pluk_id > 0) {
                    returnUri = DataContract.PlukEntry.buildPlukEntryUri(_pluk_id);
                } else {
                    throw new SQLException("Failed to insert!");
                }
                break;

            case RECEIVING_PLAN:
                long _rec_id = db.insert(
                        "receiving_plan_products",
                        null, values
                );
                if (_rec_id > 0) {
                    returnUri = DataContract.ReceivingPlan.buildReceivingEntryUri(_rec_id);
                } else {
                    throw new SQLException("Failed to insert!");
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri:" + uri);
        }
        // Reached only after a case set returnUri, since every failure throws. The notification
        // goes to the request URI, not the new row's URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = dataDbHelper.getWritableDatabase();
        int rowsInserted = 0;
        // Only the variance table supports bulk insert; any other URI throws before a transaction
        // starts.
        switch (uriMatcher.match(uri)) {
            case TILGANG_PRODUCTS_VAR:
                try {
                    // One transaction around the loop makes the batch all-or-nothing and spares a
                    // commit per row.
                    db.beginTransaction();
                    for (ContentValues value : values) {
                        // CONFLICT_REPLACE lets a row with an existing _id overwrite the stored
                        // one and still count as inserted.
                        long id = db.insertWithOnConflict(
                                "tilgang_products_variance",
                                null, value, SQLiteDatabase.CONFLICT_REPLACE
                        );
                        if (id != -1) {
                            rowsInserted++;
                        } else {
                            // The first failed row sets the count to -1 and stops the loop. The
                            // transaction is then not marked successful, so the rows inserted
                            // before it roll back too.
                            rowsInserted = -1;
                            break;
                        }
                    }
                    if (rowsInserted != -1) {
                        db.setTransactionSuccessful();
                    }
                } catch (SQLiteException e) {
                    // The transaction rolls back, so no row of this call is stored.
                    rowsInserted = -1;
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
                // An empty values array leaves the count at 0, commits an empty transaction and
                // sends no notification.
                if (rowsInserted > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri:" + uri);
        }
        // The result is the number of rows stored, 0 for an empty array, or -1 when the batch
        // rolled back.
        return rowsInserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dataDbHelper.getWritableDatabase();
        int rowsUpdated;

        // Only three tables accept updates, each by the caller's selection; a null selection
        // updates every row of the table.
        switch (uriMatcher.match(uri)) {
            case TILGANG_PRODUCTS:
                rowsUpdated = db.update(
                        "tilgang_products",
                        values, selection, selectionArgs
                );
                break;
            case PLUKKET:
                try {
                    rowsUpdated = db.update(
                            "plukket_products",
                            values, selection, selectionArgs
                    );
                } catch (Exception e) {
                    // Any exception here becomes a count of 0, so the caller sees no change and no
                    // notification is sent.
                    rowsUpdated = 0;
                    e.toString();
                }

                break;
            case RECEIVING_PLAN:
                try {
                    rowsUpdated = db.update(
                            "receiving_plan_products",
                            values, selection, selectionArgs
                    );
                } catch (Exception e) {
                    // Same handling as the picked table: an exception gives 0 rows and no
                    // notification.
                    rowsUpdated = 0;
                    e.toString();
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri:" + uri);
        }
        // Nothing is sent when no row changed, for example when the selection matches no row.
        if (rowsUpdated != 0 && uri != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dataDbHelper.getWritableDatabase();
        int rowsDeleted;

        // Each case deletes from one table by the caller's selection; id and join paths are not
        // accepted.
        switch (uriMatcher.match(uri)) {
            case TILGANG_PRODUCTS:
                // The variance, picked and receiving-plan tables declare ON DELETE CASCADE on rows
                // that point at the deleted products.
                rowsDeleted = db.delete(
                        "tilgang_products",
                        selection, selectionArgs
                );
                break;

            case TILGANG_PRODUCTS_VAR:
                rowsDeleted = db.delete(
                        "tilgang_products_variance",
                        selection, selectionArgs
                );
                break;

            case PLUKKET:
                rowsDeleted = db.delete(
                        "plukket_products",
                        selection, selectionArgs
                );
                break;

            case RECEIVING_PLAN:
                rowsDeleted = db.delete(
                        "receiving_plan_products",
                        selection, selectionArgs
                );
                break;

            case SAMPLUK_PRODUCTS:
                rowsDeleted = db.delete(
                        "sampluk_products",
                        selection, selectionArgs
                );
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Because a null deletes all rows
        if (selection == null || rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        // The count is what SQLite reports for the rows the selection removed.
        return rowsDeleted;
    }
}
