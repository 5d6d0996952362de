/*
 * Holds a single image string given at construction.
 */
package ru.quadatec.food_up;

public class ShopShare {

    String image;

    ShopShare(String _image){
        image = _image;
    }

}
