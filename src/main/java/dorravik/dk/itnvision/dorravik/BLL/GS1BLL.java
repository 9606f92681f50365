/*
 * Turns a scanned barcode into a ScannedBarcodeData for either goods receiving or picking. When
 * the symbology identifier is ]C1, the AIM identifier for GS1-128, the data is consumed as a chain
 * of GS1 application identifiers. Fixed-length identifiers are cut at known widths, batch and
 * quantity run up to a group separator, and each GTIN is looked up at once in the local product
 * tables through the content resolver. Other symbologies are looked up as a whole. Truncated data
 * or a lookup miss makes the handle methods return null.
 */
package dorravik.dk.itnvision.dorravik.BLL;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dorravik.dk.itnvision.dorravik.data.DataContract;
import dorravik.dk.itnvision.dorravik.model.ScannedBarcodeData;

public class GS1BLL{

    private Context context;

    public GS1BLL(Context context){
        this.context = context;
    }

    /**
     * Example: "0105701234567892" + "10AB12" with symbology ]C1. The first 16 characters are AI
     * 01, and GTIN "05701234567892" is looked up. That leaves "10AB12", which has no separator, so
     * the batch becomes "AB12" and the loop ends. The original scan text is stored before parsing,
     * because the local variable is cut down as it is consumed.
     */
    public ScannedBarcodeData handleReceivingBarcode(String barcode, String symbology){

        ScannedBarcodeData scannedBarcodeData = new ScannedBarcodeData();
        scannedBarcodeData.setBarcode(barcode);

        try {
            // A null symbology throws inside this try and so yields null.
            if(symbology.equals("]C1")){

                scannedBarcodeData.setGS1Code(true);

                // Each case removes its identifier and value from the front of the string. The
                // loop ends when nothing is left or an unknown identifier empties it.
                while (barcode.length() > 0) {
                    // Every identifier handled here has two digits. A leftover of one character
                    // makes substring throw, and the method returns null.
                    String ai = barcode.substring(0, 2); //get the leading 2 digits

                    SimpleDateFormat sdf;
                    String datoString;
                    Date resultDate;

                    switch (ai) {
                        case "00": //SSCC Serial Shipping Container Code
                            // AI 00 carries 18 digits, so 2 + 18 = 20 characters are skipped
                            // without storing the SSCC.
                            barcode = barcode.substring(20);
                            break;
                        case "01": //GTIN
                            // Characters 2 to 15 are the 14-digit GTIN. The lookup runs now, so
                            // product fields are filled before any later identifier is read, and a
                            // GTIN not found aborts the whole parse.
                            findScannedReceivingBarcodeData(scannedBarcodeData, barcode.substring(2, 16));
                            barcode = barcode.substring(16);
                            break;
                        case "02": // GTIN ev flere
                            // AI 02 is treated the same as AI 01.
                            findScannedReceivingBarcodeData(scannedBarcodeData, barcode.substring(2, 16));
                            barcode = barcode.substring(16);
                            break;
                        case "20": // Attribut - Måske ikke en del af spec?
                            // AI 20 has a two-digit value, so four characters are dropped.
                            barcode = barcode.substring(4);
                            break;
                        case "15":
                            String xAp = barcode.substring(2, 4);
                            String mAp = barcode.substring(4, 6);
                            String dAp = barcode.substring(6, 8);

                            // The two-digit year is assumed to fall in the 2000s. Example:
                            // "15250331" gives "2025-03-31".
                            xAp = String.valueOf(Integer.parseInt(xAp) + 2000);
                            datoString = xAp + "-" + mAp + "-" + dAp; //Expiration date
                            try {
                                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                resultDate = sdf.parse(datoString);
                                // Stores Date.toString() text, not the yyyy-MM-dd string built
                                // above.
                                scannedBarcodeData.setBatchExpiryDate(resultDate.toString());
                            } catch (Exception ex) {
                                //failure expiry
                            } finally {
                                // Runs even when the date does not parse, so the loop still moves
                                // past the 8 characters instead of reading them again.
                                barcode = barcode.substring(8);
                            }
                            break;
                        case "10": //Batch nummer
                            String batchnr = "";
                            int index_of_delimeter = -1;
                            // Char 29 is the ASCII group separator that ends a variable-length GS1
                            // field. A NUL character is accepted as a fallback separator.
                            index_of_delimeter = barcode.indexOf((char) 29);
                            if (index_of_delimeter == -1) {
                                index_of_delimeter = barcode.indexOf((char) 0);
                            }

                            // The index can't be 0 because position 0 holds the AI. A value of -1
                            // means no separator, so the batch runs to the end of the data.
                            if (index_of_delimeter > 0) {
                                batchnr = barcode.substring(2, index_of_delimeter);
                                barcode = barcode.substring(index_of_delimeter + 1);
                            } else {
                                batchnr = barcode.substring(2, barcode.length());
                                barcode = "";
                            }

                            scannedBarcodeData.setBatch(batchnr);
                            break;
                        case "37": //Quantity
                            // Reuses the batchnr variable declared in case "10", in the same
                            // switch block, to hold the quantity text.
                            batchnr = "";
                            index_of_delimeter = -1;
                            index_of_delimeter = barcode.indexOf((char) 29);
                            if (index_of_delimeter == -1) {
                                index_of_delimeter = barcode.indexOf((char) 0);
                            }

                            if (index_of_delimeter > 0) {
                                batchnr = barcode.substring(2, index_of_delimeter);
                                barcode = barcode.substring(index_of_delimeter + 1);

                            } else {
                                batchnr = barcode.substring(2, barcode.length());
                                barcode = "";

                            }

                            try {
                                // Example: "3712" leaves "12", which becomes 12.0. Text that is
                                // not a number leaves the quantity unset, but parsing continues.
                                Double qty = Double.parseDouble(batchnr);
                                scannedBarcodeData.setQty(qty);
                            } catch (Exception ex) {
                                //failure quantity
                            }
                            break;
                        default: //Unknown application identifier, stop parsing
                            // Any identifier not listed above ends parsing. That includes AI 17 in
                            // this receiving variant. Fields already filled are kept.
                            barcode = "";
                            break;
                    }
                }
            }
            else{
                // Non-GS1 scans use the whole text as the lookup key.
                findScannedReceivingBarcodeData(scannedBarcodeData, barcode);
            }
            return scannedBarcodeData;
        }
        catch (Exception ex) {
            return null;
        }

    }

