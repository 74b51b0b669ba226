/*
 * Holds app-wide session and selection state in one shared instance, created on first use. Screens
 * read and write its public fields directly to share the logged-in user's profile, location, and
 * currently selected shops, goods, orders, cards and addresses.
 */
package com.calravia.smp;

import com.calravia.smp.myprofile.address.AddressItem;
import com.calravia.smp.myprofile.cart.ShoppingCartItem;
import com.calravia.smp.myprofile.order.MallOrderItem;
import com.calravia.smp.myprofile.order.SquareOrderItem;
import com.calravia.smp.theme.ActiveGoodsItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalDataManager
{
    /**
     * Created on the first call to getSharedGlobalDataManager; the private constructor stops other
     * code from making a second instance.
     */
    private static GlobalDataManager globalDataManager = null;

    private GlobalDataManager()
    {

    }

    public String receive_notice;
    public boolean isLoggedIn;

    /**
     * Static, unlike the other fields, so it can be reached as GlobalDataManager.userId without
     * the instance. The value "-1" marks that no user is signed in, and it is the same value
     * written on logout.
     */
    public static String userId = "-1";
    public String userPhoto;
    public String username;
    public String userPhoneNumber;
    public String userBirthday;
    public String userKind;
    public String userSex;
    public String userAge;
    public String userJob;
    public String userCompanyName;
    public String userCompanyId;
    public String userCard;
    public int tradeTypeId;
    public String tradeTypeName;
    public int jobTypeId;
    public String jobTypeName;
    public String brief;
    public String avatarLocalURL;
    public String hxPsw;
    public int vipLevel;
    public int huanxinTagVersion;
    /**
     * Starts empty and changes only through clearUserTags, addUserTag or direct access to the
     * list; duplicates are kept.
     */
    public ArrayList<UserTag> userTags = new ArrayList<UserTag>();
    public double userUPoint;
    public double userCash;

    public String email;
    public String password;
    public String payPassword;

    public String registrationId;

    public double mLatitude;
    public double mLongitude;
    public float mRadius;
    /**
     * Defaults to false, while mLatitude and mLongitude read 0.0 until they are set, so readers
     * can check this flag before using them.
     */
    public boolean isKnownLocation = false;

    public boolean isUGoodsShowing;
    public boolean isFromShoppingCart;
    public boolean isFromSettingLogout;

    public ActiveGoodsItem selectedActiveItem;
    public String tempCardNumber;
    public String tempBankOwnerName;
    public String selectedBankTypeId;
    public String selectedBankCardTypeId;
    public JSONObject selectedBankCardObj;
    public AddressItem selectedAddressItem;
    public MallOrderItem selectedGoodsOrderObj;
    public SquareOrderItem selectedShopOrderObj;
    public JSONObject selectedShopDetailObj;
    public JSONObject selectedGoodsDetailObj;
    public JSONArray vicinityShopList;
    public JSONObject shopObj4Management;
    public JSONArray selectedShopCommentList;
    public JSONObject selectedSaleRecordObj;
    public ArrayList<ShoppingCartItem> selectedCartItemList;

    public String myCurrentAddress = "";
    public String regionCode;

    public static GlobalDataManager getSharedGlobalDataManager()
    {
        if( globalDataManager == null )
            globalDataManager = new GlobalDataManager();

        return globalDataManager;
    }

    /**
     * Returns the same shared object, because the profile fields live on it rather than in a
     * separate type.
     */
    public GlobalDataManager getLoggedUserProfile()
    {
        return this;
    }

    public String getUserId()
    {
        return userId;
    }

    public void clearUserTags()
    {
        userTags.clear();
    }

    public void addUserTag(UserTag userTag)
    {
        userTags.add(userTag);
    }
}
