/*
 * Holds one order as shown by RecyclerAdapterShopOrderList, with every field filled once by the
 * constructor.
 */
package ru.quadatec.food_up;

public class ShopOrder {

    int id;
    String time_mark;
    String address;
    String phone;

    double order_sum;
    double delivery_sum;
    int weight_sum;
    double total_sum;

    /**
     * Indexes STATUS in RecyclerAdapterShopOrderList, so it must be 0 to 6; values above 4 hide
     * the cancel button.
     */
    int status;
    /**
     * Shown formatted only when above zero, otherwise as a dash.
     */
    double saving;


    ShopOrder(int _id ,
    String _time_mark,
    String _address,
    String _phone,

    double _order_sum,
    double _delivery_sum,
    int _weight_sum,
    double _total_sum,

    int _status,
    double _saving){
        id = _id;
        time_mark = _time_mark;
        address = _address;
        phone = _phone;

        order_sum = _order_sum;
        delivery_sum = _delivery_sum;
        weight_sum = _weight_sum;
        total_sum = _total_sum;

        status = _status;
        saving = _saving;
    }

}
