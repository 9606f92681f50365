package dorravik.dk.itnvision.dorravik.model;

/**
 * One product suggestion from GetFilteredProducts. Gson fills the fields from the JSON keys
 * "productno" and "productname"; a missing key leaves the field null.
 */
public class ProductSearchItem {
    private String productno;
    private String productname;

    public String getProductno() {
        return productno;
    }

    public String getProductname() {
        return productname;
    }
}
