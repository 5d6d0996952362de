/*
 * Holds one shop product. Both constructors fill the same fields and differ only in whether
 * count_in_order is passed in or starts at zero. The collections_ids and images arrays are stored
 * as the references passed, so later changes by the caller show through here.
 */
package ru.quadatec.food_up;

public class ShopProduct {

    int id;
    int cat;
    int section;
    String title;
    String description;
    double price;
    double prev_price;
    boolean favorite;
    int[] collections_ids;
    int in_cart;
    double rating;
    String[] images;
    double unit_size;
    String unit;
    String container;
    int count_in_order;


    ShopProduct(int id , int cat, int section, String title, String description, double price, double prev_price, boolean favorite, int [] collections_ids, int in_cart, double rating, String [] images, double unit_size, String unit, String container){
        this.id = id;
        this.cat = cat;
        this.section = section;
        this.title = title;
        this.description = description;
        this.price = price;
        this.prev_price = prev_price;
        this.favorite = favorite;
        this.collections_ids = collections_ids;
        this.in_cart = in_cart;
        this.rating = rating;
        this.images = images;
        this.unit_size = unit_size;
        this.unit = unit;
        this.container = container;
        // Without a given count, the product starts with none in the order.
        count_in_order = 0;

    }

    /**
     * Same as the first constructor, except that count_in_order comes from the caller.
     */
    ShopProduct(int id , int cat, int section, String title, String description, double price, double prev_price, boolean favorite, int [] collections_ids, int in_cart, double rating, String [] images, double unit_size, String unit, String container, int count_in_order){
        this.id = id;
        this.cat = cat;
        this.section = section;
        this.title = title;
        this.description = description;
        this.price = price;
        this.prev_price = prev_price;
        this.favorite = favorite;
        this.collections_ids = collections_ids;
        this.in_cart = in_cart;
        this.rating = rating;
        this.images = images;
        this.unit_size = unit_size;
        this.unit = unit;
        this.container = container;
        this.count_in_order = count_in_order;

    }
}
