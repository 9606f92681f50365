/*
 * Keeps receiving plan rows for products. receiving_plan_ordered is the planned quantity and
 * receiving_plan_qty the received one, and their difference is the rest. Reads use the joined
 * product/receiving URI, while writes go to ReceivingPlan.CONTENT_URI and are keyed by
 * receiving_plan_id. Each insert or update of a plan row's received quantity stamps it with a
 * scan_order one above the table-wide maximum. The hasLocations setting decides whether a newly
 * split row copies receiving_lbn from its source row.
 */
package dorravik.dk.itnvision.dorravik.BLL;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.Product;

public class ReceivingPlanBLL {
    private Context context;
    /**
     * Read once in the constructor, so a running instance does not see later changes to the
     * setting.
     */
    private boolean hasLocations;

    SharedPreferences settings;
    public ReceivingPlanBLL(Context _context)
    {
        this.context = _context;
        // Reads the app-private "user_preferences" file, and hasLocations defaults to false when
        // it is unset.
        settings = this.context.getSharedPreferences("user_preferences",
                Context.MODE_PRIVATE);
        hasLocations = settings.getBoolean("hasLocations", false);
    }

    /**
     * Returns the highest scan_order in the plan table plus one. An empty table gives NULL, which
     * reads back as 0, so the first order is 1.
     */
    public int GetNextReceivingPlanOrder(){

        Cursor cursor = context.getContentResolver().query(DataContract.ReceivingPlan.CONTENT_URI,
                new String[]{"MAX(scan_order)"}, null, null, null);

        int maxScanOrder = 0;
        if (cursor != null && cursor.moveToFirst()) {
            maxScanOrder = cursor.getInt(0);
        }
        if (cursor != null)
            cursor.close();

        return maxScanOrder + 1;
    }

    /**
     * Moves qty from the receivingPlanID row to the row of this product with the same variances,
     * batch and location, or to a new row when there is none. The source row is then reduced.
     * variance1 and variance2 must be non-null because trim is called on them.
     */
    public void UpsertReceivingPlan(long tilgangProductID, long receivingPlanID, String variance1, String variance2, String batchNr, String batchDate, String warehouse, String location, double qty) {
        if (variance1.trim().length() == 0)
            variance1= "Ingen varians";
        if (variance2.trim().length() == 0)
            variance2= "Ingen varians";

        boolean reducePlan = true;

        long plan_id = -1;

        // String.valueOf turns a null batch or location into the text "null" for the comparison.
        Cursor cur =  this.context.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductReceivingUri(),
                null, "tilgang_product_id='" + tilgangProductID + "' AND " +
                        "var1= ? AND " +
                        "var2= ? AND " +
                        "receiving_plan_batch= ? AND " +
                        "receiving_plan_location= ?"

                , new String[]{variance1, variance2, String.valueOf(batchNr), String.valueOf(location)}, null);
        // The order is computed once, before the branch, so both the update path and the insert
        // path use it.
        ReceivingPlanBLL plbll = new ReceivingPlanBLL(this.context);
        int newOrder = plbll.GetNextReceivingPlanOrder();

