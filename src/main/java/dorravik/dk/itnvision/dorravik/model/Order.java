/*
 * Pairs an OrderNr string with an OrderCustomer string; both start null and are set and read
 * without any checks.
 */
package dorravik.dk.itnvision.dorravik.model;

public class Order {
    private String OrderNr;
    private String OrderCustomer;

    public String getOrderNr() {
        return OrderNr;
    }

    public void setOrderNr(String orderNr) {
        OrderNr = orderNr;
    }

    public String getOrderCustomer() {
        return OrderCustomer;
    }

    public void setOrderCustomer(String orderCustomer) {
        OrderCustomer = orderCustomer;
    }


}
