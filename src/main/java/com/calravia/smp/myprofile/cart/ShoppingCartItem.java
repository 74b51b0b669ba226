/*
 * Mutable holder for one cart row: product details, seller message, ids, a quantity that starts at
 * 1, and selection and editing flags.
 */
package com.calravia.smp.myprofile.cart;

public class ShoppingCartItem {
    public String name;
    public String size;
    public String color;
    public double price;
    public String photoUrl;
    public int count = 1;
    public boolean isSelected;
    public boolean isEditing;

    public int cartId;
    public int goodsDetailListId;
    public String msgToSeller;
}
