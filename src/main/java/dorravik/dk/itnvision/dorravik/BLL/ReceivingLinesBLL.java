/*
 * Reads and clears receiving data through the content provider. GetProductsOutOfReceivingLines
 * turns each row of the joined product/receiving-plan query into a Product. In that Product, the
 * ordered quantity goes into antal and the received quantity into plukket, which is the same
 * mapping ReceivingPlanBLL.InsertReceivingPlan uses when it writes a plan row from a Product.
 * DeleteReceivingData empties the product, variance and receiving-plan tables, and
 * GetReceivingLineReceived sums the received quantity of one product's plan rows.
 */
package dorravik.dk.itnvision.dorravik.BLL;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.Product;
import dorravik.dk.itnvision.dorravik.model.Variance;

public class ReceivingLinesBLL {

    private Context context;

    public ReceivingLinesBLL(Context _context)
    {
        this.context = _context;
    }

    public ArrayList<Product> GetProductsOutOfReceivingLines(){
        ArrayList<Product> result = new ArrayList<>();

        // No selection or sort order is given, so every joined row is read in the provider's
        // default order.
        Cursor cursor = this.context.getContentResolver().query(
                DataContract.TilgangProductEntry.buildTilgangProductReceivingUri(), null, null, null, null);

        if (cursor != null) {
            // The cursor starts before the first row, so moveToNext visits every row. With no
            // rows, an empty list is returned.
            while (cursor.moveToNext()) {
                String varenr = cursor.getString(cursor.getColumnIndex("varenr"));
                String varenavn = cursor.getString(cursor.getColumnIndex("varenavn"));
                double antalOrdered = cursor.getDouble(cursor.getColumnIndex("receiving_plan_ordered"));
                double antal = cursor.getDouble(cursor.getColumnIndex("receiving_plan_qty"));
                String batchnr = cursor.getString(cursor.getColumnIndex("receiving_plan_batch"));
                String batchDate = cursor.getString(cursor.getColumnIndex("receiving_plan_batch_date"));
                String location = cursor.getString(cursor.getColumnIndex("receiving_plan_location"));
                String lager = cursor.getString(cursor.getColumnIndex("receiving_plan_warehouse"));
                long receivingLbn =  cursor.getLong(cursor.getColumnIndex("receiving_lbn"));
                long receivingPlanLbn =  cursor.getLong(cursor.getColumnIndex("receiving_plan_lbn"));
                String variance1 =  cursor.getString(cursor.getColumnIndex("var1"));
                String variance2 =  cursor.getString(cursor.getColumnIndex("var2"));

                Product product = new Product();
                product.setVarenr(varenr);
                product.setVarenavn(varenavn);
                // antal holds the ordered quantity and plukket the received quantity, so their
                // difference is the rest still to be received.
                product.setAntal(antalOrdered);
                product.setPlukket(antal);
                product.setBatchnr(batchnr);
                product.setBatch_ExpDate(batchDate);
                product.setLocation(location);
                product.setLager(lager);
                product.setReceiving_lbn(receivingLbn);
                product.setReceivingplan_lbn(receivingPlanLbn);

                ArrayList<Variance> variances = new ArrayList<>();

                // A null or blank variance becomes "Ingen varians", which is the same placeholder
                // UpsertReceivingPlan substitutes, so the two sides compare equal.
                variance1 = (variance1 == null || variance1.trim().length() == 0) ? "Ingen varians" : variance1;
                variance2 = (variance2 == null || variance2.trim().length() == 0) ? "Ingen varians" : variance2;

                // Each product gets exactly one Variance. No barcode is set on it.
                Variance tmpVariance = new Variance();
                tmpVariance.setVarianceOne(variance1);
                tmpVariance.setVarianceTwo(variance2);

                variances.add(tmpVariance);

                product.setVariances(variances);

                result.add(product);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * A null selection deletes every row. The product, variance and receiving-plan tables are
     * emptied in that order, and the deletes run outside any shared transaction.
     */
    public void DeleteReceivingData(){
        context.getContentResolver().delete(
                DataContract.TilgangProductEntry.CONTENT_URI, null, null);
        context.getContentResolver().delete(
                DataContract.TilgangProductVarianceEntry.CONTENT_URI, null, null);
        context.getContentResolver().delete(
                DataContract.ReceivingPlan.CONTENT_URI, null, null);
    }

    public double GetReceivingLineReceived(long tilgangProductId){
        // Sums receiving_plan_qty over all plan rows of the product. Example: rows with 3 and 5
        // give 8.
        Cursor cursor = this.context.getContentResolver().query(
                DataContract.ReceivingPlan.CONTENT_URI,
                new String[]{"SUM(receiving_plan_qty)"}, "tilgang_product_id = " + tilgangProductId, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            // When the product has no plan rows, SUM is NULL, which reads back as 0.
            return cursor.getDouble(0);
        }
        return 0;
    }
}
