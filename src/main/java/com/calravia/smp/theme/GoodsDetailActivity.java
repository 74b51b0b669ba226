/*
 * Shows one product's detail screen, built from the JSON object GlobalDataManager holds in
 * selectedGoodsDetailObj: an image pager, name, price, sold count, a rating summary with up to ten
 * reviews, and a two-column grid of up to four related products. onCreate binds views and the
 * three chip listeners once, and onResume starts the network loads each time the screen is shown.
 * onClick drives the variant panel, likes, cart and sharing. Background threads do every HTTP post
 * and pass results to the UI thread with runOnUiThread. The chip listeners share the picked size,
 * color and other values, and the variant they match feeds addGoodsToShoppingCart.
 */
package com.calravia.smp.theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.viewpagerindicator.CirclePageIndicator;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;
import com.calravia.smp.SigninActivity;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.AutoScrollViewPager;
import com.calravia.smp.components.ChipSelectionListener;
import com.calravia.smp.components.ChipsAutocompleteView;
import com.calravia.smp.components.CircleImageView;
import com.calravia.smp.components.GridItemClickListener;
import com.calravia.smp.components.ImagePagerAdapter;
import com.calravia.smp.components.ListAsGridBaseAdapter;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;
import com.calravia.smp.myprofile.cart.ShoppingCartActivity;
import com.calravia.smp.square.ShopAllReviewsActivity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.system.text.ShortMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles every click in one onClick by comparing the clicked view with the stored fields, and
 * receives taps on related-goods cells through onGridItemClicked.
 */
public class GoodsDetailActivity extends Activity implements View.OnClickListener, GridItemClickListener {
	/**
	 * Used both for the cart screen and for nested detail screens opened from the grid;
	 * onActivityResult has no branch of its own for it, so it only matters through the final
	 * RESULT_FIRST_USER branch there.
	 */
	private static int SHOPPINGCART_REQUEST_CODE = 100;
	/**
	 * One sign-in request code per action that needs a login, so onActivityResult can resume the
	 * action the user tapped once sign-in returns RESULT_FIRST_USER.
	 */
	private static int SIGNIN_LIKE_REQUEST_CODE = 200;
	private static int SIGNIN_CART_REQUEST_CODE = 201;
	private static int SIGNIN_ADDCART_REQUEST_CODE = 202;
	private static int SIGNIN_BUYNOW_REQUEST_CODE = 203;
	
	private ImageButton backBtn;
	private GoodsListAdapter goodsListAdapter;
	private ListView relatedGoodsListView;
	private ProgressDialog progressDialog;
	private LayoutInflater layoutInflater;
	/**
	 * Id of the variant row last matched by a chip listener and sent with the cart request; a
	 * later match overwrites it.
	 */
	private String selectedGoodsDetailListId;
	/**
	 * The product on show, read from GlobalDataManager in onCreate; every request takes the
	 * product id from here.
	 */
	JSONObject detailsJsonObj;
	/**
	 * Set from the launching intent; it picks the ugoods or cgoods endpoints and parameter names,
	 * the U or ¥ price prefix, and in onResume hides the like button, reviews and related grid.
	 */
	private boolean isUGoods;
	private LinearLayout listViewHeaderView;
	private AutoScrollViewPager viewPager;
    private CirclePageIndicator pageIndicator;
    private ImageButton shareBtn;
    private TextView goodsNameView;
    private TextView goodsPriceView;
    private TextView goodsOriginalPriceView;
    private TextView goodsOriginalPriceLineView;
    private TextView soldCountView;
    private TextView gotoDetailImagesView;
    private RelativeLayout showColorSizeSelectionLayout;
    private LinearLayout commentsViewLayout;
    private LinearLayout commentsLayout;
    private TextView gotoAllCommentsView;
    private ImageView starView1;
	private ImageView starView2;
	private ImageView starView3;
	private ImageView starView4;
	private ImageView starView5;
	private TextView markView;
	private LinearLayout similarGoodsTitleLayout;
	private RelativeLayout likeBtnLayout;
	private RelativeLayout cartBtnLayout;
	private TextView addToCartBtn;
	private TextView buyBtn;
	private RelativeLayout chooseColorSizeLayout;
	private ImageView closeBtn;
	private ImageView goodsThumbView;
	private TextView goodsPriceView1;
	private TextView totalStockView;
	private ChipsAutocompleteView sizeItemsView;
	private ChipsAutocompleteView colorItemsView;
	private ChipsAutocompleteView otherItemsView;
	private ImageButton minusBtn;
	private ImageButton plusBtn;
	private EditText counterEdit;
	private TextView addToCartBtn1;
	private TextView buyBtn1;
	
	/**
	 * Starts empty, so the grid finds no rows to fill until the related-goods response replaces
	 * it.
	 */
	private JSONArray nextGoodsListData = new JSONArray();
	float displayDensity;
	boolean isLiked;
	/**
	 * Counts finished requests among the two started in onResume; both threads change it, so each
	 * update holds the activity's lock.
	 */
	private int loadedApiCount;
	/**
	 * Distinct non-empty size, color and other values from the variant list; an empty list means
	 * the product has no choice along that dimension, and the chip listeners then skip it when
	 * deciding whether a variant is fully picked.
	 */
	private ArrayList<String> sizeItemList = new ArrayList<String>();
	private ArrayList<String> colorItemList = new ArrayList<String>();
	private ArrayList<String> otherItemList = new ArrayList<String>();
	/**
	 * Variant rows from the detail_list response, each with goods_size, goods_color, other, number
	 * (stock) and id; every chip selection scans it from the start.
	 */
	private JSONArray goodsColorSizeDetails;
	
	/**
	 * Average rating, staramount divided by the number of comments; it stays 0 when there are
	 * none. starAmount is its rounded value and decides how many stars light up.
	 */
	float commentMarks = 0;
	int starAmount = 0;
	int likedCount;
	ImageView likeFlagView;
	
