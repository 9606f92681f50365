/*
 * Keeps pick lines in the pick table: it inserts them, moves picked quantity between them, lowers
 * their totals and reports the remaining quantity. picked_total is a line's target quantity and
 * plukket_now is what has been picked, so the rest is picked_total minus plukket_now. Reads go
 * through the joined product/pick URI, where var1, var2 and the pick columns appear together.
 * Writes go to PlukEntry.CONTENT_URI and are keyed by pluk_id. Every insert or update of a line's
 * picked quantity also stamps the line with a scan_order one above the current table-wide maximum,
 * so the most recently touched line has the highest order.
 */
package dorravik.dk.itnvision.dorravik.BLL;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.fragments.PlukFragment;
import dorravik.dk.itnvision.dorravik.model.Product;

public class PickedLinesBLL {

    private Context context;

    public PickedLinesBLL(Context _context)
    {
        this.context = _context;
    }

    /**
     * Get next pick line order
     * get highest scan order and return it + 1;
     */
    public int GetNextPickedLineOrder () {
        // Get last scan order
        String[] mProjection =
                {
                        "MAX(scan_order)"
                };
        // MAX is taken over the whole pick table with no filter, so scan_order is one sequence
        // shared by all products.
        Cursor cursor = this.context.getContentResolver().query(DataContract.PlukEntry.CONTENT_URI, mProjection, null, null, null);
        int maxScanOrder = 0;
        if (cursor != null &&
                cursor.moveToFirst()) {
            // On an empty table MAX returns NULL, which reads back here as 0, so the first line
            // gets order 1.
            maxScanOrder = cursor.getInt(0);
        }
        if (cursor != null)
            cursor.close();

        // Example: a current maximum of 7 gives 8.
        return maxScanOrder + 1;
    }

    /**
     * Insert pick line for the given product
     * returns the pick line ID
     */
    public long InsertPickLine(Product product, long pluk_product_id) {

        // The order is fetched before the insert, so this line gets the current maximum plus one.
        PickedLinesBLL pkbll = new PickedLinesBLL(this.context);
        int newOrder = pkbll.GetNextPickedLineOrder();

        ContentValues values = new ContentValues();
        // picked_total starts at the product's antal and plukket_now at its plukket. Example:
        // antal 10 and plukket 0 give GetRest a result of 10.
        values.put("picked_total", product.getAntal());
        values.put("plukket_now", product.getPlukket());
        values.put("batchnr", product.getBatchnr());

        if (product.getBatch_ExpDate() == null) {
            values.putNull("picked_batchnr_exp");
        } else {
            values.put("picked_batchnr_exp", product.getBatch_ExpDate());
        }
        // This is the product row ID returned by PickProductBLL.insertProduct, and it ties the
        // line to its product.
        values.put("pluk_product_id", pluk_product_id);
        values.put("pluk_location", product.getLocation());
        values.put("is_batch_defined", product.isBatchDefined());
        values.put("lbn", product.getLbn());
        values.put("wmsorderline_lbn",product.getWmsorderlinier_lbn());
        values.put("scan_order", newOrder);

        Uri insertUri  = this.context.getContentResolver().insert(DataContract.PlukEntry.CONTENT_URI, values);

        // An ID of -1 means the provider gave back no row ID, and this throws instead of returning
        // it.
        if(ContentUris.parseId(insertUri) == -1)
            throw new SQLiteException("Product with number"  +product.getVarenr() + " pluk was not inserted");

        return ContentUris.parseId(insertUri);
    }

    /***
     * Adds the picked quantity to the pick line matching product, variances, batch and location,
     * or inserts a new pick line, and reduces the source pick line unless it is the same line.
     */
    public void UpsertPickedLine(long pluk_rigtig_pluk_id, long _plukkentry_id, String sampleId, String varians1, String varians2,
                                 String batchnummer, String batch_expDate, String location, double antal) {

        // varians1 and varians2 must be non-null because trim is called on them. Blank values
        // become the same placeholder that insertProduct stores, so the match query below can find
        // those rows.
        if (varians1.trim().length() == 0)
            varians1= "Ingen varians";
        if (varians2.trim().length() == 0)
            varians2= "Ingen varians";

        // This is cleared only when the matching line is the source line itself.
        boolean reducePicklineRest = true;

        long pluk_id = -1;

        // Looks for a line of the same product with the same variances, batch and location.
        // String.valueOf turns a null batch or location into the text "null" for the comparison.
        Cursor cur =  this.context.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductPlukUri(),
                null, "pluk_product_id='" + pluk_rigtig_pluk_id + "' AND " +
                        "var1= ? AND " +
                        "var2= ? AND " +
                        "batchnr= ? AND " +
                        "pluk_location= ?"

                , new String[]{varians1, varians2, String.valueOf(batchnummer), String.valueOf(location)}, null);
        // The order is computed once here, before the branch, so both the update path and the
        // insert path use it.
        PickedLinesBLL pkbll = new PickedLinesBLL(this.context);
        int newOrder = pkbll.GetNextPickedLineOrder();


