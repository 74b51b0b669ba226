/*
 * Pairs a favorited goods id with its raw JSON and a selection flag.
 */
package com.calravia.smp.myprofile.favorites;

import org.json.JSONObject;

public class FavoriteCGoodsItem {
    public int cgoodsId;
    public boolean isSelected;
    public JSONObject cgoodsObj;
}
