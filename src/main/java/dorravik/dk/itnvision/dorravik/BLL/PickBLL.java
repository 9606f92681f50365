/*
 * Reads and clears the local picking data through the content resolver. One query URI returns
 * products joined with their pick lines, in pick id then product id order. getPickProducts maps
 * each row into a Product, and isEverythingPicked compares each row's ordered total with its
 * current picked amount. deletePickData empties three tables.
 */
package dorravik.dk.itnvision.dorravik.BLL;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.Product;
import dorravik.dk.itnvision.dorravik.model.Variance;

public class PickBLL {
    private Context context;

    public PickBLL(Context context){
        this.context = context;
    }

    /**
     * Returns one Product per row, or an empty list when the query returns no cursor.
     */
    public List<Product> getPickProducts(){
        List<Product> products = new ArrayList<>();

        Cursor c = context.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductPlukVarianceUri(),
                null, null, null,
                "plukket_products.pluk_id ASC, tilgang_products._id ASC ");

        if(c == null){
            return products;
        }

        // Rows are visited by index in the cursor's sort order, so the list keeps pick id then
        // product id order.
        for(int i=0;i<c.getCount();i++){
            c.moveToPosition(i);
            Product product = new Product();

            String barcode = "";
            c.getLong(0);

            int has_batch = c.getInt(c.getColumnIndex("has_batch"));

            // Only a stored value of exactly 1 counts as batch-managed.
            boolean hasBatch = has_batch == 1;

            String productNumber = c.getString(c.getColumnIndex("varenr"));
            String productTitle = c.getString(c.getColumnIndex("varenavn"));
            double amount = c.getDouble(c.getColumnIndex("picked_total"));
            double picked = c.getDouble(c.getColumnIndex("plukket_now"));
            barcode = c.getString(c.getColumnIndex("stregkode"));
            String cobdata = c.getString(c.getColumnIndex("countryofbirth"));
            String coffdata = c.getString(c.getColumnIndex("countryoffattening"));
            String cosdata = c.getString(c.getColumnIndex("countryofslaughter"));
            String coccdata = c.getString(c.getColumnIndex("countryofcutting"));
            double weightdata = c.getDouble(c.getColumnIndex("weight"));
            String pluklocation = c.getString(c.getColumnIndex("pluk_location"));
            long wmslinier_lbn = c.getLong(c.getColumnIndex("lbn"));
            int wmslinier_linienr = c.getInt(c.getColumnIndex("linienr"));
            long parentLBN = c.getLong(c.getColumnIndex("parent_lbn"));
            String varenrsamplescanned_value = c.getString(c.getColumnIndex("sample_id"));
            String varenrscannum = c.getString(c.getColumnIndex("include_id"));
            String tempBatchnr = c.getString(c.getColumnIndex("batchnr"));
            int isBatchDefined = c.getInt(c.getColumnIndex("is_batch_defined"));
            String batch_expdate = c.getString(c.getColumnIndex("picked_batchnr_exp"));
            long wmsorderlinier_lbn = c.getLong(c.getColumnIndex("wmsorderline_lbn"));

            // Each Product gets a list holding exactly one Variance, built from the row's var1 and
            // var2.
            List<Variance> variances = new ArrayList<>();
            String var1 = c.getString(c.getColumnIndex("var1"));
            String var2 = c.getString(c.getColumnIndex("var2"));
            Variance variance = new Variance();
            variance.setVarianceOne(var1);
            variance.setVarianceTwo(var2);
            variances.add(variance);

            product.setVarenavn(productTitle);
            product.setVarenr(productNumber);
            product.setAntal(amount);
            product.setPlukket(picked);
            product.setStregkode(barcode);
            product.setCountryofbirth(cobdata);
            product.setCountryoffattening(coffdata);
            product.setCountryofslaughter(cosdata);
            product.setCountryofcutting(coccdata);
            product.setLocation(pluklocation);
            product.setWeight(weightdata);
            product.setBatchnr(tempBatchnr);
            product.setLbn(wmslinier_lbn);
            product.setLinienr(wmslinier_linienr);
            product.setSamleID(varenrsamplescanned_value);
            product.setIncludeID(varenrscannum);
            product.setVariances(variances);
            product.setHasBatch(hasBatch);
            product.setParent_lbn(parentLBN);
            // Only a stored value of exactly 1 marks the batch as defined.
            product.setBatchDefined(isBatchDefined == 1);
            product.setBatch_ExpDate(batch_expdate);
            product.setWmsorderlinier_lbn(wmsorderlinier_lbn);
            products.add(product);

        }
        c.close();
        return products;
    }

    /**
     * Returns true only when each row's picked amount equals its ordered total. Example: total 5
     * with 3 picked gives false, and 5 with 6 picked also gives false. A null cursor gives false,
     * and an empty result gives true.
     */
    public boolean isEverythingPicked(){
        Cursor c = context.getContentResolver().query(DataContract.TilgangProductEntry.buildTilgangProductPlukVarianceUri(),
                null, null, null,
                "plukket_products.pluk_id ASC, tilgang_products._id ASC ");

        if(c == null){
            return false;
        }

        for(int i=0;i<c.getCount();i++) {
            if (c.moveToPosition(i)) {
                double amount = c.getDouble(c.getColumnIndex("picked_total"));
                double picked = c.getDouble(c.getColumnIndex("plukket_now"));

                // The two comparisons together test for inequality. The cursor is closed before
                // the early return.
                if (amount > picked || picked > amount) {
                    c.close();
                    return false;
                }
            }
        }

        c.close();
        return true;
    }

    /**
     * Passes no selection to each delete, so no row filter is applied to any of the three URIs.
     */
    public void deletePickData(){
        context.getContentResolver().delete(DataContract.TilgangProductEntry.CONTENT_URI, null, null);
        context.getContentResolver().delete(DataContract.PlukEntry.CONTENT_URI, null, null);
        context.getContentResolver().delete(DataContract.SamPlukProductEntry.CONTENT_URI, null, null);
    }

}