        // Only the first matching row is used.
        if (cur != null &&
                cur.moveToFirst()
                ) {
            pluk_id = cur.getLong(cur.getColumnIndex("pluk_id"));

            ContentValues values = new ContentValues();

            double currentPlukResult = cur.getDouble(cur.getColumnIndex("plukket_now"));
            cur.close();


            // When the match is a different line, its picked_total is raised to its new
            // plukket_now, which leaves its rest at 0, and the source line is reduced afterwards.
            // Example: source 10/0, target plukket_now 2, antal 4 gives a target of 6/6 and a
            // source picked_total of 6.
            if (pluk_id != _plukkentry_id) {
                values.put("picked_total", currentPlukResult + antal);
            } else {
                // same line as the source: nothing to reduce
                reducePicklineRest = false;
            }

            values.put("plukket_now", currentPlukResult + antal);
            values.put("scan_order", newOrder);

            // An update that affects no row is treated as a failure.
            if (this.context.getContentResolver().update(DataContract.PlukEntry.CONTENT_URI,
                    values, "pluk_id = " + pluk_id, null) < 1)
                throw new SQLException();

        } else {
            if (cur != null)
                cur.close();

            // The new line starts with picked_total equal to plukket_now equal to antal, so its
            // rest is 0. lbn is not written, and wmsorderline_lbn and is_batch_defined are set to
            // 0.
            ContentValues values = new ContentValues();
            values.put("batchnr", batchnummer);
            values.put("picked_batchnr_exp", batch_expDate);
            values.put("scan_order", newOrder);
            values.put("picked_total", antal);
            values.put("wmsorderline_lbn", 0);
            values.put("is_batch_defined", 0);

            values.put("pluk_location", location);
            values.put("plukket_now", antal);
            values.put("pluk_product_id", pluk_rigtig_pluk_id);



            Uri insertUri = this.context.getContentResolver().insert(DataContract.PlukEntry.CONTENT_URI, values);
            long rowId = ContentUris.parseId(insertUri);

            if (rowId == -1)
                throw new SQLException();

        }

        // The source line is reduced on both the update-other path and the insert path, so the
        // quantity moves from source to target.
        if (reducePicklineRest)
            reducePickedLine(_plukkentry_id, antal);

        // The sample total is updated with antal after the table writes, including when the source
        // line was not reduced.
        PlukFragment.updateSamPluk(this.context, sampleId, antal);
    }

    /**
     * Reduce pick line total by the given quantity
     */
    public void reducePickedLine(long pluk_rigtigPlukID, double antal)
    {
        // Reads the line's current picked_total by pluk_id and writes back that value minus antal.
        // Example: 10 - 4 gives 6. If no row matches, nothing changes and no error is raised.
        Cursor cur =  this.context.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductPlukUri(),
                null, "pluk_id='" + pluk_rigtigPlukID+ "'"
                , null, null);

        if (cur != null &&
                cur.moveToFirst()) {

            double current_pluk_total_antal = cur.getDouble(cur.getColumnIndex("picked_total"));
            cur.close();
            double newPlukTotalAntal = current_pluk_total_antal - antal;

            ContentValues values = new ContentValues();
            values.put("picked_total", newPlukTotalAntal);

            if (this.context.getContentResolver().update(DataContract.PlukEntry.CONTENT_URI,
                    values, "pluk_id = " + pluk_rigtigPlukID, null) < 1)
                throw new SQLException();
        }
        else if (cur != null)
            cur.close();
    }

    /**
     * Get Current pick line rest
     */
    public double GetRest(long pluk_rigtigPlukID)
    {
        // Stays 0 when no line with this pluk_id is found.
        double rest = 0;

        Cursor cur = this.context.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductPlukUri(),
                null, "pluk_id='" + pluk_rigtigPlukID + "'"
                , null, null);

        if (cur != null &&
                cur.moveToFirst()) {
            // Example: a picked_total of 10 and a plukket_now of 4 give a rest of 6.
            rest = cur.getDouble(cur.getColumnIndex("picked_total")) - cur.getDouble(cur.getColumnIndex("plukket_now"));

        }
        if (cur != null)
            cur.close();

        return rest;
    }

    /***
     * Adds the given quantity to the picked amount of an existing pick line
     */

    public void UpdatePickedLine(long pluk_rigtigID, long pluk_id, double antal)
    {
        // The line must match both the product ID and pluk_id. Only plukket_now grows, so the rest
        // falls by antal. If nothing matches, no update is made.
        Cursor cur =  this.context.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductPlukUri(),
                null, "pluk_product_id='" + pluk_rigtigID + "' AND " +
                        "pluk_id= '" +  pluk_id + "'"
                , null, null);
        PickedLinesBLL pkbll = new PickedLinesBLL(this.context);
        int newOrder = pkbll.GetNextPickedLineOrder();

        if (cur != null &&
                cur.moveToFirst()
                ) {
            ContentValues values = new ContentValues();

            double currentPlukResult = cur.getDouble(cur.getColumnIndex("plukket_now"));
            cur.close();

            // Example: a plukket_now of 3 plus an antal of 2 gives 5, while picked_total is left
            // unchanged.
            values.put("plukket_now", currentPlukResult + antal);

            values.put("scan_order", newOrder);

            if (this.context.getContentResolver().update(DataContract.PlukEntry.CONTENT_URI,
                    values, "pluk_id = " + pluk_id, null) < 1)
                throw new SQLException();

        }
        else if (cur != null)
            cur.close();
    }
}
