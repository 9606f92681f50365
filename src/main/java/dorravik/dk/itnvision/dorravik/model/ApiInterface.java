/*
 * Declares three asynchronous Retrofit calls, each returning void: the result comes back only
 * through the trailing Callback.
 */
package dorravik.dk.itnvision.dorravik.model;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ApiInterface {
    @GET("/WarehouseMoveToBePickedOrders")
    void WarehouseMoveToBePickedOrders(
            @Query("id") String id,
            @Query("warehouse") String warehouse,
            @Query("terminal") String terminal,
            Callback<List<WarehouseMoveOrder>> response);

    /**
     * A POST that sends all its arguments as query parameters and has no request body.
     */
    @POST("/WarehouseMoveRegisterTerminal")
    void WarehouseMoveRegisterTerminal(
            @Query("id") String id,
            @Query("terminal") String terminal,
            @Query("number") int number,
            Callback<WarehouseMoveOrder> response);

    /**
     * Takes orderId but sends it under the id query parameter.
     */
    @GET("/WarehouseMoveOrderLines")
    void WarehouseMoveOrderLines(
            @Query("id") String orderId,
            @Query("number") int number,
            Callback<List<WarehouseMoveOrderLine>> response);
}