    /**
     * Same parsing as handleReceivingBarcode, with two differences: the date comes from AI 17
     * instead of AI 15, and GTINs are looked up against the pick lines.
     */
    public ScannedBarcodeData handlePickLineBarcode(String barcode, String symbology){

        ScannedBarcodeData scannedBarcodeData = new ScannedBarcodeData();
        scannedBarcodeData.setBarcode(barcode);

        try{
            if (symbology.equals("]C1")) {
                scannedBarcodeData.setGS1Code(true);
                while (barcode.length() > 0) {
                    String ai = barcode.substring(0, 2); //get the leading 2 digits

                    SimpleDateFormat sdf;
                    String datoString;
                    Date resultDate;

                    switch (ai) {
                        case "00": //SSCC Serial Shipping Container Code
                            barcode = barcode.substring(20);
                            break;
                        case "01": //GTIN
                            findScannedPickLineBarcodeData(scannedBarcodeData, barcode.substring(2, 16));
                            barcode = barcode.substring(16);
                            break;
                        case "02": // GTIN ev flere
                            findScannedPickLineBarcodeData(scannedBarcodeData, barcode.substring(2, 16));
                            barcode = barcode.substring(16);
                            break;
                        case "20": // Attribut - Måske ikke en del af spec?
                            barcode = barcode.substring(4);
                            break;
                        // AI 17 is handled here where the receiving variant handles AI 15. The
                        // date arithmetic is the same.
                        case "17":
                            String xAp = barcode.substring(2, 4);
                            String mAp = barcode.substring(4, 6);
                            String dAp = barcode.substring(6, 8);

                            xAp = String.valueOf(Integer.parseInt(xAp) + 2000);
                            datoString = xAp + "-" + mAp + "-" + dAp; //Expiration date
                            try {
                                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                resultDate = sdf.parse(datoString);
                                scannedBarcodeData.setBatchExpiryDate(resultDate.toString());
                            } catch (Exception ex) {
                                //failure expiry
                            } finally {
                                barcode = barcode.substring(8);
                            }
                            break;
                        case "10": //Batch nummer
                            String batchnr = "";
                            int index_of_delimeter = -1;
                            index_of_delimeter = barcode.indexOf((char) 29);
                            if (index_of_delimeter == -1) {
                                index_of_delimeter = barcode.indexOf((char) 0);
                            }

                            if (index_of_delimeter > 0) {
                                batchnr = barcode.substring(2, index_of_delimeter);
                                barcode = barcode.substring(index_of_delimeter + 1);
                            } else {
                                batchnr = barcode.substring(2, barcode.length());
                                barcode = "";
                            }
                            scannedBarcodeData.setBatch(batchnr);
                            break;
                        case "37": //Quantity
                            batchnr = "";
                            index_of_delimeter = -1;
                            index_of_delimeter = barcode.indexOf((char) 29);
                            if (index_of_delimeter == -1) {
                                index_of_delimeter = barcode.indexOf((char) 0);
                            }

                            if (index_of_delimeter > 0) {
                                batchnr = barcode.substring(2, index_of_delimeter);
                                barcode = barcode.substring(index_of_delimeter + 1);
                            } else {
                                batchnr = barcode.substring(2, barcode.length());
                                barcode = "";
                            }

                            try {
                                Double qty = Double.parseDouble(batchnr);
                                scannedBarcodeData.setQty(qty);
                            } catch (Exception ex) {
                                //failure quantity
                            }
                            break;
                        default: //Unknown application identifier, stop parsing
                            barcode = "";
                            break;
                    }
                }
            }
            else{
                findScannedPickLineBarcodeData(scannedBarcodeData, barcode);
            }
            return scannedBarcodeData;
        }
        catch (Exception ex){
            return null;
        }
    }

