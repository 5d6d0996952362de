/*
 * Holds one product review as bound by RecyclerAdapterShopProductReviews: user_img is loaded by
 * Picasso, upCount is shown as text and rating is set on a RatingBar.
 */
package ru.quadatec.food_up;

public class ShopProductReview {

    int id;
    int product_id;
    String user_name;
    String user_img;
    String text;
    boolean upOwn;
    int upCount;

    float rating;

    ShopProductReview(int id , int product_id, String user_name, String user_img, String text, boolean upOwn, int upCount, float rating){
        this.id = id;
        this.product_id = product_id;
        this.user_name = user_name;
        this.user_img = user_img;
        this.text = text;
        this.upOwn = upOwn;
        this.upCount = upCount;
        this.rating = rating;
    }

}
