/*
 * Pairs a favorited shop id with its raw JSON and a selection flag.
 */
package com.calravia.smp.myprofile.favorites;

import org.json.JSONObject;

public class FavoriteShopItem {
    public int shopId;
    public boolean isSelected;
    public JSONObject shopObj;
}