    /**
     * Fills product details from the first receiving-plan row whose product matches the code. It
     * throws when nothing matches, and that exception ends the caller's parse with null.
     */
    public void findScannedReceivingBarcodeData(ScannedBarcodeData scannedBarcodeData, String barcode) throws Exception{

        // sqlEscapeString returns the value already wrapped in single quotes, with embedded quotes
        // doubled. That is why it is concatenated below without quotes of its own.
        String escapedBarcode = DatabaseUtils.sqlEscapeString(barcode);

        // The code may match the product number or any of four barcode columns. Only plan rows
        // with a nonzero ordered quantity count. The sort order decides which row wins when
        // several match.
        Cursor c = context.getContentResolver().query(
                DataContract.TilgangProductEntry.buildTilgangProductReceivingUri(),
                null,
                "(tilgang_products.varenr = "+escapedBarcode
                        +" OR "+"tilgang_products.stregkode = "+escapedBarcode
                        +" OR "+"tilgang_products.colli_stregkode = "+escapedBarcode
                        +" OR "+"tilgang_products.variance_barcode = "+escapedBarcode
                        +" OR "+"tilgang_products.palle_stregkode = "+escapedBarcode
                        +") AND receiving_plan_products.receiving_plan_ordered <> 0",
                null,
                "receiving_plan_products.scan_order ASC, tilgang_products._id ASC ");

        // Only the first row is read. Further matches are ignored.
        if(c!=null && c.moveToFirst()){
            /*
               Get all barcodes for the product
            */
            String colliBarcode = c.getString(c.getColumnIndex("colli_stregkode"));
            String palleBarcode = c.getString(c.getColumnIndex("palle_stregkode"));
            String productBarcode = c.getString(c.getColumnIndex("stregkode"));
            String varianceBarcode = c.getString(c.getColumnIndex("variance_barcode"));
            String productNumber = c.getString(c.getColumnIndex("varenr"));
            String productName = c.getString(c.getColumnIndex("varenavn"));
            String varianceOne = c.getString(c.getColumnIndex("var1"));
            String varianceTwo = c.getString(c.getColumnIndex("var2"));
            long productId = c.getLong(c.getColumnIndex("_id"));
            // Ties the result to the receiving-plan line, not only to the product.
            long productReceivingPlanId = c.getLong(c.getColumnIndex("receiving_plan_id"));
            double colliIn = c.getDouble(c.getColumnIndex("colli_in_antal"));
            double palleCount = c.getDouble(c.getColumnIndex("palle_total"));
            int has_batch = c.getInt(c.getColumnIndex("has_batch"));

            scannedBarcodeData.setColliIn(colliIn);
            scannedBarcodeData.setPalleCount(palleCount);
            scannedBarcodeData.setProductID(productId);
            scannedBarcodeData.setProductReceivingPlanID(productReceivingPlanId);

            scannedBarcodeData.setProductNumber(productNumber);
            scannedBarcodeData.setProductName(productName);
            scannedBarcodeData.setVarianceOne(varianceOne);
            scannedBarcodeData.setVarianceTwo(varianceTwo);

            // Each flag is tested on its own. A code stored in several columns sets several flags,
            // unlike the else-if chain in the pick lookup.
            if (barcode.equals(colliBarcode)) {
                scannedBarcodeData.setColliCode(true);
            }

            if (barcode.equals(palleBarcode)) {
                scannedBarcodeData.setPalleCode(true);
            }

            if (barcode.equals(productBarcode)) {
                scannedBarcodeData.setProductCode(true);
            }

            if (barcode.equals(varianceBarcode)) {
                scannedBarcodeData.setVariance(true);
                scannedBarcodeData.setHasVariance(true); //Will naively assume that any variance barcode has a variance
            }

            //Check if the product contains varianceOne
            scannedBarcodeData.setHasVariance(varianceOne != null && varianceOne.trim().length() != 0 && !varianceOne.equals("Ingen varians"));
            // Only a stored value of exactly 1 counts as batch-managed.
            scannedBarcodeData.setHasBatch(has_batch == 1);
            c.close();
        }
        else{
            if (c != null)
                c.close();
            // The message is shown nowhere here. The handle methods catch this exception and
            // return null.
            throw new Exception("Produkt findes ikke!");
        }
    }

