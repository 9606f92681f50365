/*
 * Saves a received product through the app's content provider and then records a receiving plan
 * for it. UpsertProduct looks for an existing product row by receiving_lbn using
 * ProductDataByReceivingLBN. If a row is found, its _id is reused; otherwise InsertProduct maps
 * the Product's fields to columns and inserts a new row. Either way the row id goes to
 * ReceivingPlanBLL.InsertReceivingPlan. The Context given to the constructor supplies the
 * ContentResolver for every query and insert.
 */
package dorravik.dk.itnvision.dorravik.BLL;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.Product;
import dorravik.dk.itnvision.dorravik.model.Variance;

public class ReceivingProductBLL {

    private Context context;
    public ReceivingProductBLL(Context context){
        this.context = context;
    }

    public void UpsertProduct(Product p)
    {
        ReceivingPlanBLL rbll = new ReceivingPlanBLL(this.context);

        long receivingProductId;

        // Only the cursor's first row decides between reuse and insert; any further rows with the
        // same receiving_lbn are ignored.
        Cursor cursor = ProductDataByReceivingLBN(p.getReceiving_lbn());

        if (cursor != null && cursor.moveToNext()){
            // Reuse the existing product row
            receivingProductId = cursor.getLong(cursor.getColumnIndex("_id"));
        } else {

            // Insert
            receivingProductId = InsertProduct(p);

        }
        // The cursor is closed only after the id has been read, and the null check covers a
        // provider that returns no cursor.
        if (cursor != null)
            cursor.close();

        // This runs on both branches, so calling UpsertProduct twice with the same receiving_lbn
        // reuses one product row but calls InsertReceivingPlan twice.
        rbll.InsertReceivingPlan(p, receivingProductId);

    }

    public Cursor ProductDataByReceivingLBN(long receiving_lbn){
        // The long is written straight into the selection as digits, e.g. 1042 gives
        // "receiving_lbn = 1042".
        String selection = "receiving_lbn = " + receiving_lbn;
        Uri returnUri = DataContract.TilgangProductEntry.buildTilgangProductReceivingUri();
        // The caller owns the returned cursor and must close it, as UpsertProduct does.
        return this.context.getContentResolver().query(returnUri, null, selection, null, null, null);
    }

    public long InsertProduct(Product product){
        ContentValues cv = new ContentValues();

        cv.put("varenr", product.getVarenr());
        cv.put("varenavn", product.getVarenavn());
        cv.put("antal", product.getAntal());
        cv.put("stregkode", product.getStregkode());
        cv.put("has_batch", product.isHasBatch());
        cv.put("batch_nr", product.getBatchnr());
        cv.put("has_serienr", product.isHasSerienr());
        cv.put("serienr", product.getSerienr());
        cv.put("plukket", product.getPlukket());
        cv.put("colli_stregkode", product.getColliStregkode());
        cv.put("colli_in_antal", product.getColliIndAntal());
        cv.put("colli_out_antal", product.getColliUdAntal());
        cv.put("palle_stregkode", product.getPalleStregkode());
        cv.put("palle_total", product.getPalleAntal());
        cv.put("pluk_nummer", product.getPluknummer());
        cv.put("location", product.getLocation());
        cv.put("lager", product.getLager());
        cv.put("linienr", product.getLinienr());

        cv.put("pris", product.getPris());
        cv.put("countryofbirth", product.getCountryofbirth());
        cv.put("countryoffattening", product.getCountryoffattening());
        cv.put("countryofslaughter", product.getCountryofslaughter());
        cv.put("countryofcutting", product.getCountryofcutting());
        cv.put("weight", product.getWeight());

        cv.put("parent_lbn", product.getParent_lbn());
        cv.put("sample_id", product.getSamleID());
        cv.put("include_id", product.getIncludeID());
        cv.put("is_batch_def", product.isBatchDefined());
        cv.put("wmsorderline_lbn", product.getWmsorderlinier_lbn());
        // A missing expiry date is stored as an explicit SQL NULL in batchnr_exp.
        if (product.getBatch_ExpDate() == null)
            cv.putNull("batchnr_exp");
        else
            cv.put("batchnr_exp", product.getBatch_ExpDate());

        // At insert time, init_total is given the same quantity as antal.
        cv.put("init_total", product.getAntal());

        //Variance
        if (product.getVariances() != null && product.getVariances().size() > 0) {
            // Only the first variance is stored and any others are dropped; with no variances,
            // both var columns get placeholder text and variance_barcode is not set.
            Variance var = product.getVariances().get(0);
            cv.put("var1", var.getVarianceOne());
            cv.put("var2", var.getVarianceTwo());
            cv.put("variance_barcode", var.getBarcode());
        } else {
            cv.put("var1", "Ingen varians");
            cv.put("var2", "Ingen varians");
        }

        // The provider returns the new row's Uri, and parseId reads its trailing numeric segment,
        // e.g. a Uri ending in /5 gives 5.
        long ID = ContentUris.parseId(this.context.getContentResolver().insert(DataContract.TilgangProductEntry.CONTENT_URI, cv));
        // A negative id counts as a failed insert and is thrown as SQLiteException, so
        // UpsertProduct stops before any plan is recorded.
        if (ID < 0){
            throw new SQLiteException("Product with number" + product.getVarenr() + " was not inserted");
        }

        return ID;
    }
}
