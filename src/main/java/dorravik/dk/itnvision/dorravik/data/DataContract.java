/*
 * Defines the names that tie the app's content provider to its SQLite tables: one authority and
 * base URI, then one nested class per table holding its URI path, content URI, directory and item
 * MIME types, table name and column names. The five tables are tilgang_products,
 * tilgang_products_variance, plukket_products, sampluk_products and receiving_plan_products.
 * Besides per-row URIs built with ContentUris, the product entry builds URIs that append another
 * table's path after tilgang_products. Code that matches or queries these URIs has to use the same
 * path strings and segment order as the builders here, or requests will not match.
 */
package dorravik.dk.itnvision.dorravik.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class DataContract {

    // The "Content authority" is a name for the entire content provider
    public static final String CONTENT_AUTHORITY = "dorravik.dk.itnvision.dorravik";

    // Use CONTENT_AUTHORITY to create the base of all URIs which apps will use to contact
    // the content provider.
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Implementing BaseColumns brings in _ID as "_id" and _COUNT; COLUMN_ID here uses the same
     * "_id" string, so both names refer to one column.
     */
    public static final class TilgangProductEntry implements BaseColumns {

        public static final String PATH_TILGANG_PRODUCTS = "tilgang_products";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_TILGANG_PRODUCTS).build(); // content://dorravik.dk.itnvision.dorravik/tilgang_products

        /**
         * CURSOR_DIR_BASE_TYPE is "vnd.android.cursor.dir", giving
         * "vnd.android.cursor.dir/dorravik.dk.itnvision.dorravik/tilgang_products"; item types use
         * "vnd.android.cursor.item".
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_TILGANG_PRODUCTS;

        /**
         * MIME type for a URI naming a single row, such as one built by buildTilgangProductUri;
         * CONTENT_TYPE above covers whole-table URIs.
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_TILGANG_PRODUCTS;

        /**
         * The table name equals the path segment, so the same string appears in both the URI and
         * SQL.
         */
        public static final String TABLE_NAME = "tilgang_products";

        /**
         * Android's CursorAdapter requires a column called "_id", which this table provides
         * directly.
         */
        public static final String COLUMN_ID = "_id";

        public static final String COLUMN_VARENR = "varenr";
        public static final String COLUMN_LINIERNR = "linienr";
        public static final String COLUMN_BATCH_EXP = "batchnr_exp";
        public static final String COLUMN_ANTAL = "antal";
        public static final String COLUMN_VARENAVN = "varenavn";
        public static final String COLUMN_VAR1 = "var1";
        public static final String COLUMN_VARBARCODE = "variance_barcode";
        public static final String COLUMN_VAR2 = "var2";
        public static final String COLUMN_PLUKKET = "plukket";
        public static final String COLUMN_STREGKODE = "stregkode";
        public static final String COLUMN_SAMPLEID = "sample_id";
        public static final String COLUMN_PALLE_STREGKODE = "palle_stregkode";
        public static final String COLUMN_COLLI_STREGKODE = "colli_stregkode";
        public static final String COLUMN_SERIENR = "serienr";
        public static final String COLUMN_BATCHNR = "batch_nr";

        public static final String COLUMN_LOCATION = "location";
        public static final String COLUMN_LAGER = "lager";
        public static final String COLUMN_INCLUDEID = "include_id";
        public static final String COLUMN_PALLE_TOTAL = "palle_total";
        public static final String COLUMN_COLLI_OUT_ANTAL = "colli_out_antal";
        public static final String COLUMN_COLLI_IN_ANTAL = "colli_in_antal";
        public static final String COLUMN_WEIGHT = "weight";
        public static final String COLUMN_PLUKNUMMER = "pluk_nummer";
        public static final String COLUMN_PRIS = "pris";
        public static final String COLUMN_HAS_BATCH = "has_batch";
        public static final String COLUMN_HAS_SERIENR = "has_serienr";
        public static final String COLUMN_PARENT_LBN = "parent_lbn";
        public static final String COLUMN_ISBATCH_DEFINED = "is_batch_def";
        public static final String COLUMN_INIT_TOTAL = "init_total";
        public static final String COLUMN_WMSORDERLINE_LBN = "wmsorderline_lbn";

        public static final String COLUMN_COUNTRYOFBIRTH = "countryofbirth";
        public static final String COLUMN_COUNTRYOFFATTENING = "countryoffattening";
        public static final String COLUMN_COUNTRYOFSLAUGHTER = "countryofslaughter";
        public static final String COLUMN_COUNTRYOFCUTTING = "countryofcutting";

        public static Uri buildTilgangProductUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Puts the variance path under the product path before the id, e.g. id 5 gives
         * .../tilgang_products/tilgang_products_variance/5.
         */
        public static Uri buildTilgangProductVarsUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI.buildUpon().appendPath(TilgangProductVarianceEntry.PATH_TILGANG_PRODUCT_VARIANCE).build(), id);
        }

        /**
         * Same two segments as the method above but without an id, e.g.
         * .../tilgang_products/tilgang_products_variance.
         */
        public static Uri buildTilgangProductVarsUri() {
            return CONTENT_URI.buildUpon().appendPath(TilgangProductVarianceEntry.PATH_TILGANG_PRODUCT_VARIANCE).build();
        }

        /**
         * Gives .../tilgang_products/plukket_products, combining the product path with the pick
         * table's path.
         */
        public static Uri buildTilgangProductPlukUri() {
            return CONTENT_URI.buildUpon().appendPath(PlukEntry.PATH_PLUKKET).build();
        }

        /**
         * Gives .../tilgang_products/sampluk_products.
         */
        public static Uri buildTilgangProductSamPlukUri() {
            return CONTENT_URI.buildUpon().appendPath(SamPlukProductEntry.PATH_SAMPLUK_PRODUCT_VARIANCE).build();
        }

        /**
         * Three segments in fixed order, e.g.
         * .../tilgang_products/plukket_products/tilgang_products_variance; reversing the last two
         * produces a different URI.
         */
        public static Uri buildTilgangProductPlukVarianceUri() {
            return CONTENT_URI.buildUpon().appendPath(PlukEntry.PATH_PLUKKET).appendPath(TilgangProductVarianceEntry.PATH_TILGANG_PRODUCT_VARIANCE).build();
        }

        /**
         * Gives .../tilgang_products/receiving_plan_products.
         */
        public static Uri buildTilgangProductReceivingUri() {
            return CONTENT_URI.buildUpon().appendPath(ReceivingPlan.PATH_RECEIVING_PLAN).build();
        }
    }

    /**
     * Its path is also the second segment in two of the product entry's builders, so changing it
     * changes those URIs too.
     */
    public static final class TilgangProductVarianceEntry implements BaseColumns {

        public static final String PATH_TILGANG_PRODUCT_VARIANCE = "tilgang_products_variance";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_TILGANG_PRODUCT_VARIANCE).build(); // content://dorravik.dk.itnvision.dorravik/tilgang_products_variance

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_TILGANG_PRODUCT_VARIANCE;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_TILGANG_PRODUCT_VARIANCE;

        public static final String TABLE_NAME = "tilgang_products_variance";

        public static final String COLUMN_ID = "_id";
        /**
         * Same column string as ReceivingPlan.COLUMN_TILGANG_PRODUCT_ID, so both tables carry a
         * column with this exact name.
         */
        public static final String COLUMN_TILGANG_PRODUCT_ID = "tilgang_product_id";

        // VARIANCE FOREIGN COLUMNS
        public static final String COLUMN_VARIANCE_ONE = "variance_one";
        public static final String COLUMN_VARIANCE_TWO = "variance_two";

        public static final String COLUMN_BARCODE = "barcode";
        public static final String COLUMN_LBN = "var_lbn";

    }

    /**
     * Unlike the product table, this table's id column is "pluk_id", not BaseColumns._ID, so a
     * CursorAdapter over it needs that column selected under the alias "_id".
     */
    public static final class PlukEntry implements BaseColumns {
        public static final String PATH_PLUKKET = "plukket_products";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_PLUKKET).build(); // content://dorravik.dk.itnvision.dorravik/plukket_products

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_PLUKKET;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_PLUKKET;

        public static final String TABLE_NAME = "plukket_products";

        public static final String COLUMN_ID = "pluk_id";
        public static final String COLUMN_PLUKKET = "plukket_now";
        public static final String COLUMN_PLUK_WAREHOUSE = "pluk_warehouse";
        public static final String COLUMN_PLUK_LOCATION = "pluk_location";
        public static final String COLUMN_PLUK_PRODUCT_ID = "pluk_product_id";
        /**
         * Same string as TilgangProductEntry.COLUMN_WMSORDERLINE_LBN, so SQL that names both
         * tables must qualify this column with its table name.
         */
        public static final String COLUMN_WMSORDERLINE_LBN = "wmsorderline_lbn";
        public static final String COLUMN_BATCH_TOTAL = "batch_total";
        /**
         * Same string as ReceivingPlan.COLUMN_ORDER, so SQL that touches both tables needs the
         * table prefix on this column.
         */
        public static final String COLUMN_ORDER = "scan_order";
        public static final String COLUMN_LBN = "lbn";

        public static final String COLUMN_IS_BATCH_DEFINED = "is_batch_defined";

        // Pluk related columns
        public static final String COLUMN_QTY = "picked_total";
        public static final String COLUMN_BATCH = "batchnr";
        public static final String COLUMN_BATCH_EXP = "picked_batchnr_exp";

        /**
         * Gives e.g. .../plukket_products/7 for id 7.
         */
        public static Uri buildPlukEntryUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /**
     * Its path is reused by the product entry's buildTilgangProductSamPlukUri, so changing it
     * changes that URI as well.
     */
    public static final class SamPlukProductEntry implements BaseColumns {

        public static final String PATH_SAMPLUK_PRODUCT_VARIANCE = "sampluk_products";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_SAMPLUK_PRODUCT_VARIANCE).build(); // content://dorravik.dk.itnvision.dorravik/sampluk_products

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SAMPLUK_PRODUCT_VARIANCE;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SAMPLUK_PRODUCT_VARIANCE;

        public static final String TABLE_NAME = "sampluk_products";

        /**
         * Uses "_id", matching BaseColumns._ID, so cursors over this table work with CursorAdapter
         * without an alias.
         */
        public static final String COLUMN_ID = "_id";

        public static final String COLUMN_PRODUCT_NR = "product_nr";
        public static final String COLUMN_TOTAL = "total";
        public static final String COLUMN_EXTRA_PRODUCT = "product_extra";

        /**
         * Gives e.g. .../sampluk_products/3 for id 3.
         */
        public static Uri buildSamplukProductUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

    }

    /**
     * Its path is reused by buildTilgangProductReceivingUri in the product entry; its id column is
     * "receiving_plan_id" rather than "_id", so a CursorAdapter needs an alias here too.
     */
    public static final class ReceivingPlan implements BaseColumns {

        public static final String PATH_RECEIVING_PLAN = "receiving_plan_products";

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(PATH_RECEIVING_PLAN).build(); // content://dorravik.dk.itnvision.dorravik/receiving_plan_products

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RECEIVING_PLAN;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_RECEIVING_PLAN;

        public static final String TABLE_NAME = "receiving_plan_products";

        public static final String COLUMN_ID = "receiving_plan_id";
        public static final String COLUMN_TILGANG_PRODUCT_ID = "tilgang_product_id";
        public static final String COLUMN_RECEIVING_PLAN_LBN = "receiving_plan_lbn";
        public static final String COLUMN_LOCATION = "receiving_plan_location";
        public static final String COLUMN_WAREHOUSE = "receiving_plan_warehouse";
        public static final String COLUMN_ORDERED = "receiving_plan_ordered";
        public static final String COLUMN_QTY = "receiving_plan_qty";
        public static final String COLUMN_BATCH = "receiving_plan_batch";
        public static final String COLUMN_BATCH_EXP_DATE = "receiving_plan_batch_date";
        public static final String COLUMN_ORDER = "scan_order";
        public static final String COLUMN_RECEIVING_LBN = "receiving_lbn";
        public static final String COLUMN_IS_ADDITIONAL = "is_additional_line";

        /**
         * Gives e.g. .../receiving_plan_products/12 for id 12.
         */
        public static Uri buildReceivingEntryUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

    }
}