    /**
     * Pick-side counterpart of the receiving lookup. It reads rows joined to pick lines whose
     * picked_total is nonzero, and it also copies batch, expiry date and location from that row.
     */
    public void findScannedPickLineBarcodeData(ScannedBarcodeData scannedBarcodeData, String barcode) throws Exception{
        String escapedBarcode = DatabaseUtils.sqlEscapeString(barcode);

        //Check if barcode exists as a product in the list.
        Cursor c = context.getContentResolver().query(
                DataContract.TilgangProductEntry.buildTilgangProductPlukUri(),
                null,
                "(tilgang_products.varenr = "+escapedBarcode
                        +" OR "+"tilgang_products.stregkode = "+escapedBarcode
                        +" OR "+"tilgang_products.colli_stregkode = "+escapedBarcode
                        +" OR "+"tilgang_products.variance_barcode = "+escapedBarcode
                        +" OR "+"tilgang_products.palle_stregkode = "+escapedBarcode
                        +" ) AND plukket_products.picked_total <> 0",
                null,
                "plukket_products.scan_order ASC, tilgang_products._id ASC ");

        //Take the first matching product in the list.
        if(c!=null && c.moveToFirst()){
            /*
                Get all barcodes for the product
             */
            String colliBarcode = c.getString(c.getColumnIndex("colli_stregkode"));
            String palleBarcode = c.getString(c.getColumnIndex("palle_stregkode"));
            String productBarcode = c.getString(c.getColumnIndex("stregkode"));
            String varianceBarcode = c.getString(c.getColumnIndex("variance_barcode"));
            String productNumber = c.getString(c.getColumnIndex("varenr"));
            String productName = c.getString(c.getColumnIndex("varenavn"));
            String varianceOne = c.getString(c.getColumnIndex("var1"));
            String varianceTwo = c.getString(c.getColumnIndex("var2"));
            long productId = c.getLong(c.getColumnIndex("_id"));
            long pickingPlanId = c.getLong(c.getColumnIndex("pluk_id"));
            String location = c.getString(c.getColumnIndex("pluk_location"));
            String batchNo = c.getString(c.getColumnIndex("batchnr"));
            String expiryDate = c.getString(c.getColumnIndex("picked_batchnr_exp"));

            double colliOut = c.getDouble(c.getColumnIndex("colli_out_antal"));
            double palleCount = c.getDouble(c.getColumnIndex("palle_total"));
            int has_batch = c.getInt(c.getColumnIndex("has_batch"));
            // Closed as soon as the values are copied, before the result is filled.
            c.close();


            scannedBarcodeData.setColliOut(colliOut);
            scannedBarcodeData.setPalleCount(palleCount);
            scannedBarcodeData.setProductID(productId);
            scannedBarcodeData.setProductPickedID(pickingPlanId);

            scannedBarcodeData.setProductNumber(productNumber);
            scannedBarcodeData.setProductName(productName);
            scannedBarcodeData.setVarianceOne(varianceOne);
            scannedBarcodeData.setVarianceTwo(varianceTwo);
            // These values overwrite any batch or expiry already parsed from an earlier
            // identifier. An AI 10 or 17 that comes after the GTIN overwrites them again with the
            // scanned values.
            scannedBarcodeData.setBatch(batchNo);
            scannedBarcodeData.setBatchExpiryDate(expiryDate);
            scannedBarcodeData.setLocation(location);

            // Only the first match in the order colli, pallet, product, variance sets its flag.
            if (barcode.equals(colliBarcode)) {
                scannedBarcodeData.setColliCode(true);
            }

            else if (barcode.equals(palleBarcode)) {
                scannedBarcodeData.setPalleCode(true);
            }

            else if (barcode.equals(productBarcode)) {
                scannedBarcodeData.setProductCode(true);
            }

            else if (barcode.equals(varianceBarcode)) {
                scannedBarcodeData.setVariance(true);
                scannedBarcodeData.setHasVariance(true); //Will naively assume that any variance barcode has a variance
            }

            //Check if the product contains varianceOne
            scannedBarcodeData.setHasVariance(varianceOne != null && varianceOne.trim().length() != 0 && !varianceOne.equals("Ingen varians"));
            // Only a stored value of exactly 1 counts as batch-managed.
            scannedBarcodeData.setHasBatch(has_batch == 1);
        }else{
            if(c!=null) c.close();
            throw new Exception("Produkt findes ikke!");
        }
    }

}