        if (cur != null &&
                cur.moveToFirst()
                ) {
            plan_id = cur.getLong(cur.getColumnIndex("receiving_plan_id"));

            ContentValues values = new ContentValues();


            double currentReceivingPlanQty = cur.getDouble(cur.getColumnIndex("receiving_plan_qty"));
            cur.close();


            // For a different row, ordered is raised to the new received quantity, leaving that
            // row's rest at 0. Example: source 10/0 and target qty 2 with qty 4 gives a target of
            // 6/6 and a source ordered of 6.
            if (plan_id != receivingPlanID) {
                values.put("receiving_plan_ordered", currentReceivingPlanQty + qty);
            } else {
                // same line as the source: nothing to reduce
                reducePlan = false;
            }

            values.put("receiving_plan_qty", currentReceivingPlanQty + qty);
            values.put("scan_order", newOrder);

            if (this.context.getContentResolver().update(DataContract.ReceivingPlan.CONTENT_URI,
                    values, "receiving_plan_id = " + plan_id, null) < 1)
                throw new SQLException();
        } else {
            if (cur != null)
                cur.close();

            // The new row starts with ordered equal to received equal to qty, so its rest is 0.
            // receiving_plan_lbn is not written.
            ContentValues values = new ContentValues();
            values.put("receiving_plan_batch", batchNr);
            values.put("receiving_plan_batch_date", batchDate);
            values.put("receiving_plan_ordered", qty);
            values.put("receiving_plan_qty", qty);
            values.put("tilgang_product_id", tilgangProductID);
            values.put("receiving_plan_warehouse", warehouse);
            values.put("receiving_plan_location", location);
            values.put("scan_order", newOrder);
            // receiving_lbn is copied from the source row only when hasLocations is set.
            // GetReceivingLbn gives 0 when the source row is not found.
            if(hasLocations) {
                values.put("receiving_lbn", GetReceivingLbn(receivingPlanID));
            }

            Uri insertUri = this.context.getContentResolver().insert(DataContract.ReceivingPlan.CONTENT_URI, values);
            long rowId = ContentUris.parseId(insertUri);

            if (rowId == -1)
                throw new SQLException();
        }
        // The source row's ordered quantity is lowered on both the update-other path and the
        // insert path.
        if (reducePlan)
            reduceReceivingPlan(receivingPlanID, qty);
    }

    /**
     * Adds qty to the received quantity of the row matching both IDs, leaving ordered as it is so
     * the rest falls by qty. If nothing matches, no change is made.
     */
    public void UpdateReceivingPlan(long tilgangProductId, long receivingPlanId, double qty){
        Cursor cur =  this.context.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductReceivingUri(),
                null, "tilgang_product_id='" + tilgangProductId + "' AND " +
                        "receiving_plan_id= '" +  receivingPlanId + "'"
                , null, null);
        ReceivingPlanBLL plbll = new ReceivingPlanBLL(this.context);
        int newOrder = plbll.GetNextReceivingPlanOrder();

        if (cur != null &&
                cur.moveToFirst()) {
            long plan_id = cur.getLong(cur.getColumnIndex("receiving_plan_id"));

            ContentValues values = new ContentValues();

            double currentPlukResult = cur.getDouble(cur.getColumnIndex("receiving_plan_qty"));

            values.put("receiving_plan_qty", currentPlukResult + qty);
            values.put("scan_order", newOrder);

            if (this.context.getContentResolver().update(DataContract.ReceivingPlan.CONTENT_URI,
                    values, "receiving_plan_id = " + plan_id, null) < 1)
                throw new SQLException();
        }
    }

    /**
     * Writes ordered minus qty back to the row. Example: 10 - 4 gives 6. If the row is missing,
     * nothing happens.
     */
    public void reduceReceivingPlan(long receivingPlanId, double qty){
        Cursor cur =  this.context.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductReceivingUri(),
                null, "receiving_plan_id='" + receivingPlanId + "'"
                , null, null);

        if (cur != null &&
                cur.moveToFirst()) {

            double ordered = cur.getDouble(cur.getColumnIndex("receiving_plan_ordered"));
            double newOrdered = ordered - qty;
            cur.close();

            ContentValues values = new ContentValues();
            values.put("receiving_plan_ordered", newOrdered);

            if (this.context.getContentResolver().update(DataContract.ReceivingPlan.CONTENT_URI,
                    values, "receiving_plan_id = " + receivingPlanId, null) < 1)
                throw new SQLException();
        }
    }

    /**
     * Returns ordered minus received for the plan row, or 0 if there is no such row. Example: 10 -
     * 6 gives 4.
     */
    public double GetRest(long receivingPlanId){
        double rest = 0;

        Cursor cur = this.context.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductReceivingUri(),
                null, "receiving_plan_id='" + receivingPlanId + "'"
                , null, null);

        if (cur != null &&
                cur.moveToFirst()) {
            rest = cur.getDouble(cur.getColumnIndex("receiving_plan_ordered")) - cur.getDouble(cur.getColumnIndex("receiving_plan_qty"));

        }

        return rest;
    }

    /**
     * Returns the receiving_lbn of the plan row, or 0 when the row is not found.
     */
    public long GetReceivingLbn(long receivingPlanId){
        Cursor cur = this.context.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductReceivingUri(),
                null, "receiving_plan_id='" + receivingPlanId + "'"
                , null, null);

        if (cur != null &&
                cur.moveToFirst()) {
           long receivingLbn = cur.getLong(cur.getColumnIndex("receiving_lbn"));
           cur.close();
           return receivingLbn;
        }
        return 0;
    }

    /**
     * Writes a plan row from a Product, putting antal into ordered and plukket into received, the
     * same mapping GetProductsOutOfReceivingLines reads back. It returns the new row ID.
     */
    public long InsertReceivingPlan(Product product, long tilgangProductId){

        ContentValues values = new ContentValues();

        values.put("receiving_plan_batch", product.getBatchnr());

        // With no expiry date, the batch date is stored as SQL NULL.
        if (product.getBatch_ExpDate() == null) {
            values.putNull("receiving_plan_batch_date");
        } else {
            values.put("receiving_plan_batch_date", product.getBatch_ExpDate());
        }


        ReceivingPlanBLL plbll = new ReceivingPlanBLL(this.context);
        int newOrder = plbll.GetNextReceivingPlanOrder();

        values.put("receiving_plan_location", product.getLocation());
        values.put("receiving_plan_warehouse", product.getLager());
        values.put("receiving_plan_ordered", product.getAntal());
        values.put("receiving_plan_qty", product.getPlukket());
        values.put("receiving_plan_lbn", product.getReceivingplan_lbn());
        values.put("receiving_lbn", product.getReceiving_lbn());
        values.put("tilgang_product_id", tilgangProductId);
        values.put("scan_order", newOrder);

        Uri insertUri  = context.getContentResolver().insert(DataContract.ReceivingPlan.CONTENT_URI, values);

        // An ID of -1 means the provider gave back no row ID, and the method throws.
        if(ContentUris.parseId(insertUri) == -1)
            throw new SQLiteException("Product with number"  +product.getVarenr() + " pluk was not inserted");

        return ContentUris.parseId(insertUri);
    }

}
