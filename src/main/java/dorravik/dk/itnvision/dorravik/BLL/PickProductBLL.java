/*
 * Stores one product row through the app's content provider and then creates that product's first
 * pick line through PickedLinesBLL, so a product and its pick line are always created together.
 * The only state is the Context held by the instance, which is used to reach the ContentResolver.
 * The new product row ID is returned to the caller, and it is also written into the pick line as
 * pluk_product_id, which is how later pick-line queries find their product.
 */
package dorravik.dk.itnvision.dorravik.BLL;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.Product;
import dorravik.dk.itnvision.dorravik.model.Variance;

public class PickProductBLL {

    private Context context;

    public PickProductBLL(Context _context)
    {
        this.context = _context;
    }

    /**
     * Insert product
     * insert single product with relevant pluk variables (scanned colly etc) and its pick line, returns product ID
     */
    public long insertProduct( Product product) {

        // Each key must match a column of the product table, because the provider inserts these
        // values under those names.
        ContentValues values = new ContentValues();
        values.put("varenr", product.getVarenr());
        values.put("varenavn", product.getVarenavn());
        values.put("antal", product.getAntal());
        values.put("stregkode", product.getStregkode());
        values.put("has_batch",product.isHasBatch());
        values.put("batch_nr",product.getBatchnr());
        values.put("has_serienr",product.isHasSerienr());
        values.put("serienr",product.getSerienr());
        values.put("plukket",product.getPlukket());
        values.put("colli_stregkode",product.getColliStregkode());
        values.put("colli_in_antal",product.getColliIndAntal());
        values.put("colli_out_antal",product.getColliUdAntal());
        values.put("palle_stregkode",product.getPalleStregkode());
        values.put("palle_total",product.getPalleAntal());
        values.put("pluk_nummer",product.getPluknummer());
        values.put("location",product.getLocation());
        values.put("lager",product.getLager());
        values.put("linienr",product.getLinienr());
        values.put("pris",product.getPris());
        values.put("countryofbirth",product.getCountryofbirth());
        values.put("countryoffattening",product.getCountryoffattening());
        values.put("countryofslaughter",product.getCountryofslaughter());
        values.put("countryofcutting",product.getCountryofcutting());
        values.put("weight",product.getWeight());
        values.put("parent_lbn",product.getParent_lbn());
        values.put("sample_id",product.getSamleID());
        values.put("include_id",product.getIncludeID());
        values.put("is_batch_def",product.isBatchDefined());
        values.put("wmsorderline_lbn", product.getWmsorderlinier_lbn());

        // With no expiry date, batchnr_exp is written as SQL NULL rather than being left out of
        // the insert.
        if (product.getBatch_ExpDate() == null) {
            values.putNull("batchnr_exp");
        } else {
            values.put("batchnr_exp", product.getBatch_ExpDate());
        }

        // init_total receives the same quantity as antal, which keeps a copy of the starting
        // quantity.
        values.put("init_total", product.getAntal());

        // Only the first variance is stored. With a null or empty list, var1 and var2 get the
        // placeholder "Ingen varians" and no variance_barcode is written. The same placeholder is
        // substituted for blank variances in UpsertPickedLine, so that method's var1/var2 match
        // still finds these rows.
        if (product.getVariances() != null && product.getVariances().size() > 0) {
            Variance variance = product.getVariances().get(0);
            values.put("var1", variance.getVarianceOne());
            values.put("var2", variance.getVarianceTwo());
            values.put("variance_barcode", variance.getBarcode());
        } else {
            values.put("var1", "Ingen varians");
            values.put("var2", "Ingen varians");
        }

        Uri insertUri = this.context.getContentResolver().insert(DataContract.TilgangProductEntry.CONTENT_URI, values);
        // parseId reads the ID from the last path segment of the returned URI.
        long rowId = ContentUris.parseId(insertUri);

        if(rowId < 0)
            throw new SQLiteException("Product with number"  +product.getVarenr() + " was not inserted");

        // The product row already exists at this point, and the pick line is linked to it through
        // rowId.
        PickedLinesBLL plukBll = new PickedLinesBLL(this.context);
        plukBll.InsertPickLine(product, rowId);

        return rowId;
    }

    /**
     * Get pick line
     */
    public void GetPickLine (String sampleId, String location)
    {

    }

    /**
     * Get pick line
     */
    public void GetPickLine (String sampleId, String location, String batchnr)
    {

    }



}
