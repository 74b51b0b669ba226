/*
 * Shows one activity item whose price drops in four tiers as its participant count grows, and lets
 * the user like, share, join or pay for it. onCreate reads the item from
 * GlobalDataManager.selectedActiveItem, draws its tier, price and progress from the item's JSON,
 * and starts a one-second timer that keeps the time text and the action button in step with the
 * item's state. Each server call runs on its own Thread, and the result comes back through a small
 * Runnable posted with runOnUiThread; each Runnable reaches the activity through the thread it
 * holds. When the user is not signed in, an action first opens SigninActivity under a request
 * code, and onActivityResult repeats that action if sign-in returns RESULT_FIRST_USER. Joining
 * runs in two steps: joinAction loads the item's size, colour and other variants into a chooser
 * panel, then joinBtn sends the chosen variant and quantity through joinToActive.
 */
package com.calravia.smp.theme;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.system.text.ShortMessage;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapEncoder;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.SigninActivity;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.ChipSelectionListener;
import com.calravia.smp.components.ChipsAutocompleteView;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;
import com.calravia.smp.myprofile.cart.ConfirmOrderActivity;
import com.calravia.smp.myprofile.cart.ShoppingCartItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveItemDetailActivity extends Activity implements OnClickListener {

	/**
	 * Request codes for the sign-in round trip; onActivityResult maps each one back to the like,
	 * join or share action that was waiting. Code 100 is used separately, for the order
	 * confirmation screen.
	 */
	private static int SIGNIN_LIKE_REQUEST_CODE = 200;
	private static int SIGNIN_JOINACTION_REQUEST_CODE = 201;
	private static int SIGNIN_SHARE_REQUEST_CODE = 203;

	/**
	 * Set to null once cancelled, so onDestroy and the back button skip a second cancel.
	 */
	private CountDownTimer countdownTimer;

	private ImageButton backBtn;
	private TextView statusView, timeView, initialPriceView, cutdownPriceView, participantCountView;
	/**
	 * Left package-visible so the inner runnables can update it through thread.activity.
	 */
	TextView likedCountView;
	private ProgressBar progressBar;
	private View boundaryView1, boundaryView2, boundaryView3;
	private TextView memCountRangeView1, memCountRangeView2, memCountRangeView3, memCountRangeView4;
	private TextView priceRangeView1, priceRangeView2, priceRangeView3, priceRangeView4;
	
	private TextView introTextView;
	private WebView webView;

	private ImageView imageView;

	/**
	 * Changed on the LikeThread and UnlikeThread worker threads; the success runnable then copies
	 * it into likedCountView.
	 */
	int likedCount;
	/**
	 * Price of the tier the participant count reached; shown in the chooser and used as the cart
	 * item price when paying.
	 */
	double realPrice;
	ImageView likeImageView;
	private ImageView closeBtn;

	private LinearLayout shareBtnLayout, likeBtnLayout;
	/**
	 * Shared item from GlobalDataManager; its activeItemInfo JSON supplies every field and id that
	 * this screen shows or sends.
	 */
	ActiveGoodsItem activeGoodsItem;

	RelativeLayout chooseColorSizeLayout;
	private TextView goodsPriceView, totalStockView;
	private ImageView goodsThumbView;
	private ChipsAutocompleteView sizeItemsView, colorItemsView, otherItemsView;
	/**
	 * Distinct non-empty values over all detail rows; an empty list means that dimension does not
	 * exist for this item, and the match checks then skip it.
	 */
	private ArrayList<String> sizeItemList = new ArrayList<String>();
	private ArrayList<String> colorItemList = new ArrayList<String>();
	private ArrayList<String> otherItemList = new ArrayList<String>();
	/**
	 * Null until a chip in that dimension is picked; null means the other dimensions are not
	 * filtered by it.
	 */
	private String selectedColorItem = null;
	private String selectedSizeItem = null;
	private String selectedOtherItem = null;
	/**
	 * Stock of the detail row that fully matches the selection; -1 until a row matches.
	 */
	private int availableGoodsAmount = -1;

	/**
	 * Detail rows with goods_size, goods_color, other, number and id. The joinAction worker thread
	 * fills this field, and the chip listeners read it once the chooser is visible.
	 */
	private JSONArray goodsColorSizeDetails;
	
	/**
	 * Id of the matched detail row, sent as detaillistid when joining.
	 */
	String selectedGoodsDetailListId;
	
	/**
	 * Sum of number over all detail rows, shown as the stock total before any variant matches.
	 */
	private int goodsTotalAmount;

	/**
	 * Quantity to order: reset to 1 by joinAction, lowered to the matched row's stock, sent as
	 * num.
	 */
	private int goodsAmount = 1;
	EditText counterEdit;
	private TextView joinBtn;

	TextView actionBtn;

	/**
	 * Whether the user currently likes the item; the like button sends the opposite of this value.
	 */
	boolean isLiked;
	private ProgressDialog progressDialog;

	/**
	 * Pixels per dp, used to turn chip spacing from dp into pixels.
	 */
	float displayDensity;
	
	/**
	 * Binds the views, wires the three chip listeners, starts the state timer, renders the price
	 * tiers from activeItemInfo, starts the like check and sets the action button for an already
	 * joined item.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_active_item_detail);
		
		// Created once here; JoinToActiveThread shows it before its request and dismisses it
		// afterwards.
		progressDialog = UUProgressDialog.getProgressDialog(this);
		
		displayDensity = getResources().getDisplayMetrics().density;

		// Must be set before this screen starts; almost every method dereferences it.
		activeGoodsItem = GlobalDataManager.getSharedGlobalDataManager().selectedActiveItem;

		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		imageView = (ImageView) findViewById(R.id.imageView);
		statusView = (TextView) findViewById(R.id.statusView);
		timeView = (TextView) findViewById(R.id.timeView);
		likedCountView = (TextView) findViewById(R.id.likedCountView);
		initialPriceView = (TextView) findViewById(R.id.initialPriceView);
		cutdownPriceView = (TextView) findViewById(R.id.cutdownPriceView);
		participantCountView = (TextView) findViewById(R.id.participantCountView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		boundaryView1 = findViewById(R.id.boundaryView1);
		boundaryView2 = findViewById(R.id.boundaryView2);
		boundaryView3 = findViewById(R.id.boundaryView3);
		memCountRangeView1 = (TextView) findViewById(R.id.memCountRange1);
		memCountRangeView2 = (TextView) findViewById(R.id.memCountRange2);
		memCountRangeView3 = (TextView) findViewById(R.id.memCountRange3);
		memCountRangeView4 = (TextView) findViewById(R.id.memCountRange4);
		priceRangeView1 = (TextView) findViewById(R.id.priceRange1);
		priceRangeView2 = (TextView) findViewById(R.id.priceRange2);
		priceRangeView3 = (TextView) findViewById(R.id.priceRange3);
		priceRangeView4 = (TextView) findViewById(R.id.priceRange4);
		introTextView = (TextView) findViewById(R.id.introTextView);
		webView = (WebView) findViewById(R.id.webView);
		// The act_detail HTML is shown as static content with JavaScript off.
		webView.getSettings().setJavaScriptEnabled(false);
		shareBtnLayout = (LinearLayout) findViewById(R.id.shareBtnLayout);
		likeBtnLayout = (LinearLayout) findViewById(R.id.likeBtnLayout);
		likeImageView = (ImageView) findViewById(R.id.likeImgView);
		actionBtn = (TextView) findViewById(R.id.actionBtn);
		shareBtnLayout.setOnClickListener(this);
		likeBtnLayout.setOnClickListener(this);
		actionBtn.setOnClickListener(this);

		chooseColorSizeLayout = (RelativeLayout) findViewById(R.id.chooseColorSizeLayout);
		// Stays hidden until joinAction has loaded the variant list.
		chooseColorSizeLayout.setVisibility(View.GONE);
		// Tapping the panel's backdrop closes it through the same onClick branch as closeBtn.
		chooseColorSizeLayout.setOnClickListener(this);
		
		
		closeBtn = (ImageView) findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(this);
		
		goodsThumbView = (ImageView) findViewById(R.id.goodsThumbView);
		goodsPriceView = (TextView) findViewById(R.id.goodsPriceView);
		totalStockView = (TextView) findViewById(R.id.totalStockView);
		
		sizeItemsView = (ChipsAutocompleteView) findViewById(R.id.sizeItemsView);
		colorItemsView = (ChipsAutocompleteView) findViewById(R.id.colorItemsView);
		otherItemsView = (ChipsAutocompleteView) findViewById(R.id.otherItemsView);
		// Picking a size rebuilds the enabled colour and other chips from rows that have this size
		// and stock above zero. Each candidate is also filtered by the current pick in the third
		// dimension. For example, with rows (M,red,3), (M,blue,0) and (L,red,5), picking M enables
		// only red. joinBtn stays off until a colour is picked, because colorItemList is not
		// empty.
		sizeItemsView.setChipSelectionListener(new ChipSelectionListener() {
			@Override
			public void onSelectedChip(String chip){
				selectedSizeItem = chip;
				try {
					// Enabled sets start empty so chips left over from an earlier pick do not stay
					// enabled.
					colorItemsView.getEnabledChips().clear();
					otherItemsView.getEnabledChips().clear();
					for(int i=0; i<goodsColorSizeDetails.length(); i++){
						JSONObject tempObj = goodsColorSizeDetails.getJSONObject(i);
						String tmpSize = tempObj.getString("goods_size");
						if(chip.equals(tmpSize)){
							String tmpColor = tempObj.getString("goods_color");
							String tmpOther = tempObj.getString("other");
							// A row with no stock can neither enable a chip nor become the matched
							// row.
							if(tempObj.getInt("number") > 0){
								if(!tmpColor.isEmpty() && !colorItemsView.getEnabledChips().contains(tmpColor)
										&& (selectedOtherItem == null || tmpOther.equals(selectedOtherItem)) ){
									colorItemsView.getEnabledChips().add(tmpColor);
								}
								if(!tmpOther.isEmpty() && !otherItemsView.getEnabledChips().contains(tmpOther)
										&& (selectedColorItem == null || tmpColor.equals(selectedColorItem)) ){
									otherItemsView.getEnabledChips().add(tmpOther);
								}
								// A row matches when every other dimension is either absent (its
								// list is empty) or equal to that dimension's pick. If several
								// rows match, the last one in the array sets the stock and id.
								if((colorItemList.size()==0 || (selectedColorItem != null && tmpColor.equals(selectedColorItem))) && (otherItemList.size()==0 || (selectedOtherItem != null && tmpOther.equals(selectedOtherItem)))){
									joinBtn.setEnabled(true);
									availableGoodsAmount = tempObj.getInt("number");
									selectedGoodsDetailListId = tempObj.getString("id");
									totalStockView.setText("库存:" + availableGoodsAmount);
									// Lowers the quantity to the matched stock, e.g. 5 requested
									// against 3 in stock becomes 3.
									if(goodsAmount > availableGoodsAmount){
										goodsAmount = availableGoodsAmount;
										counterEdit.setText(goodsAmount + "");
									}
								}
							}
						}
					}
					// Redraws the two chip groups whose enabled sets changed.
					colorItemsView.notifyDataSetChanged();
					otherItemsView.notifyDataSetChanged();
				} catch (JSONException e) {
				}
			}
		});
		
		// Same rebuild as the size listener, with colour as the picked dimension. Continuing the
		// example, picking red after M enables sizes M and L, and row (M,red,3) matches, so
		// availableGoodsAmount becomes 3.
		colorItemsView.setChipSelectionListener(new ChipSelectionListener() {
			@Override
			public void onSelectedChip(String chip){
				selectedColorItem = chip;
				try {
					sizeItemsView.getEnabledChips().clear();
					otherItemsView.getEnabledChips().clear();
					for(int i=0; i<goodsColorSizeDetails.length(); i++){
						JSONObject tempObj = goodsColorSizeDetails.getJSONObject(i);
						String tmpColor = tempObj.getString("goods_color");
						if(chip.equals(tmpColor)){
							String tmpSize = tempObj.getString("goods_size");
							String tmpOther = tempObj.getString("other");
							if(tempObj.getInt("number") > 0){
								if(!tmpSize.isEmpty() && !sizeItemsView.getEnabledChips().contains(tmpSize)
										&& (selectedOtherItem == null || tmpOther.equals(selectedOtherItem)) ){
									sizeItemsView.getEnabledChips().add(tmpSize);
								}
								if(!tmpOther.isEmpty() && !otherItemsView.getEnabledChips().contains(tmpOther)
										&& (selectedSizeItem == null || tmpSize.equals(selectedSizeItem)) ){
									otherItemsView.getEnabledChips().add(tmpOther);
								}
								if((sizeItemList.size()==0 || (selectedSizeItem != null && tmpSize.equals(selectedSizeItem))) && (otherItemList.size()==0 || (selectedOtherItem != null && tmpOther.equals(selectedOtherItem)))){
									joinBtn.setEnabled(true);
									availableGoodsAmount = tempObj.getInt("number");
									selectedGoodsDetailListId = tempObj.getString("id");
									totalStockView.setText("库存:" + availableGoodsAmount);
									if(goodsAmount > availableGoodsAmount){
										goodsAmount = availableGoodsAmount;
										counterEdit.setText(goodsAmount + "");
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
		
		// Same rebuild with the other dimension as the pick; size and colour chips are filtered by
		// each other's current picks.
		otherItemsView.setChipSelectionListener(new ChipSelectionListener() {
			@Override
			public void onSelectedChip(String chip){
				selectedOtherItem = chip;
				try {
					sizeItemsView.getEnabledChips().clear();
					colorItemsView.getEnabledChips().clear();
					for(int i=0; i<goodsColorSizeDetails.length(); i++){
						JSONObject tempObj = goodsColorSizeDetails.getJSONObject(i);
						String tmpOther = tempObj.getString("other");
						if(chip.equals(tmpOther)){
							String tmpSize = tempObj.getString("goods_size");
							String tmpColor = tempObj.getString("goods_color");
							if(tempObj.getInt("number") > 0){
								if(!tmpSize.isEmpty() && !sizeItemsView.getEnabledChips().contains(tmpSize)
										&& (selectedColorItem == null || tmpColor.equals(selectedColorItem)) ){
									sizeItemsView.getEnabledChips().add(tmpSize);
								}
								if(!tmpColor.isEmpty() && !colorItemsView.getEnabledChips().contains(tmpColor)
										&& (selectedSizeItem == null || tmpSize.equals(selectedSizeItem)) ){
									colorItemsView.getEnabledChips().add(tmpColor);
								}
								if((sizeItemList.size()==0 || (selectedSizeItem != null && tmpSize.equals(selectedSizeItem))) && (colorItemList.size()==0 || (selectedColorItem != null && tmpColor.equals(selectedColorItem)))){
									joinBtn.setEnabled(true);
									availableGoodsAmount = tempObj.getInt("number");
									selectedGoodsDetailListId = tempObj.getString("id");
									totalStockView.setText("库存:" + availableGoodsAmount);
									if(goodsAmount > availableGoodsAmount){
										goodsAmount = availableGoodsAmount;
										counterEdit.setText(goodsAmount + "");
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
		
		// 5 dp of row spacing; at density 2.0 this is 10 pixels.
		sizeItemsView.setVerticalSpacing((int) (5 * displayDensity));
		colorItemsView.setVerticalSpacing((int) (5 * displayDensity));
		otherItemsView.setVerticalSpacing((int) (5 * displayDensity));

		counterEdit = (EditText) findViewById(R.id.counterEdit);
		// With no key listener the keyboard cannot edit the quantity; only the setText calls in
		// this class change it.
		counterEdit.setKeyListener(null);
		joinBtn = (TextView) findViewById(R.id.joinBtn);
		joinBtn.setOnClickListener(this);

		countdownTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {

			public void onTick(long millisUntilFinished) {
				// Reads the already formatted text from the item; this timer does no time
				// arithmetic of its own.
				timeView.setText(activeGoodsItem.remainTimeStr);
				if (activeGoodsItem.isJoined) {
					if (!activeGoodsItem.isBuyTime) {
						actionBtn.setText("等待付款");
					} else {
						statusView.setText("支付进行中 ");
						try {
							// Once buying is open, the isbuyed flag decides between the paid label
							// with the button disabled and the pay label that onClick sends to
							// makePayment.
							if (activeGoodsItem.activeItemInfo.getBoolean("isbuyed")) {
								actionBtn.setText("支付完成");
								actionBtn.setEnabled(false);
							} else {
								actionBtn.setText("立即付款");
							}
						} catch (JSONException e) {
						}
					}
				} else {
					// When the user has not joined and the item's own countdownTimer is null, the
					// action button is disabled and this timer stops. The field is cleared too, so
					// the later cancel calls are skipped.
					if (activeGoodsItem.countdownTimer == null) {
						actionBtn.setEnabled(false);
						this.cancel();
						countdownTimer = null;
					}
				}
			}

			public void onFinish() {
			}
		}.start();

		try {
			JSONObject actionItemObj = activeGoodsItem.activeItemInfo;

			// photo_url is a path that gets appended to the server host.
			Glide.with(this).load("http://203.0.113.1" + actionItemObj.getString("photo_url")).into(imageView);
			// The same image, decoded as a bitmap and encoded as PNG at quality 100, for the
			// chooser thumbnail.
			Glide.with(this).load("http://203.0.113.1" + actionItemObj.getString("photo_url")).asBitmap()
					.encoder(new BitmapEncoder(Bitmap.CompressFormat.PNG, 100)).into(goodsThumbView);

			likedCount = actionItemObj.getInt("favor_number");
			likedCountView.setText("" + likedCount);

			double initialPrice = actionItemObj.getDouble("init_price");
			initialPriceView.setText(String.format("¥%.2f", initialPrice));

			int realMemCount = actionItemObj.getInt("mem_count");
			int addMemCount = actionItemObj.getInt("add_member_count");
			// Participants counted for the tiers are the real count plus the added count.
			int totalMemCount = realMemCount + addMemCount;
			participantCountView.setText("" + (realMemCount + addMemCount));

			int rankMemCount1 = actionItemObj.getInt("one_rank_member_count");
			int rankMemCount2 = actionItemObj.getInt("two_rank_member_count");
			int rankMemCount3 = actionItemObj.getInt("three_rank_member_count");
			int rankMemCount4 = actionItemObj.getInt("four_rank_member_count");
			memCountRangeView1.setText(rankMemCount1 + "人");
			memCountRangeView2.setText(rankMemCount2 + "人");
			memCountRangeView3.setText(rankMemCount3 + "人");
			memCountRangeView4.setText(rankMemCount4 + "人");

			double priceRange1 = actionItemObj.getDouble("one_rank_price");
			double priceRange2 = actionItemObj.getDouble("two_rank_price");
			double priceRange3 = actionItemObj.getDouble("three_rank_price");
			double priceRange4 = actionItemObj.getDouble("four_rank_price");

			priceRangeView1.setText(String.format("¥%.2f", priceRange1));
			priceRangeView2.setText(String.format("¥%.2f", priceRange2));
			priceRangeView3.setText(String.format("¥%.2f", priceRange3));
			priceRangeView4.setText(String.format("¥%.2f", priceRange4));

			// The bar runs from 0 to 100 in four 25-point bands, one per tier, and each band fills
			// in proportion to how far the count has moved toward the next threshold.
			int progress = 0;

			// The thresholds are checked in ascending order. Example: thresholds 10, 20, 40, 80
			// and a total of 30 fall in the second-rank branch. There price is two_rank_price and
			// progress is 50 + (30-20)*25/(40-20) = 50 + 12 = 62, using integer division.
			if (totalMemCount >= 0 && totalMemCount < rankMemCount1) {
				realPrice = initialPrice;
				// Below the first threshold no discount applies, so the full initial price stands.
				cutdownPriceView.setText("¥0.00");
				if (totalMemCount > 0) {
					// Integer division truncates, e.g. 3 of 10 gives 7.
					progress = totalMemCount * 25 / rankMemCount1;
				}
			} else if (totalMemCount >= rankMemCount1 && totalMemCount < rankMemCount2) {
				realPrice = priceRange1;
				// The shown reduction is the initial price minus the price of the tier reached.
				cutdownPriceView.setText(String.format("¥%.2f", initialPrice - priceRange1));

				progress = 25;
				if (totalMemCount > rankMemCount1) {
					progress += (totalMemCount - rankMemCount1) * 25 / (rankMemCount2 - rankMemCount1);
				}

				// Each reached tier shows the boundary markers up to it and darkens its own price
				// and member labels.
				boundaryView1.setVisibility(View.VISIBLE);
				priceRangeView1.setTextColor(Color.parseColor("#333333"));
				memCountRangeView1.setTextColor(Color.parseColor("#333333"));
			} else if (totalMemCount >= rankMemCount2 && totalMemCount < rankMemCount3) {
				realPrice = priceRange2;
				cutdownPriceView.setText(String.format("¥%.2f", initialPrice - priceRange2));

				progress = 50;
				if (totalMemCount > rankMemCount2) {
					progress += (totalMemCount - rankMemCount2) * 25 / (rankMemCount3 - rankMemCount2);
				}

				boundaryView1.setVisibility(View.VISIBLE);
				boundaryView2.setVisibility(View.VISIBLE);
				priceRangeView2.setTextColor(Color.parseColor("#333333"));
				memCountRangeView2.setTextColor(Color.parseColor("#333333"));
			} else if (totalMemCount >= rankMemCount3 && totalMemCount < rankMemCount4) {
				realPrice = priceRange3;
				cutdownPriceView.setText(String.format("¥%.2f", initialPrice - priceRange3));

				progress = 75;
				if (totalMemCount > rankMemCount3) {
					progress += (totalMemCount - rankMemCount3) * 25 / (rankMemCount4 - rankMemCount3);
				}

				boundaryView1.setVisibility(View.VISIBLE);
				boundaryView2.setVisibility(View.VISIBLE);
				boundaryView3.setVisibility(View.VISIBLE);
				priceRangeView3.setTextColor(Color.parseColor("#333333"));
				memCountRangeView3.setTextColor(Color.parseColor("#333333"));
			} else if (totalMemCount >= rankMemCount4) {
				realPrice = priceRange4;
				cutdownPriceView.setText(String.format("¥%.2f", initialPrice - priceRange4));

				// The top tier has no next threshold, so the bar is simply full.
				progress = 100;

				boundaryView1.setVisibility(View.VISIBLE);
				boundaryView2.setVisibility(View.VISIBLE);
				boundaryView3.setVisibility(View.VISIBLE);
				priceRangeView4.setTextColor(Color.parseColor("#333333"));
				memCountRangeView4.setTextColor(Color.parseColor("#333333"));
			}
			
			// The chooser shows the tier price, not the initial price.
			goodsPriceView.setText(String.format("¥%.2f", realPrice));
			
			introTextView.setText(actionItemObj.getString("act_introduce"));
			String webData = actionItemObj.getString("act_detail");
			webView.loadData(webData, "text/html", "UTF-8");
			// ObjectAnimator needs API 11, so older systems set the progress at once without
			// animation.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ObjectAnimator animation = ObjectAnimator.ofInt (progressBar, "progress", progress);
				animation.setDuration (1000);
				animation.setInterpolator (new LinearInterpolator());
				animation.start ();
			}
			else
				progressBar.setProgress(progress);
		} catch (JSONException e) {
		}

		// Check if it is possible to like
		isPossibleToLike(true);

		// Sets the same labels as the timer tick, and also marks the button selected for a joined
		// item.
		if (activeGoodsItem.isJoined) {
			actionBtn.setSelected(true);
			if (!activeGoodsItem.isBuyTime) {
				actionBtn.setText("等待付款");
			} else {
				statusView.setText("支付进行中 ");
				try {
					if (activeGoodsItem.activeItemInfo.getBoolean("isbuyed")) {
						actionBtn.setText("支付完成");
						actionBtn.setEnabled(false);
					} else {
						actionBtn.setText("立即付款");
					}
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Code 100 comes back from ConfirmOrderActivity. RESULT_FIRST_USER there also ends this screen
	 * and passes the same result on to its caller. The sign-in codes repeat the blocked action.
	 * Liking repeats through isPossibleToLike(false), so an item that is already liked is not
	 * liked twice.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == RESULT_FIRST_USER) {
			setResult(RESULT_FIRST_USER);
			finish();
		} else if (requestCode == SIGNIN_LIKE_REQUEST_CODE && resultCode == RESULT_FIRST_USER) {
			isPossibleToLike(false);
		} else if (requestCode == SIGNIN_JOINACTION_REQUEST_CODE && resultCode == RESULT_FIRST_USER) {
			joinAction();
		} else if (requestCode == SIGNIN_SHARE_REQUEST_CODE && resultCode == RESULT_FIRST_USER) {
			doShare();
		}
	}

	/**
	 * Stops the timer so its ticks no longer touch views after the screen is gone.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

	/**
	 * Views are matched by identity. For actionBtn the branch is chosen by its current label, and
	 * labels other than the join and pay texts do nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			// Stops the timer before leaving so it does not tick on a finishing screen.
			if (countdownTimer != null) {
				countdownTimer.cancel();
				countdownTimer = null;
			}
			finish();
		} else if (v == shareBtnLayout) {
			if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
				doShare();
			} else {
				requireSignIn(SIGNIN_SHARE_REQUEST_CODE);
			}
		} else if (v == likeBtnLayout) { // 喜欢或者不喜欢
			if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
				// Sends the opposite of the current like state.
				likeActiveGoods(!isLiked);
			} else {
				requireSignIn(SIGNIN_LIKE_REQUEST_CODE);
			}
		} else if (v == actionBtn) {
			if ("我要参加".equals(actionBtn.getText())) {
				if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
					joinAction();
				} else {
					requireSignIn(SIGNIN_JOINACTION_REQUEST_CODE);
				}
			} else if ("立即付款".equals(actionBtn.getText())) {
				makePayment();
			}
		} else if (v == chooseColorSizeLayout || v == closeBtn){
			chooseColorSizeLayout.setVisibility(View.GONE);
		} else if (v == joinBtn){
			joinToActive();
		}
	}

	private void checkJoined(boolean isOnlyCheck) {
		new CheckJoinedThread(this, isOnlyCheck).start();
	}

	/**
	 * Posts the user id and the item id to the order-create endpoint. A success status marks the
	 * item joined through CheckJoinedSuccessRunnable, and a null response shows the network toast.
	 * Other HTTP codes, other statuses and exceptions change nothing.
	 */
	private class CheckJoinedThread extends Thread {
        boolean isOnlyChecking;
        CheckJoinedThread(ActiveItemDetailActivity activity, boolean isOnlyChecking){
        	this.activity = activity;
        	this.isOnlyChecking = isOnlyChecking;
        }
		public void run() {
			HttpUtility httpUtility = new HttpUtility();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			try {
				params.add(new KeyValuePair("userid", GlobalDataManager.getSharedGlobalDataManager()
						.getLoggedUserProfile().getUserId()));
				params.add(new KeyValuePair("cgoodsid", activeGoodsItem.activeItemInfo.getString("id")));
				responseData = httpUtility.sendPostData(
						"http://203.0.113.1/backend/index.php/mobile/order/create", params);
				if (responseData != null) {
					if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
						JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
						int statusCode = resJsonData.getInt("status");
						if (statusCode == UUConstants.SUCCESS) {
							activity.runOnUiThread(new CheckJoinedSuccessRunnable(this));
						}
					}
				} else {
					activity.runOnUiThread(new CheckJoinedErrorRunnable(this));
				}
			} catch (Exception e) {
			}
		}

		private ActiveItemDetailActivity activity;
		private HttpResponseData responseData;
	}
	
	/**
	 * Applies the joined state on the UI thread: sets the flag, switches to the waiting label and
	 * selects the button.
	 */
	private class CheckJoinedSuccessRunnable implements Runnable {

		public CheckJoinedSuccessRunnable(CheckJoinedThread thread) {
			this.thread = thread;
		}

		public void run() {
			thread.activity.activeGoodsItem.isJoined = true;
			thread.activity.actionBtn.setText("等待付款");
			thread.activity.actionBtn.setSelected(true);
		}

		private CheckJoinedThread thread;
	}

	/**
	 * Shows the network-error toast for a null response.
	 */
	private class CheckJoinedErrorRunnable implements Runnable {

		public CheckJoinedErrorRunnable(CheckJoinedThread thread) {
			this.thread = thread;
		}

		public void run() {
			UUToast.showToast(thread.activity, "网络连接错误!", Toast.LENGTH_SHORT);
		}

		private CheckJoinedThread thread;
	}

	/**
	 * Clears the quantity, stock and picks from any earlier opening and keeps joinBtn off until a
	 * row matches. It then loads the detail list in the background and shows the chooser only
	 * after a success status.
	 */
	final void joinAction() {
		goodsAmount = 1;
		availableGoodsAmount = -1;
		selectedSizeItem = null;
		selectedColorItem = null;
		selectedOtherItem = null;
		counterEdit.setText(goodsAmount + "");
		joinBtn.setEnabled(false);
		
		// Reset before the thread adds each row's number to it.
		goodsTotalAmount = 0;
		

		new Thread() {
			public void run() {
				HttpUtility httpUtility = new HttpUtility();
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

				try {
					params.add(new KeyValuePair("cgoodsid", activeGoodsItem.activeItemInfo.getString("cgoods_id")));
					responseData = httpUtility.sendPostData(
							"http://203.0.113.1/backend/index.php/mobile/cgoods/cgoods_detail_list", params);
					if (responseData != null) {
						if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
							JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
							int statusCode = resJsonData.getInt("status");
							if (statusCode == UUConstants.SUCCESS) {
								// Assigned on the worker thread before the chooser becomes
								// visible, so the chip listeners only run once the array exists.
								goodsColorSizeDetails = resJsonData.getJSONArray("detaillist");
								for(int i=0; i<goodsColorSizeDetails.length(); i++){
									JSONObject tempObj = goodsColorSizeDetails.getJSONObject(i);
									goodsTotalAmount += tempObj.getInt("number");
									String tmpSize = tempObj.getString("goods_size");
									String tmpColor = tempObj.getString("goods_color");
									String tmpOther = tempObj.getString("other");
									// Empty strings are skipped, which leaves a list empty for a
									// dimension the item lacks.
									if(!tmpSize.isEmpty() && !sizeItemList.contains(tmpSize)){
										sizeItemList.add(tmpSize);
									}
									if(!tmpColor.isEmpty() && !colorItemList.contains(tmpColor)){
										colorItemList.add(tmpColor);
									}
									if(!tmpOther.isEmpty() && !otherItemList.contains(tmpOther)){
										otherItemList.add(tmpOther);
									}
								}
								// The chip views and the panel are touched only on the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run(){
										totalStockView.setText("库存:" + goodsTotalAmount);
										sizeItemsView.setInitialChips(sizeItemList);
										colorItemsView.setInitialChips(colorItemList);
										otherItemsView.setInitialChips(otherItemList);
										chooseColorSizeLayout.setVisibility(View.VISIBLE);
									}
								});
							}
						}
					} else {
						runOnUiThread(new Runnable() {
						
							@Override
							public void run() {
								UUToast.showToast(ActiveItemDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);						
							}
						});
					}
				} catch (Exception e) {
				}
			}

			private HttpResponseData responseData;
		}.start();
	}
	
	/**
	 * Starts the order request for the current variant pick and quantity.
	 */
	private void joinToActive(){
		new JoinToActiveThread(this).start();
	}
	
	/**
	 * Shows the progress dialog and posts user id, cgoods_id, num and detaillistid. It dismisses
	 * the dialog, then dispatches on the status: SUCCESS to JoinSuccessRunnable, -3 to
	 * InsufficientBalanceRunnable, -4 to GoodsShortageRunnable. A null response gets the network
	 * toast.
	 */
	private class JoinToActiveThread extends Thread {

		public JoinToActiveThread(ActiveItemDetailActivity activity) {
			this.activity = activity;
		}

		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressDialog.show();
				}
			});
			HttpUtility httpUtility = new HttpUtility();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			try {
			
				
				params.add(new KeyValuePair("userid",
						GlobalDataManager.getSharedGlobalDataManager().getLoggedUserProfile().getUserId()));
				params.add(new KeyValuePair("cgoodsid", activeGoodsItem.activeItemInfo.getString("cgoods_id")));
				params.add(new KeyValuePair("num", "" + goodsAmount));
				params.add(new KeyValuePair("detaillistid", selectedGoodsDetailListId));
				
				responseData = httpUtility.sendPostData("http://203.0.113.1/backend/index.php/mobile/order/act_order_add",
						params);
				// The dialog is dismissed before the response is inspected, so every outcome below
				// starts with it gone.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
				if (responseData != null) {
					if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
						JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
						int statusCode = resJsonData.getInt("status");
						if (statusCode == UUConstants.SUCCESS) {
							activity.runOnUiThread(new JoinSuccessRunnable(this));
						} else if (statusCode == -3){
							activity.runOnUiThread(new InsufficientBalanceRunnable(this));
						} else if (statusCode == -4){
							activity.runOnUiThread(new GoodsShortageRunnable(this));
						}
					}
				} else {
					activity.runOnUiThread(new JoinErrorRunnable(this));
				}
			} catch (Exception e) {
			} finally {
				// Runs on every path, including exceptions, so joinBtn ends up enabled after each
				// attempt.
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						joinBtn.setEnabled(true);
					}
				});
			}
		}

		private ActiveItemDetailActivity activity;
		private HttpResponseData responseData;
	}
	
	/**
	 * Closes the chooser, records the joined state and gives the button the waiting label that the
	 * timer also uses. It then shows a centred confirmation dialog.
	 */
	private class JoinSuccessRunnable implements Runnable {
		
		public JoinSuccessRunnable(JoinToActiveThread thread) {
			this.thread = thread;
		}

		public void run() {
			thread.activity.chooseColorSizeLayout.setVisibility(View.GONE);
			thread.activity.activeGoodsItem.isJoined = true;
			thread.activity.actionBtn.setText("等待付款");
			thread.activity.actionBtn.setSelected(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(thread.activity);
			builder.setTitle("")
					.setMessage("成功参加活动")
					.setPositiveButton("是", new JoinSuccessDismissListener(this));
			AlertDialog alert = builder.create();
			alert.show();
			// The message view is looked up after show(), once the dialog's content views exist,
			// and then styled.
			TextView messageView = (TextView)alert.findViewById(android.R.id.message);
			messageView.setGravity(Gravity.CENTER);
			messageView.setText("成功参加活动");
			messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
		}

		private JoinToActiveThread thread;
	}
	
	/**
	 * Its only action is to close the dialog.
	 */
	private class JoinSuccessDismissListener implements DialogInterface.OnClickListener {
		public JoinSuccessDismissListener(JoinSuccessRunnable runnable) {
			this.runnable = runnable;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
		
		private JoinSuccessRunnable runnable;
	}
	
	/**
	 * Alert for the -3 status from JoinToActiveThread, styled the same way as the success dialog.
	 */
	private class InsufficientBalanceRunnable implements Runnable {

		public InsufficientBalanceRunnable(JoinToActiveThread thread) {
			this.thread = thread;
		}

		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(thread.activity);
			builder.setTitle("")
					.setMessage("您的余额不足")
					.setPositiveButton("是", new InsufficientBalanceDismissListener(this));
			AlertDialog alert = builder.create();
			alert.show();
			TextView messageView = (TextView)alert.findViewById(android.R.id.message);
			messageView.setGravity(Gravity.CENTER);
			messageView.setText("您的余额不足");
			messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
		}

		private JoinToActiveThread thread;
	}
	
	/**
	 * Its only action is to close the dialog.
	 */
	private class InsufficientBalanceDismissListener implements DialogInterface.OnClickListener {
		public InsufficientBalanceDismissListener(InsufficientBalanceRunnable runnable) {
			this.runnable = runnable;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
		
		private InsufficientBalanceRunnable runnable;
	}
	

	/**
	 * Alert for the -4 status from JoinToActiveThread, styled the same way.
	 */
	private class GoodsShortageRunnable implements Runnable {

		public GoodsShortageRunnable(JoinToActiveThread thread) {
			this.thread = thread;
		}

		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(thread.activity);
			builder.setTitle("")
					.setMessage("商品不足，我们还有其他商品")
					.setPositiveButton("是", new GoodsShortageDismissListener(this));
			AlertDialog alert = builder.create();
			alert.show();
			TextView messageView = (TextView)alert.findViewById(android.R.id.message);
			messageView.setGravity(Gravity.CENTER);
			messageView.setText("商品不足，我们还有其他商品");
			messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
		}

		private JoinToActiveThread thread;
	}
	
	/**
	 * Its only action is to close the dialog.
	 */
	private class GoodsShortageDismissListener implements DialogInterface.OnClickListener {
		public GoodsShortageDismissListener(GoodsShortageRunnable runnable) {
			this.runnable = runnable;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
		
		private GoodsShortageRunnable runnable;
	}
	
	/**
	 * Shows the network-error toast for a null join response.
	 */
	private class JoinErrorRunnable implements Runnable {

		public JoinErrorRunnable(JoinToActiveThread thread) {
			this.thread = thread;
		}

		public void run() {
			UUToast.showToast(thread.activity, "网络连接错误!", Toast.LENGTH_SHORT);
		}

		private JoinToActiveThread thread;
	}
	
	/**
	 * Starts the order request that runs before the order confirmation screen opens.
	 */
	private void makePayment() {
		new MakePaymentThread(this).start();
	}

	/**
	 * Posts the same parameters to the same order-create endpoint as CheckJoinedThread. It keeps
	 * the parsed JSON in resJsonData so that the success runnable can read num, goods_color and
	 * goods_size from it.
	 */
	private class MakePaymentThread extends Thread {

		public MakePaymentThread(ActiveItemDetailActivity activity) {
			this.activity = activity;
		}

		public void run() {
			HttpUtility httpUtility = new HttpUtility();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			try {
				params.add(new KeyValuePair("userid", GlobalDataManager.getSharedGlobalDataManager()
						.getLoggedUserProfile().getUserId()));
				params.add(new KeyValuePair("cgoodsid", activeGoodsItem.activeItemInfo.getString("id")));
				responseData = httpUtility.sendPostData(
						"http://203.0.113.1/backend/index.php/mobile/order/create", params);
				if (responseData != null) {
					if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
						resJsonData = new JSONObject(responseData.getResponseContent());
						int statusCode = resJsonData.getInt("status");
						if (statusCode == UUConstants.SUCCESS) {
							activity.runOnUiThread(new MakePaymentSuccessRunnable(this));
						}
					}
				} else {
					activity.runOnUiThread(new MakePaymentErrorRunnable(this));
				}
			} catch (Exception e) {
			}
		}

		private ActiveItemDetailActivity activity;
		private HttpResponseData responseData;
		private JSONObject resJsonData;
	}

	/**
	 * Builds one ShoppingCartItem from the item info and the order response, priced at realPrice.
	 * It replaces the global selected cart list with that single item and opens
	 * ConfirmOrderActivity under request code 100, flagged with isActGoods.
	 */
	private class MakePaymentSuccessRunnable implements Runnable {

		public MakePaymentSuccessRunnable(MakePaymentThread thread) {
			this.thread = thread;
		}

		public void run() {
			ShoppingCartItem item = new ShoppingCartItem();
			// If a lookup fails, the fields after it keep their defaults, and the item is still
			// priced and sent on.
			try {
				item.cartId = Integer.parseInt(thread.activity.activeGoodsItem.activeItemInfo.getString("id"));
				item.name = thread.activity.activeGoodsItem.activeItemInfo.getString("title");
				item.photoUrl = thread.activity.activeGoodsItem.activeItemInfo.getString("photo_url");
				item.count = thread.resJsonData.getInt("num");
				item.color = thread.resJsonData.getString("goods_color");
				item.size = thread.resJsonData.getString("goods_size");
			} catch (JSONException e) {
			}
			item.price = thread.activity.realPrice;
			GlobalDataManager.getSharedGlobalDataManager().selectedCartItemList = new ArrayList<ShoppingCartItem>();
			GlobalDataManager.getSharedGlobalDataManager().selectedCartItemList.add(item);
			Intent intent = new Intent(thread.activity, ConfirmOrderActivity.class);
			intent.putExtra("isActGoods", true);
			thread.activity.startActivityForResult(intent, 100);
		}

		private MakePaymentThread thread;
	}

	private class MakePaymentErrorRunnable implements Runnable {

		public MakePaymentErrorRunnable(MakePaymentThread thread) {
			this.thread = thread;
		}

		public void run() {
			UUToast.showToast(thread.activity, "网络连接错误!", Toast.LENGTH_SHORT);
		}

		private MakePaymentThread thread;
	}

	/**
	 * With true it only sets the heart state; with false it also likes the item when the check
	 * finds it not yet liked.
	 */
	private void isPossibleToLike(boolean isOnlyChecking) {
		new IsPossibleToLikeThread(this, isOnlyChecking).start();
	}

	/**
	 * Posts user id and item id to the favour-check endpoint and passes any 2xx response to
	 * LikeCheckRunnable. A null response shows the network toast.
	 */
	private class IsPossibleToLikeThread extends Thread {

		public IsPossibleToLikeThread(ActiveItemDetailActivity activity, boolean isOnlyChecking) {
			this.activity = activity;
			this.isOnlyChecking = isOnlyChecking;
		}

		public void run() {
			HttpUtility httpUtility = new HttpUtility();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			try {
				params.add(new KeyValuePair("userid", GlobalDataManager.getSharedGlobalDataManager()
						.getLoggedUserProfile().getUserId()));
				params.add(new KeyValuePair("actgoodsid", activeGoodsItem.activeItemInfo.getString("id")));
				responseData = httpUtility.sendPostData(
						"http://203.0.113.1/backend/index.php/mobile/favor/checkfavor", params);
				
				if (responseData != null) {
					if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
						// the runnable reads the status itself
						activity.runOnUiThread(new LikeCheckRunnable(this));
					}
				} else {
					activity.runOnUiThread(new LikeCheckErrorRunnable(this));
				}
			} catch (Exception e) {
			}
		}

		private ActiveItemDetailActivity activity;
		private HttpResponseData responseData;
		boolean isOnlyChecking;
	}

	/**
	 * A success status from the check is read as not yet liked; any other status is read as liked
	 * and turns the heart red.
	 */
	private class LikeCheckRunnable implements Runnable {

		public LikeCheckRunnable(IsPossibleToLikeThread thread) {
			this.thread = thread;
		}

		public void run() {
			try {
				JSONObject resJsonData = new JSONObject(thread.responseData.getResponseContent());
				int statusCode = resJsonData.getInt("status");
				if (statusCode == UUConstants.SUCCESS) {
					thread.activity.isLiked = false;
					if (!thread.isOnlyChecking) {
						thread.activity.likeActiveGoods(true);
					}
				} else {
					thread.activity.isLiked = true;
					likeImageView.setImageResource(R.drawable.ic_heart_red1);
				}
			} catch (JSONException e) {
			}
		}

		private IsPossibleToLikeThread thread;
	}

	private class LikeCheckErrorRunnable implements Runnable {

		public LikeCheckErrorRunnable(IsPossibleToLikeThread thread) {
			this.thread = thread;
		}

		public void run() {
			UUToast.showToast(thread.activity, "网络连接错误!", Toast.LENGTH_SHORT);
		}

		private IsPossibleToLikeThread thread;
	}

	/**
	 * The result returns to onActivityResult under the given code, which repeats the blocked
	 * action.
	 */
	private void requireSignIn(int requestCode) {
		Intent intent = new Intent(this, SigninActivity.class);
		this.startActivityForResult(intent, requestCode);
	}

	/**
	 * True adds a like and false removes one; each request runs on its own thread.
	 */
	final void likeActiveGoods(boolean isLike) {
		if (isLike) {
			new LikeThread(this).start();
		} else {
			new UnlikeThread(this).start();
		}
	}

	/**
	 * Posts user id, item id and favor_type to the like endpoint. On success it updates likedCount
	 * and isLiked on the worker thread before posting the view update.
	 */
	private class LikeThread extends Thread {

		public LikeThread(ActiveItemDetailActivity activity) {
			this.activity = activity;
		}

		public void run() {
			HttpUtility httpUtility = new HttpUtility();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			try {
				params.add(new KeyValuePair("userid", GlobalDataManager.getSharedGlobalDataManager()
						.getLoggedUserProfile().getUserId()));
				params.add(new KeyValuePair("actgoodsid", activeGoodsItem.activeItemInfo.getString("id")));
				params.add(new KeyValuePair("favor_type", "actgoods"));
				responseData = httpUtility.sendPostData(
						"http://203.0.113.1/backend/index.php/mobile/favor/favorlike", params);
				if (responseData != null) {
					if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
						JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
						int statusCode = resJsonData.getInt("status");
						if (statusCode == UUConstants.SUCCESS) {
							activity.likedCount++;
							activity.isLiked = true;
							activity.runOnUiThread(new LikeSuccessRunnable(this));
						}
					}
				} else {
					activity.runOnUiThread(new LikeErrorRunnable(this));
				}
			} catch (Exception e) {
			}
		}

		private ActiveItemDetailActivity activity;
		private HttpResponseData responseData;
	}

	/**
	 * Shows the new count and the red heart.
	 */
	private class LikeSuccessRunnable implements Runnable {
		public LikeSuccessRunnable(LikeThread thread) {
			this.thread = thread;
		}

		public void run() {
			thread.activity.likedCountView.setText("" + thread.activity.likedCount);
			likeImageView.setImageResource(R.drawable.ic_heart_red1);
		}

		private LikeThread thread;
	}

	/**
	 * Shows the network-error toast for a null like response.
	 */
	private class LikeErrorRunnable implements Runnable {
		public LikeErrorRunnable(LikeThread thread) {
			this.thread = thread;
		}

		public void run() {
			UUToast.showToast(thread.activity, "网络连接错误!", Toast.LENGTH_SHORT);
		}

		private LikeThread thread;
	}

	/**
	 * Mirror of LikeThread against the cancel endpoint: it lowers likedCount and clears isLiked.
	 */
	private class UnlikeThread extends Thread {
		public UnlikeThread(ActiveItemDetailActivity activity) {
			this.activity = activity;
		}

		public void run() {
			HttpUtility httpUtility = new HttpUtility();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			try {
				params.add(new KeyValuePair("userid", GlobalDataManager.getSharedGlobalDataManager()
						.getLoggedUserProfile().getUserId()));
				params.add(new KeyValuePair("actgoodsid", activeGoodsItem.activeItemInfo.getString("id")));
				responseData = httpUtility.sendPostData(
						"http://203.0.113.1/backend/index.php/mobile/favor/cancelfavor", params);
				if (responseData != null) {
					if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
						JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
						int statusCode = resJsonData.getInt("status");
						if (statusCode == UUConstants.SUCCESS) {
							activity.likedCount--;
							activity.isLiked = false;
							activity.runOnUiThread(new UnlikeSuccessRunnable(this));
						}
					}
				} else {
					activity.runOnUiThread(new UnlikeErrorRunnable(this));
				}
			} catch (Exception e) {
			}
		}

		private ActiveItemDetailActivity activity;
		private HttpResponseData responseData;
	}

	/**
	 * Shows the new count and the white heart.
	 */
	private class UnlikeSuccessRunnable implements Runnable {
		public UnlikeSuccessRunnable(UnlikeThread thread) {
			this.thread = thread;
		}

		public void run() {
			thread.activity.likedCountView.setText("" + thread.activity.likedCount);
			likeImageView.setImageResource(R.drawable.ic_heart_white1);
		}

		private UnlikeThread thread;
	}

	/**
	 * Shows the network-error toast for a null unlike response.
	 */
	private class UnlikeErrorRunnable implements Runnable {
		public UnlikeErrorRunnable(UnlikeThread thread) {
			this.thread = thread;
		}

		public void run() {
			UUToast.showToast(thread.activity, "网络连接错误!", Toast.LENGTH_SHORT);
		}

		private UnlikeThread thread;
	}

	/**
	 * Opens the OnekeyShare sheet with the SMS platform hidden. Title, text and image come from
	 * the item JSON; if that lookup fails, the sheet still opens with the fixed links and site
	 * fields. Its callback ignores every outcome.
	 */
	private void doShare() {

		OnekeyShare oks = new OnekeyShare();

		oks.addHiddenPlatform(ShortMessage.NAME);

		try {
			oks.setTitle(activeGoodsItem.activeItemInfo.getString("title"));
			oks.setTitleUrl("http://www.sample-shop.example");

			oks.setText(activeGoodsItem.activeItemInfo.getString("act_introduce"));
			oks.setImageUrl("http://203.0.113.1" + activeGoodsItem.activeItemInfo.getString("photo_url"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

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
			}

			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
			}
		});

		oks.show(this);
	}

}