	/**
	 * Number of cells the related grid reports: 4 by default, lowered to the list length when
	 * fewer arrive, and 0 for U goods.
	 */
	private int displayCount = 4;
	private String selectedColorItem = null;
	private String selectedSizeItem = null;
	private String selectedOtherItem = null;
	/**
	 * Stock of the matched variant, or -1 while no variant is matched; at -1 the plus button
	 * raises the quantity without a cap.
	 */
	private int availableGoodsAmount = -1;
	/**
	 * Quantity shown in counterEdit; the minus button keeps it at 1 or more.
	 */
	private int goodsAmount = 1;
	/**
	 * Total stock from the product's number field, shown in the panel before a variant is matched.
	 */
	private int goodsTotalAmount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_detail);
		
		// One dialog is built here and reused by every loader below.
		progressDialog = UUProgressDialog.getProgressDialog(this);
		
		this.isUGoods = getIntent().getBooleanExtra("isUGoods", false);
		
		layoutInflater = getLayoutInflater();
		
		displayDensity = getResources().getDisplayMetrics().density;
		
		// Read once, so if a grid tap later replaces the shared value before opening another
		// instance, this instance keeps the object it was created with.
		detailsJsonObj = GlobalDataManager.getSharedGlobalDataManager().selectedGoodsDetailObj;
		
		backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		
		relatedGoodsListView = (ListView)findViewById(R.id.listView);
		
		goodsListAdapter = new GoodsListAdapter(this);
		goodsListAdapter.setNumColumns(2);
		goodsListAdapter.setOnGridClickListener(this);
		
		// Inflated with the list as parent but not attached, so its layout params suit the list;
		// addHeaderView then puts it above the grid rows, and both happen before setAdapter.
		listViewHeaderView = (LinearLayout)layoutInflater.inflate(R.layout.activity_goods_detail_header, relatedGoodsListView, false);
		
		relatedGoodsListView.addHeaderView(listViewHeaderView);
		
		relatedGoodsListView.setAdapter(goodsListAdapter);
		
		viewPager = (AutoScrollViewPager)listViewHeaderView.findViewById(R.id.view_pager);
		pageIndicator = (CirclePageIndicator)listViewHeaderView.findViewById(R.id.page_indicator);
		
		// Collects up to five image paths from keys url1 to url5 and prefixes the server host; an
		// empty value is skipped, and a missing key throws JSONException, which is swallowed so
		// the loop goes on to the next key.
		ArrayList<String> imagesUrlList = new ArrayList<String>();
		for (int i=1; i<=5; i++) {
			try {
				if (!detailsJsonObj.getString("url"+i).isEmpty())
					imagesUrlList.add("http://203.0.113.10" + detailsJsonObj.getString("url"+i));
			} catch (JSONException e) {
			}
		}
		
		viewPager.setAdapter(new ImagePagerAdapter(getApplicationContext(), imagesUrlList));
		viewPager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_TO_PARENT);
		viewPager.setCycle(false);
		pageIndicator.setViewPager(viewPager);
		
		// A single image needs no page dots; INVISIBLE hides the indicator but keeps its space in
		// the layout.
		if (imagesUrlList.size() == 1)
			pageIndicator.setVisibility(View.INVISIBLE);
		
		shareBtn = (ImageButton)listViewHeaderView.findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(this);
		
		goodsNameView = (TextView)listViewHeaderView.findViewById(R.id.goodsNameView);
		goodsPriceView = (TextView)listViewHeaderView.findViewById(R.id.priceView);
		soldCountView = (TextView)listViewHeaderView.findViewById(R.id.soldCountView);
		// A missing field aborts the rest of this block, so fields read after it, such as
		// favor_number into likedCount, keep their defaults.
		try {
			goodsNameView.setText(detailsJsonObj.getString("name"));
			soldCountView.setText("已售:" + detailsJsonObj.getString("sell_number"));
			
			// The prefix tells the two product kinds apart on screen, e.g. price 25 shows as U25
			// or ¥25; the panel copies this text later.
			if (isUGoods)
				goodsPriceView.setText("U" + detailsJsonObj.getString("price"));
			else
				goodsPriceView.setText("¥" + detailsJsonObj.getString("price"));
			
			likedCount = detailsJsonObj.getInt("favor_number");
		} catch (JSONException e) {
		}
		gotoDetailImagesView = (TextView)listViewHeaderView.findViewById(R.id.gotoDetailImgView);
		gotoDetailImagesView.setOnClickListener(this);
		
		// Tapping this row opens the same variant panel as the add-to-cart and buy buttons.
		showColorSizeSelectionLayout = (RelativeLayout)listViewHeaderView.findViewById(R.id.showColorSizeSelectionLayout);
		showColorSizeSelectionLayout.setOnClickListener(this);
		
		commentsViewLayout = (LinearLayout)listViewHeaderView.findViewById(R.id.commentsViewLayout);
		
		commentsLayout = (LinearLayout)listViewHeaderView.findViewById(R.id.commentsLayout);
		
		gotoAllCommentsView = (TextView)listViewHeaderView.findViewById(R.id.viewAllCommentsView);
		gotoAllCommentsView.setOnClickListener(this);
		
		starView1 = (ImageView)listViewHeaderView.findViewById(R.id.star_view1);
		starView2 = (ImageView)listViewHeaderView.findViewById(R.id.star_view2);
		starView3 = (ImageView)listViewHeaderView.findViewById(R.id.star_view3);
		starView4 = (ImageView)listViewHeaderView.findViewById(R.id.star_view4);
		starView5 = (ImageView)listViewHeaderView.findViewById(R.id.star_view5);
		markView = (TextView)listViewHeaderView.findViewById(R.id.markView);
		
		similarGoodsTitleLayout = (LinearLayout)listViewHeaderView.findViewById(R.id.similarGoodsTitleLayout);
		
		// The like, cart, add and buy controls are looked up on the activity rather than on the
		// header view.
		likeBtnLayout = (RelativeLayout)findViewById(R.id.likeBtnLayout);
		likeBtnLayout.setOnClickListener(this);
		
		likeFlagView = (ImageView)findViewById(R.id.likeFlagView);
		
		cartBtnLayout = (RelativeLayout)findViewById(R.id.cartBtnLayout);
		cartBtnLayout.setOnClickListener(this);
		
		addToCartBtn = (TextView)findViewById(R.id.addToCartBtn);
		addToCartBtn.setOnClickListener(this);
		
		buyBtn = (TextView)findViewById(R.id.buyBtn);
		buyBtn.setOnClickListener(this);
		
		// The variant panel starts hidden; a tap on its background closes it, as does closeBtn.
		chooseColorSizeLayout = (RelativeLayout)findViewById(R.id.chooseColorSizeLayout);
		chooseColorSizeLayout.setVisibility(View.GONE);
		chooseColorSizeLayout.setOnClickListener(this);
		
		closeBtn = (ImageView)findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(this);
		
		goodsThumbView = (ImageView)findViewById(R.id.goodsThumbView);
		goodsPriceView1 = (TextView)findViewById(R.id.goodsPriceView);
		totalStockView = (TextView)findViewById(R.id.totalStockView);
		sizeItemsView = (ChipsAutocompleteView)findViewById(R.id.sizeItemsView);
		colorItemsView = (ChipsAutocompleteView)findViewById(R.id.colorItemsView);
		otherItemsView = (ChipsAutocompleteView)findViewById(R.id.otherItemsView);
		
		// On a size pick, rebuilds which colors and others stay selectable and tries to match one
		// variant. Only rows with this size and stock above 0 count. A color is enabled when no
		// other is picked or the row's other equals it; an other is enabled when no color is
		// picked or the row's color equals it. The enabled sets are cleared first so values from
		// earlier picks do not linger.
		sizeItemsView.setChipSelectionListener(new ChipSelectionListener() {
			@Override
			public void onSelectedChip(String selectedChip) {
				selectedSizeItem = selectedChip;
				
				try {
					colorItemsView.getEnabledChips().clear();
					otherItemsView.getEnabledChips().clear();
					for (int i=0; i < goodsColorSizeDetails.length(); i++) {
						JSONObject tempObj = goodsColorSizeDetails.getJSONObject(i);
						
						String tmpSize = tempObj.getString("goods_size");
						if (selectedChip.equals(tmpSize)) {
							String tmpColor = tempObj.getString("goods_color");
							String tmpOther = tempObj.getString("other");
							
							if (tempObj.getInt("number") > 0) {
								if (!tmpColor.isEmpty() && !colorItemsView.getEnabledChips().contains(tmpColor)) {
									if (selectedOtherItem == null || tmpOther.equals(selectedOtherItem)) {
										colorItemsView.getEnabledChips().add(tmpColor);
									}
								}
								
								if (!tmpOther.isEmpty() && !otherItemsView.getEnabledChips().contains(tmpOther)) {
									if (selectedColorItem == null || tmpColor.equals(selectedColorItem)) {
										otherItemsView.getEnabledChips().add(tmpOther);
									}
								}
								
								// A row matches when color is absent from the product or equals
								// the picked color, and likewise for other. Example: rows (M, red,
								// stock 3, id 7), (M, blue, stock 0), (L, red, stock 5), no
								// others. Picking M enables only red; with no color picked yet
								// nothing matches. If red was already picked, row 1 matches:
								// buttons enable, stock 3, id 7.
								if (colorItemList.size() == 0 || (selectedColorItem != null && tmpColor.equals(selectedColorItem))) {
									if (otherItemList.size() == 0 || (selectedOtherItem != null && tmpOther.equals(selectedOtherItem))) {
										addToCartBtn1.setEnabled(true);
										buyBtn1.setEnabled(true);
										availableGoodsAmount = tempObj.getInt("number");
										selectedGoodsDetailListId = tempObj.getString("id");
										totalStockView.setText("库存:" + availableGoodsAmount);
										// Clamps the quantity to the matched stock, e.g. 5 with
										// stock 3 becomes 3, and writes it back to the counter.
										if (goodsAmount > availableGoodsAmount) {
											goodsAmount = availableGoodsAmount;
											counterEdit.setText(goodsAmount+"");
										}
									}
								}
							}
						}
					}
					
					// Tells the chip views that their enabled sets were edited above.
					colorItemsView.notifyDataSetChanged();
					otherItemsView.notifyDataSetChanged();
				} catch (JSONException e) {
				}
			}
		});
		
		// Same logic as the size listener with color as the fixed pick: sizes are filtered by the
		// picked other, others by the picked size, and a row matches when size and other are each
		// absent from the product or equal to the current pick.
		colorItemsView.setChipSelectionListener(new ChipSelectionListener() {
			@Override
			public void onSelectedChip(String selectedChip) {
				selectedColorItem = selectedChip;
				
				try {
					sizeItemsView.getEnabledChips().clear();
					otherItemsView.getEnabledChips().clear();
					for (int i=0; i < goodsColorSizeDetails.length(); i++) {
						JSONObject tempObj = goodsColorSizeDetails.getJSONObject(i);
						
						String tmpColor = tempObj.getString("goods_color");
						if (selectedChip.equals(tmpColor)) {
							String tmpSize = tempObj.getString("goods_size");
							String tmpOther = tempObj.getString("other");
							
							if (tempObj.getInt("number") > 0) {
								if (!tmpSize.isEmpty() && !sizeItemsView.getEnabledChips().contains(tmpSize)) {
									if (selectedOtherItem == null || tmpOther.equals(selectedOtherItem)) {
										sizeItemsView.getEnabledChips().add(tmpSize);
									}
								}
								
								if (!tmpOther.isEmpty() && !otherItemsView.getEnabledChips().contains(tmpOther)) {
									if (selectedSizeItem == null || tmpSize.equals(selectedSizeItem)) {
										otherItemsView.getEnabledChips().add(tmpOther);
									}
								}
								
								if (sizeItemList.size() == 0 || (selectedSizeItem != null && tmpSize.equals(selectedSizeItem))) {
									if (otherItemList.size() == 0 || (selectedOtherItem != null && tmpOther.equals(selectedOtherItem))) {
										addToCartBtn1.setEnabled(true);
										buyBtn1.setEnabled(true);
										availableGoodsAmount = tempObj.getInt("number");
										selectedGoodsDetailListId = tempObj.getString("id");
										totalStockView.setText("库存:" + availableGoodsAmount);
										if (goodsAmount > availableGoodsAmount) {
											goodsAmount = availableGoodsAmount;
											counterEdit.setText(goodsAmount+"");
										}
									}
								}
							}
						}
					}
					
					sizeItemsView.notifyDataSetChanged();
					otherItemsView.notifyDataSetChanged();
				} catch (JSONException e) {
				}
			}
		});
		
		// Same logic with other as the fixed pick: sizes are filtered by the picked color, colors
		// by the picked size, and a row matches when size and color are each absent from the
		// product or equal to the current pick.
		otherItemsView.setChipSelectionListener(new ChipSelectionListener() {
			@Override
			public void onSelectedChip(String selectedChip) {
				selectedOtherItem = selectedChip;
				
				try {
					sizeItemsView.getEnabledChips().clear();
					colorItemsView.getEnabledChips().clear();
					for (int i=0; i < goodsColorSizeDetails.length(); i++) {
						JSONObject tempObj = goodsColorSizeDetails.getJSONObject(i);
						
						String tmpOther = tempObj.getString("other");
						if (selectedChip.equals(tmpOther)) {
							String tmpSize = tempObj.getString("goods_size");
							String tmpColor = tempObj.getString("goods_color");
							
							if (tempObj.getInt("number") > 0) {
								if (!tmpSize.isEmpty() && !sizeItemsView.getEnabledChips().contains(tmpSize)) {
									if (selectedColorItem == null || tmpColor.equals(selectedColorItem)) {
										sizeItemsView.getEnabledChips().add(tmpSize);
									}
								}
								
								if (!tmpColor.isEmpty() && !colorItemsView.getEnabledChips().contains(tmpColor)) {
									if (selectedSizeItem == null || tmpSize.equals(selectedSizeItem)) {
										colorItemsView.getEnabledChips().add(tmpColor);
									}
								}
								
								if (sizeItemList.size() == 0 || (selectedSizeItem != null && tmpSize.equals(selectedSizeItem))) {
									if (colorItemList.size() == 0 || (selectedColorItem != null && tmpColor.equals(selectedColorItem))) {
										addToCartBtn1.setEnabled(true);
										buyBtn1.setEnabled(true);
										availableGoodsAmount = tempObj.getInt("number");
										selectedGoodsDetailListId = tempObj.getString("id");
										totalStockView.setText("库存:" + availableGoodsAmount);
										if (goodsAmount > availableGoodsAmount) {
											goodsAmount = availableGoodsAmount;
											counterEdit.setText(goodsAmount+"");
										}
									}
								}
							}
						}
					}
					
					sizeItemsView.notifyDataSetChanged();
					colorItemsView.notifyDataSetChanged();
				} catch (JSONException e) {
				}
			}
		});
		
		// Converts 5dp to pixels with the screen density, e.g. 5 × 2.0 gives 10 px.
		sizeItemsView.setVerticalSpacing((int)(5 * displayDensity));
		colorItemsView.setVerticalSpacing((int)(5 * displayDensity));
		otherItemsView.setVerticalSpacing((int)(5 * displayDensity));
		
		minusBtn = (ImageButton)findViewById(R.id.minusBtn);
		plusBtn = (ImageButton)findViewById(R.id.plusBtn);
		
		minusBtn.setOnClickListener(this);
		plusBtn.setOnClickListener(this);
		
		counterEdit = (EditText)findViewById(R.id.counterEdit);
		
		// The chip listeners above use these panel buttons and counterEdit; they are assigned
		// here, before any chip exists, since chips are only filled after the variant request in
		// onClick.
		addToCartBtn1 = (TextView)findViewById(R.id.addToCartBtn1);
		buyBtn1 = (TextView)findViewById(R.id.buyBtn1);
		addToCartBtn1.setOnClickListener(this);
		buyBtn1.setOnClickListener(this);
		
		// The panel thumbnail reuses the first pager image, and Glide encodes the bitmap as PNG at
		// quality 100 when caching it.
		if (imagesUrlList.size() > 0) {
	        Glide.with(GoodsDetailActivity.this)
	        .load(imagesUrlList.get(0)).asBitmap().encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100)).into(goodsThumbView);
	    }
		
		// Copies the header's formatted price, prefix included, into the panel.
		goodsPriceView1.setText(goodsPriceView.getText().toString());
		
		// Shows total stock until a variant is matched; a missing number field leaves
		// goodsTotalAmount at 0.
		try {
			goodsTotalAmount = detailsJsonObj.getInt("number");
			totalStockView.setText("库存:" + goodsTotalAmount);
		} catch (JSONException e) {}
	}
	
	@Override
	public void onResume() {
		super.onResume();
    	MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
        	@Override
        	public void onFinished() {
        	}
        });
    	
		// U goods load nothing here: the like button, reviews and related section are hidden, the
		// grid reports 0 cells, and the progress dialog is never shown.
		if (isUGoods) {
			displayCount = 0;
			likeBtnLayout.setVisibility(View.GONE);
			commentsViewLayout.setVisibility(View.GONE);
			similarGoodsTitleLayout.setVisibility(View.GONE);
		} else {
			// Dismissed only after both request threads below have finished, tracked through
			// loadedApiCount.
			progressDialog.show();
			
			// Only checks and shows whether the product is already liked; isOnlyChecking true
			// stops it from liking it.
			if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
				isPossibleToLike(true);
			}
			
			// Load reviews and comments of this goods.
			new Thread() {
				HttpResponseData responseData;
				@Override
				public void run() {
					HttpUtility httpUtility = new HttpUtility();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					try {
						if (isUGoods)
			    			params.add(new KeyValuePair("ugoodsid", detailsJsonObj.getString("id")));
			    		else
			    			params.add(new KeyValuePair("cgoodsid", detailsJsonObj.getString("id")));
						// Posts the product id to the comment list endpoint for this product kind.
						responseData = httpUtility.sendPostData(("http://203.0.113.10/backend/index.php/mobile/"+(isUGoods ? "ugoods/ugoods_comment_list" : "cgoods/cgoods_comment_list")), params);
						if (responseData != null) {
							// A 2xx reply with status SUCCESS fills the reviews; any other 2xx
							// reply or status leaves the view as it was; a null response shows the
							// network error toast.
							if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
								final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
								if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try {
												JSONArray commentList = resJsonData.getJSONArray("commentlist");
												
									    		    // The full list goes into GlobalDataManager, while
									    		    // the all-reviews intent carries only the mark and
									    		    // star count.
									    		    GlobalDataManager.getSharedGlobalDataManager().selectedShopCommentList = commentList;
												String starAmountStr = resJsonData.getString("staramount");
												if (commentList.length() > 0) {
													try {
														// Example: staramount "13" over 3 comments gives
														// 4.333, rounded to 4 stars; an unparsable
														// staramount leaves the previous values in place.
														commentMarks = Float.parseFloat(starAmountStr) / commentList.length();
														starAmount = Math.round(commentMarks);
													} catch (NumberFormatException e) {
													}
												}
												// This only turns stars on: 0 or any value above 5
												// lights none, and stars lit by an earlier load are
												// not turned off.
												switch (starAmount) {
												case 1:
													starView1.setImageResource(R.drawable.ic_star_on);
													break;
												case 2:
													starView1.setImageResource(R.drawable.ic_star_on);
													starView2.setImageResource(R.drawable.ic_star_on);
													break;
												case 3:
													starView1.setImageResource(R.drawable.ic_star_on);
													starView2.setImageResource(R.drawable.ic_star_on);
													starView3.setImageResource(R.drawable.ic_star_on);
													break;
												case 4:
													starView1.setImageResource(R.drawable.ic_star_on);
													starView2.setImageResource(R.drawable.ic_star_on);
													starView3.setImageResource(R.drawable.ic_star_on);
													starView4.setImageResource(R.drawable.ic_star_on);
													break;
												case 5:
													starView1.setImageResource(R.drawable.ic_star_on);
													starView2.setImageResource(R.drawable.ic_star_on);
													starView3.setImageResource(R.drawable.ic_star_on);
													starView4.setImageResource(R.drawable.ic_star_on);
													starView5.setImageResource(R.drawable.ic_star_on);
													break;
												}
												
												// Shows one decimal place followed by the unit
												// character, e.g. 4.333 becomes 4.3.
												markView.setText(String.format("%.1f分", commentMarks));
												
												// At most the first 10 comments get cells; the rest
												// stay reachable only through the shared list.
												int count;
												if (commentList.length() <= 10)
													count = commentList.length();
												else
													count = 10;
												
												// Clears cells from the previous load, since this
												// runs again on every resume.
												commentsLayout.removeAllViews();
												for (int i=0; i < count; i++) {
													final JSONObject commentObj = commentList.getJSONObject(i);
													View commentCellView = layoutInflater.inflate(R.layout.cell_review_item, null);
													// Every cell but the last gets a 5dp bottom margin
													// as a gap; the last keeps the default params from
													// inflation.
													if (i < count - 1) {
														LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
														layoutParams.setMargins(0, 0, 0, (int)(5 * displayDensity));
														commentCellView.setLayoutParams(layoutParams);
													}
													CircleImageView photoView = (CircleImageView)commentCellView.findViewById(R.id.photo_view);
													Glide.with(GoodsDetailActivity.this)
													.load("http://203.0.113.10"+commentObj.getString("photo_url"))
													.error(R.drawable.empty_profile_img).into(photoView);
													TextView nameView = (TextView)commentCellView.findViewById(R.id.nameView);
													TextView dateView = (TextView)commentCellView.findViewById(R.id.dateView);
													TextView contentView = (TextView)commentCellView.findViewById(R.id.commentContentView);
													// Keeps the first character and replaces the rest
													// with *, e.g. abcd becomes a***; a one-character
													// name is unchanged.
													StringBuilder nameBuilder = new StringBuilder(commentObj.getString("name"));
													for (int j=1; j < nameBuilder.length(); j++) {
														nameBuilder.setCharAt(j, '*');
													}
													nameView.setText(nameBuilder.toString());
													dateView.setText(commentObj.getString("reg_date"));
													contentView.setText(commentObj.getString("content"));
													
													ImageView _starView1 = (ImageView)commentCellView.findViewById(R.id.starView1);
													ImageView _starView2 = (ImageView)commentCellView.findViewById(R.id.starView2);
													ImageView _starView3 = (ImageView)commentCellView.findViewById(R.id.starView3);
													ImageView _starView4 = (ImageView)commentCellView.findViewById(R.id.starView4);
													ImageView _starView5 = (ImageView)commentCellView.findViewById(R.id.starView5);
													// A missing or unparsable star value stays 0, which
													// lights no stars in this cell.
													int star = 0;
													try {
														String starStr = commentObj.getString("star");
														star = Integer.parseInt(starStr);
													} catch (NumberFormatException e) {
													}
													switch (star) {
													case 1:
														_starView1.setImageResource(R.drawable.ic_star_on);
														break;
													case 2:
														_starView1.setImageResource(R.drawable.ic_star_on);
														_starView2.setImageResource(R.drawable.ic_star_on);
														break;
													case 3:
														_starView1.setImageResource(R.drawable.ic_star_on);
														_starView2.setImageResource(R.drawable.ic_star_on);
														_starView3.setImageResource(R.drawable.ic_star_on);
														break;
													case 4:
														_starView1.setImageResource(R.drawable.ic_star_on);
														_starView2.setImageResource(R.drawable.ic_star_on);
														_starView3.setImageResource(R.drawable.ic_star_on);
														_starView4.setImageResource(R.drawable.ic_star_on);
														break;
													case 5:
														_starView1.setImageResource(R.drawable.ic_star_on);
														_starView2.setImageResource(R.drawable.ic_star_on);
														_starView3.setImageResource(R.drawable.ic_star_on);
														_starView4.setImageResource(R.drawable.ic_star_on);
														_starView5.setImageResource(R.drawable.ic_star_on);
														break;
													}
													
													commentsLayout.addView(commentCellView);
												}
											} catch (JSONException e) {
											}
										}
									});
								}
							}
						}
						else {
							runOnUiThread(new Runnable() {
		                        @Override
		                        public void run() {
		                        	UUToast.showToast(GoodsDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
		                        }
							});
						}
					} catch (Exception e) {
					} finally {
						synchronized (GoodsDetailActivity.this) {
							loadedApiCount++;
					    	// Whichever thread finishes second dismisses the dialog and resets the
					    	// counter to 0, so the next onResume can count to 2 again.
					    	if (loadedApiCount == 2) {
					    		loadedApiCount = 0;
					    		runOnUiThread(new Runnable() {
					                @Override
					                public void run() {
					                	progressDialog.dismiss();
					                }
								});
					    	}
						}
					}
				}
			}.start();
			
			// Fetches related products from the same main and sub category, asking for 4 and
			// excluding this product's id.
			new Thread() {
				HttpResponseData responseData;
				@Override
				public void run() {
					HttpUtility httpUtility = new HttpUtility();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					try {
						params.add(new KeyValuePair("maincategoryid", detailsJsonObj.getString("cgoods_category_main_id")));
						params.add(new KeyValuePair("subcategoryid", detailsJsonObj.getString("cgoods_category_sub_id")));
						params.add(new KeyValuePair("number", "4"));
						params.add(new KeyValuePair("order", "5"));
						params.add(new KeyValuePair("exceptcgoodsid", detailsJsonObj.getString("id")));
						responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/cgoods/cgoods_list", params);
						if (responseData != null) {
							if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
								final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
								if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											try{
												nextGoodsListData = resJsonData.getJSONArray("cgoodslist");
												// Only lowers the count: a list of 2 sets
												// displayCount to 2, while 4 or more leaves it at 4,
												// so the grid shows no more than 4 cells.
												if (nextGoodsListData.length() < 4) {
													displayCount = nextGoodsListData.length();
												}
											}catch (JSONException e) {
											}
											// Refreshes the grid even when the list field was
											// missing and the old data was kept.
											goodsListAdapter.notifyDataSetChanged();
										}
									});
								}
							}
						}
						else {
							runOnUiThread(new Runnable() {
		                        @Override
		                        public void run() {
		                        	UUToast.showToast(GoodsDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
		                        }
							});
						}
					} catch (Exception e) {
					} finally {
						synchronized (GoodsDetailActivity.this) {
							loadedApiCount++;
					    	if (loadedApiCount == 2) {
					    		loadedApiCount = 0;
					    		runOnUiThread(new Runnable() {
					                @Override
					                public void run() {
					                	progressDialog.dismiss();
					                }
								});
					    	}
						}
					}
				}
			}.start();
		}
	}
	
	
	@Override
	public void onClick(View v) {
		// RESULT_CANCELED keeps the caller's RESULT_FIRST_USER branch from closing it too.
		if (v == backBtn) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else if (v == shareBtn) {
			// Builds the share sheet from the product's name, shown price and first image;
			// optString yields empty text for missing fields instead of throwing.
			OnekeyShare oks = new OnekeyShare();
			// Removes the SMS platform from the share choices.
			oks.addHiddenPlatform(ShortMessage.NAME);
			oks.setTitle(detailsJsonObj.optString("name"));
			oks.setTitleUrl("http://www.sample-shop.example");
			// The shared text is the name plus the price as displayed, including its U or ¥
			// prefix.
			oks.setText(detailsJsonObj.optString("name") + " " + goodsPriceView.getText());
			oks.setImageUrl("http://203.0.113.10" + detailsJsonObj.optString("url1"));
			oks.setUrl("http://www.sample-shop.example/UUDownload/index.php/home/websignup/NTQ%3D/1");
			oks.setComment("示例公司");
			oks.setSite(getString(R.string.app_name));
			oks.setSiteUrl("http://www.sample-shop.example");
			oks.setCallback(new PlatformActionListener() {
				@Override
				public void onCancel(Platform platform, int action) {
				}

				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
					// The success toast is posted to the UI thread before touching any views;
					// cancel and error do nothing.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UUToast.showToast(GoodsDetailActivity.this, "分享成功", Toast.LENGTH_SHORT);
						}
					});
				}

				@Override
				public void onError(Platform platform, int action, Throwable throwable) {
				}
			});
			oks.show(this);
		} else if (v == gotoDetailImagesView) {
			// Passes only isUGoods; the product itself is not put in the intent.
			Intent intent = new Intent(this, GoodsImageDetailActivity.class);
			intent.putExtra("isUGoods", isUGoods);
			startActivity(intent);
		} else if (v == gotoAllCommentsView) {
			Intent intent = new Intent(this, ShopAllReviewsActivity.class);
			// Passes the average mark and rounded star count computed by the review load, which
			// are 0 if it has not finished.
			intent.putExtra("commentMarks", commentMarks);
			intent.putExtra("starAmount", starAmount);
			startActivity(intent);
		} else if (v == likeBtnLayout) {
			if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
				// Sends the opposite of the current like state, so each tap toggles it.
				likeGoods(!isLiked);
			}
			else requireSignIn(SIGNIN_LIKE_REQUEST_CODE);
		} else if (v == cartBtnLayout) {
			if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
				Intent intent = new Intent(this, ShoppingCartActivity.class);
				// The cart screen takes the inverse flag, isCGoods.
				intent.putExtra("isCGoods", isUGoods ? false : true);
		    	startActivityForResult(intent, SHOPPINGCART_REQUEST_CODE);
			}
			else requireSignIn(SIGNIN_CART_REQUEST_CODE);
		} else if (v == addToCartBtn || v == buyBtn || v == showColorSizeSelectionLayout) {
			// Add-to-cart, buy and the selection row all open the panel: quantity returns to 1,
			// picks and matched stock are cleared, the panel buttons stay disabled until a full
			// variant is matched, and the variant list is fetched again.
			progressDialog.show();
			goodsAmount = 1;
			availableGoodsAmount = -1;
			selectedSizeItem = null;
			selectedColorItem = null;
			selectedOtherItem = null;
			counterEdit.setText(goodsAmount+"");
			addToCartBtn1.setEnabled(false);
			buyBtn1.setEnabled(false);
			totalStockView.setText("库存:" + goodsTotalAmount);
			
			new Thread() {
				HttpResponseData responseData;
				@Override
				public void run() {
					HttpUtility httpUtility = new HttpUtility();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					try {
						if (isUGoods)
			    			params.add(new KeyValuePair("ugoodsid", detailsJsonObj.getString("id")));
			    		else
			    			params.add(new KeyValuePair("cgoodsid", detailsJsonObj.getString("id")));
						
						responseData = httpUtility.sendPostData(("http://203.0.113.10/backend/index.php/mobile/"+(isUGoods ? "ugoods/ugoods_detail_list" : "cgoods/cgoods_detail_list")), params);
						if (responseData != null) {
							if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
								final JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
								if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
									// Stored from the background thread before the chips are set
									// up on the UI thread, so the list is in place before any chip
									// can be tapped.
									goodsColorSizeDetails = resJsonData.getJSONArray("detaillist");
									for (int i=0; i < goodsColorSizeDetails.length(); i++) {
										JSONObject tempObj = goodsColorSizeDetails.getJSONObject(i);
										String tmpSize = tempObj.getString("goods_size");
										String tmpColor = tempObj.getString("goods_color");
										String tmpOther = tempObj.getString("other");
										// The contains checks keep each value once, also when the
										// panel is reopened and these persisting lists are filled
										// again.
										if (!tmpSize.isEmpty() && !sizeItemList.contains(tmpSize))
											sizeItemList.add(tmpSize);
										if (!tmpColor.isEmpty() && !colorItemList.contains(tmpColor))
											colorItemList.add(tmpColor);
										if (!tmpOther.isEmpty() && !otherItemList.contains(tmpOther))
											otherItemList.add(tmpOther);
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Fills the chip views from the collected values and
											// only then shows the panel.
											sizeItemsView.setInitialChips(sizeItemList);
											colorItemsView.setInitialChips(colorItemList);
											otherItemsView.setInitialChips(otherItemList);
											chooseColorSizeLayout.setVisibility(View.VISIBLE);
										}
									});
								}
							}
						}
						else {
							runOnUiThread(new Runnable() {
		                        @Override
		                        public void run() {
		                        	UUToast.showToast(GoodsDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
		                        }
							});
						}
					} catch (Exception e) {
					} finally {
						// Dismisses the dialog whatever the outcome, including a failed parse.
						runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                    	progressDialog.dismiss();
		                    }
						});
					}
				}
			}.start();
		} else if (v == chooseColorSizeLayout || v == closeBtn) {
			chooseColorSizeLayout.setVisibility(View.GONE);
		} else if (v == minusBtn) {
			// The quantity does not go below 1.
			if (goodsAmount > 1) {
				goodsAmount--;
				counterEdit.setText(goodsAmount+"");
			}
		} else if (v == plusBtn) {
			// While no variant is matched the quantity rises freely; after a match it stops at
			// that variant's stock.
			if (availableGoodsAmount < 0 || goodsAmount < availableGoodsAmount) {
				goodsAmount++;
				counterEdit.setText(goodsAmount+"");
			}
		} else if (v == addToCartBtn1) {
			// Guests go to sign-in first, and onActivityResult repeats the add once sign-in
			// returns RESULT_FIRST_USER.
			if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
				addGoodsToShoppingCart(false);
			}
			else requireSignIn(SIGNIN_ADDCART_REQUEST_CODE);
		} else if (v == buyBtn1) {
			// Same as add-to-cart, but a success opens the cart screen instead of showing a
			// dialog.
			if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
				addGoodsToShoppingCart(true);
			}
			else requireSignIn(SIGNIN_BUYNOW_REQUEST_CODE);
		} 
	}
	
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // For a like after sign-in, isPossibleToLike(false) checks the state first and likes the
        // product only if it is not liked yet.
        if (requestCode == SIGNIN_LIKE_REQUEST_CODE && resultCode == RESULT_FIRST_USER) {
        	isPossibleToLike(false);
        }
        else if (requestCode == SIGNIN_CART_REQUEST_CODE && resultCode == RESULT_FIRST_USER) {
			Intent intent = new Intent(this, ShoppingCartActivity.class);
			intent.putExtra("isCGoods", isUGoods ? false : true);
	    	startActivityForResult(intent, SHOPPINGCART_REQUEST_CODE);
        }
        else if (requestCode == SIGNIN_ADDCART_REQUEST_CODE && resultCode == RESULT_FIRST_USER) {
			addGoodsToShoppingCart(false);
        }
        else if (requestCode == SIGNIN_BUYNOW_REQUEST_CODE && resultCode == RESULT_FIRST_USER) {
			addGoodsToShoppingCart(true);
        } 
        else if (resultCode == RESULT_FIRST_USER) {
    		setResult(RESULT_FIRST_USER);
        	finish();
        }
    }

	
	@Override
	public void onGridItemClicked(View v, int position, long id) {
		try {
			// Hands the tapped product to the next instance through GlobalDataManager, which
			// onCreate reads; a position beyond the list throws and the tap is ignored.
			GlobalDataManager.getSharedGlobalDataManager().selectedGoodsDetailObj = nextGoodsListData.getJSONObject(position);
			Intent intent = new Intent(GoodsDetailActivity.this, GoodsDetailActivity.class);
			// Opened with SHOPPINGCART_REQUEST_CODE so a RESULT_FIRST_USER from the nested screen
			// closes this one as well.
			startActivityForResult(intent, SHOPPINGCART_REQUEST_CODE);
		} catch (JSONException e) {
		}
	}
	
    
	/**
	 * The request code passed in decides which action onActivityResult resumes after sign-in.
	 */
	private void requireSignIn(int request_code) {
		Intent intent = new Intent(this, SigninActivity.class);
		startActivityForResult(intent, request_code);
	}
    
    
    /*
     * Check whether this goods is liked by current logged customer
     */
    private void isPossibleToLike(final boolean isOnlyChecking) {
		// The favor_is endpoint answers status SUCCESS when this member has not liked the product;
		// any other status is taken as liked and turns the heart red. With isOnlyChecking false, a
		// not-liked answer goes on to like it. This request does not count toward loadedApiCount.
		new Thread() {
			HttpResponseData responseData;
			@Override
			public void run() {
				HttpUtility httpUtility = new HttpUtility();
	    		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	    		try {
					params.add(new KeyValuePair("memberid", GlobalDataManager.userId));
	    	    	if (isUGoods)
	        			params.add(new KeyValuePair("ugoodsid", detailsJsonObj.getString("id")));
	        		else
	        			params.add(new KeyValuePair("cgoodsid", detailsJsonObj.getString("id")));
					responseData = httpUtility.sendPostData(("http://203.0.113.10/backend/index.php/mobile/"+(isUGoods ? "ugoods/ugoods_favor_is" : "cgoods/cgoods_favor_is")), params);
	                if (responseData != null) {
	                	if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
	                        runOnUiThread(new Runnable() {
	                        	@Override
	                            public void run() {
	                            	try{
	                					// The body is parsed on the UI thread; an unparsable body
	                					// leaves isLiked unchanged.
	                					int result = new JSONObject(responseData.getResponseContent()).getInt("status");
	                					if (result == UUConstants.SUCCESS) {
	                						isLiked = false;
	                						if (!isOnlyChecking) likeGoods(true);
	                					}
	                					else {
	                						isLiked = true;
	                						likeFlagView.setImageResource(R.drawable.ic_heart_red1);
	                					}
	                            	} catch (JSONException e) {
	                            	}
	                            }
	                        });
	                	}
	                }
	                else {
						runOnUiThread(new Runnable() {
	                        @Override
	                        public void run() {
	                        	UUToast.showToast(GoodsDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
	                        }
						});
					}
	            } catch (Exception e) {
	            }
			}
		}.start();
    }
    
    
    /*
     * Like or Unlike goods
     */
    final void likeGoods(boolean isLike) {
    	// true posts favor_add and false posts favor_remove; any 2xx reply sets isLiked and the
    	// heart icon to match, without reading a status field, and a null response shows the
    	// network error toast.
    	if (isLike) {
    		new Thread() {
    			HttpResponseData responseData;
				@Override
				public void run() {
					HttpUtility httpUtility = new HttpUtility();
		    		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					try {
						params.add(new KeyValuePair("memberid", GlobalDataManager.userId));
			    	    if (isUGoods)
			    	    	params.add(new KeyValuePair("ugoodsid", detailsJsonObj.getString("id")));
					    else
					    	params.add(new KeyValuePair("cgoodsid", detailsJsonObj.getString("id")));
						responseData = httpUtility.sendPostData(("http://203.0.113.10/backend/index.php/mobile/"+(isUGoods ? "ugoods/ugoods_favor_add" : "cgoods/cgoods_favor_add")), params);
	                    if (responseData != null) {
	                         if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
	                             runOnUiThread(new Runnable() {
		                             @Override
		                             public void run() {
		                            	isLiked = true;
		                            	likeFlagView.setImageResource(R.drawable.ic_heart_red1);
		                             }
				                 });
	                         }
	                    }
	                    else {
	    					runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
		                        	UUToast.showToast(GoodsDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
	                            }
	    					});
	    				}
					} catch (Exception e) {
					}
				}
			}.start();
    	}
    	else {
    		new Thread() {
    			HttpResponseData responseData;
				@Override
				public void run() {
					HttpUtility httpUtility = new HttpUtility();
		    		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					try {
						params.add(new KeyValuePair("memberid", GlobalDataManager.userId));
						if (isUGoods)
			    			params.add(new KeyValuePair("ugoodsid", detailsJsonObj.getString("id")));
						else
			    			params.add(new KeyValuePair("cgoodsid", detailsJsonObj.getString("id")));
						responseData = httpUtility.sendPostData(("http://203.0.113.10/backend/index.php/mobile/"+(isUGoods ? "ugoods/ugoods_favor_remove" : "cgoods/cgoods_favor_remove")), params);
	                    if (responseData != null) {
	                        if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
	                            runOnUiThread(new Runnable() {
		                            @Override
		                            public void run() {
		                            	isLiked = false;
		                            	likeFlagView.setImageResource(R.drawable.ic_heart2);
		                            }
				                });
	                        }
	                    }
	                    else {
	    					runOnUiThread(new Runnable() {
	                            @Override
	                            public void run() {
		                        	UUToast.showToast(GoodsDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
	                            }
	    					});
	    				}
					} catch (Exception e) {
					}
				}
			}.start();
    	}
    }


    /*
     * Adapter for grid view
     */
    class GoodsListAdapter extends ListAsGridBaseAdapter{
    	/**
    	 * Feeds the related-goods grid: each cell takes its data from the activity's
    	 * nextGoodsListData by position, and the cell count is the activity's displayCount.
    	 */
    	private LayoutInflater mInflater;
		
        public GoodsListAdapter(Context context) {
        	super(context);
            mInflater = LayoutInflater.from(context);
        }

		@Override
		public Object getItem(int position) {
            // No item object is returned; cells read nextGoodsListData by position instead.
            return null;
        }

		@Override
        public long getItemId(int position) {
            return position;
        }
		
		@Override
		public int getItemCount() {
        	// Reads displayCount at call time, so the 4 default asks for cells before the related
        	// list has arrived.
        	return displayCount;
        }

		@Override
		protected View getItemView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches child views on first use; a recycled view reuses its holder from
			// the tag.
			if (view == null) {
        		view = mInflater.inflate(R.layout.cell_goods_item, null, true);
        		holder = new ViewHolder();
            	holder.imageView = (ImageView)view.findViewById(R.id.productThumbImg);
            	holder.titleView = (TextView)view.findViewById(R.id.productTitleView);
            	holder.priceView = (TextView)view.findViewById(R.id.priceView);
            	holder.originalPriceView = (TextView)view.findViewById(R.id.originalPriceView);
            	holder.originalPriceLineView = (TextView)view.findViewById(R.id.originalPriceLineView);
            	holder.likedCountView = (TextView)view.findViewById(R.id.likesView);
            	view.setTag(holder);
            }
            else holder = (ViewHolder)view.getTag();
            
            // When the position has no data yet, the JSONException is swallowed and the cell is
            // returned as inflated or with its recycled content.
            try {
            	JSONObject tempObj = nextGoodsListData.getJSONObject(position);
            	
            	Glide.with(GoodsDetailActivity.this)
    			.load("http://203.0.113.10"+tempObj.getString("url1"))
    			.asBitmap().encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100)).into(holder.imageView);
       		 	holder.titleView.setText(tempObj.getString("name"));
       		 	// The prefix is always ¥ here, since the grid reports no cells for U goods.
       		 	holder.priceView.setText("¥ " + tempObj.getString("price"));
       		 	holder.likedCountView.setText(tempObj.getString("favor_number"));
            } catch (JSONException e) { }
        	return view;
		}

	    /**
	     * Caches the cell's child views so recycled cells skip findViewById.
	     */
	    class ViewHolder {
	        ImageView imageView;
	        TextView titleView;
	        TextView priceView;
	        TextView originalPriceView;
	        TextView originalPriceLineView;
	        TextView likedCountView;
	    }
    }
    
    
	/**
	 * Posts the member, product id, matched variant id, quantity and price to the cart endpoint
	 * for this product kind. On SUCCESS the panel closes, and buy-now opens the cart while plain
	 * add shows a confirmation dialog. The not-enough-cash and not-enough-stock statuses each show
	 * their own dialog; other statuses show nothing.
	 */
	private void addGoodsToShoppingCart(final boolean isBuyNow) {
		progressDialog.show();
		
		new Thread() {
			HttpResponseData responseData;
			@Override
			public void run() {
				HttpUtility httpUtility = new HttpUtility();
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				try {
					// Both variant id parameters come from the last chip match; the panel buttons
					// that lead here are enabled only after such a match.
					params.add(new KeyValuePair("memberid", GlobalDataManager.getSharedGlobalDataManager().userId));
					if (isUGoods) {
						String goodsId = detailsJsonObj.getString("id");
						params.add(new KeyValuePair("ugoodsid", goodsId));
						params.add(new KeyValuePair("ugoodsdetaillistid", selectedGoodsDetailListId));
					}
					else {
						String goodsId = detailsJsonObj.getString("id");
						params.add(new KeyValuePair("cgoodsid", goodsId));
						params.add(new KeyValuePair("cgoodsdetaillistid", selectedGoodsDetailListId));
					}
					// The quantity is read from the counter text, which the plus, minus and clamp
					// code keep equal to goodsAmount.
					String number = counterEdit.getText().toString();
					params.add(new KeyValuePair("number", number));
					// Sends the product's listed unit price as amount, not multiplied by the
					// quantity; opinion is a single space.
					String amount = detailsJsonObj.getString("price");
					params.add(new KeyValuePair("amount", amount));
					params.add(new KeyValuePair("opinion", " "));
					responseData = httpUtility.sendPostData(("http://203.0.113.10/backend/index.php/mobile/"+(isUGoods ? "ugoods/ugoods_cart_add" : "cgoods/cgoods_cart_add")), params);
					
					if (responseData != null) {
						if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
							String responseContent = responseData.getResponseContent();
							final JSONObject resJsonData = new JSONObject(responseContent);
							final int result = resJsonData.getInt("status");
								
							if (result == UUConstants.SUCCESS) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										chooseColorSizeLayout.setVisibility(View.GONE);
										if (isBuyNow) {
											Intent intent = new Intent(GoodsDetailActivity.this, ShoppingCartActivity.class);
											intent.putExtra("isCGoods", isUGoods ? false : true);
											startActivityForResult(intent, SHOPPINGCART_REQUEST_CODE);
										}
										else {
											AlertDialog.Builder builder = new AlertDialog.Builder(GoodsDetailActivity.this);
											builder.setTitle("")
												   .setMessage("成功加入购物车")
											       .setPositiveButton("是", new DialogInterface.OnClickListener() {
											           public void onClick(DialogInterface dialog, int id) {
												           dialog.dismiss();
											           }
											       });
											AlertDialog alert = builder.create();
											alert.show();
											// findViewById on a dialog only works after show() has
											// built its views, so the message is centered and
											// recolored here.
											TextView messageView = (TextView)alert.findViewById(android.R.id.message);
											messageView.setGravity(Gravity.CENTER);
											messageView.setText("成功加入购物车");
											messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
										}
									}
								});
							}
							else if (result == UUConstants.ERR_INVALID_NOT_ENOUGH_CASH) {
								// Shown when the server reports too little balance; the panel
								// stays open.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(GoodsDetailActivity.this);
										builder.setTitle("")
											   .setMessage("您的余额不足")
										       .setPositiveButton("是", new DialogInterface.OnClickListener() {
										           public void onClick(DialogInterface dialog, int id) {
											           dialog.dismiss();
										           }
										       });
										AlertDialog alert = builder.create();
										alert.show();
										TextView messageView = (TextView)alert.findViewById(android.R.id.message);
										messageView.setGravity(Gravity.CENTER);
										messageView.setText("您的余额不足");
										messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
									}
								});
							}
							else if (result == UUConstants.ERR_INVALID_NOT_ENOUGH_NUMBER) {
								// Shown when the server reports too little stock; the panel stays
								// open.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(GoodsDetailActivity.this);
										builder.setTitle("")
											   .setMessage("商品不足，我们还有其他商品")
										       .setPositiveButton("是", new DialogInterface.OnClickListener() {
										           public void onClick(DialogInterface dialog, int id) {
											           dialog.dismiss();
										           }
										       });
										AlertDialog alert = builder.create();
										alert.show();
										TextView messageView = (TextView)alert.findViewById(android.R.id.message);
										messageView.setGravity(Gravity.CENTER);
										messageView.setText("商品不足，我们还有其他商品");
										messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
									}
								});
							}
						}
					}
					else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								UUToast.showToast(GoodsDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
							}
						});
					}
				} catch (Exception e) {
				} finally {
					// Dismisses the dialog shown at the start of this method whatever the outcome.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
			}
		}.start();
	}
}
