/*
 * Shows the details of one shop, taken from the selected-shop object held by the global data
 * manager, and lets the user share, call, complain about, like, locate and browse reviews of that
 * shop. onCreate fills a list header with the shop's images, text fields and feature flags. It
 * then starts three background POST requests: a view counter, the comment list and a nearby-shop
 * list. Each request bumps loadedApiCount under a lock on the activity, and whichever finishes
 * third dismisses the progress dialog. Comment results fill the star rating and up to ten comment
 * rows, while the nearby list feeds the inner adapter below the header. Like state is checked and
 * toggled through isPossibleToLike and likeShop. Sign-in detours come back through
 * onActivityResult by request code.
 */
package com.calravia.smp.square;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.system.text.ShortMessage;

import com.bumptech.glide.Glide;
import com.viewpagerindicator.CirclePageIndicator;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;
import com.calravia.smp.SigninActivity;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.AutoScrollViewPager;
import com.calravia.smp.components.CircleImageView;
import com.calravia.smp.components.ImagePagerAdapter;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;
import com.calravia.smp.vicinity.VicinityMapActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * One dialog is shared by the startup requests and by each like or unlike request. It is shown
	 * on the UI thread and always dismissed through runOnUiThread, because the workers run off the
	 * UI thread.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The three request codes are distinct, so onActivityResult can tell these cases apart: the
	 * complaint screen returning, sign-in before liking, and sign-in before complaining.
	 */
	private static int COMPLAIN_REQUEST_CODE = 100;
    private static int SIGNIN_LIKE_REQUEST_CODE = 101;
    private static int SIGNIN_COMPLAIN_REQUEST_CODE = 102;
    /**
     * Counts the startup requests that have ended, whether or not they succeeded, because the
     * increment sits in each thread's finally block. It is only touched inside
     * synchronized(ShopDetailActivity.this). On reaching 3 it is reset to 0 and the dialog is
     * dismissed.
     */
    private int loadedApiCount = 0;

    private LayoutInflater layoutInflater;
    /**
     * Pixels per dp, used to turn the 5dp gap between comment rows into pixels.
     */
    private float displayDensity;
	private ImageButton backBtn;
	private ImageButton shareBtn;
	private ImageButton telephoneBtn;
	private TextView shopNameTitle;
	
	private ListView relatedShopListView;
	private LinearLayout listViewHeaderView;
	private RelatedShopListAdapter relatedShopListAdapter;
	/**
	 * Starts as an empty array so the adapter can run before any response arrives. The UI thread
	 * replaces it as a whole when the nearby-shop list loads.
	 */
	private JSONArray nextShopList = new JSONArray();

	private AutoScrollViewPager viewPager;
    private CirclePageIndicator pageIndicator;
	private ImageView creditFlagView;
	private ImageView wifiFlagView;
	private ImageView fullDiscountFlagView;
	private ImageView foodDiscountFlagView;
	private ImageView alltimeFlagView;
	private TextView shopNameView;
	private TextView infoView;
	private TextView percentView;
	private TextView likedCountView;
	private TextView addressView;
	private TextView phoneNumberView;
	private TextView shopIntroductionView;
	private TextView wifiIDView;
	private TextView wifiPWView;
	private ImageView starView1;
    private ImageView starView2;
    private ImageView starView3;
    private ImageView starView4;
    private ImageView starView5;
	private TextView markView;

	private LinearLayout commentsLayout;
	private TextView gotoAllCommentsView;

	ImageButton likeBtn;
    private ImageButton complainBtn;
    private RelativeLayout locationLayout;
	/**
	 * The same reference the global manager holds, not a copy. The favor_number written by
	 * likeShop is therefore visible to anything else reading that object.
	 */
	JSONObject detailsJsonObj;
	/**
	 * Written by the like and unlike workers and by the UI-thread check in isPossibleToLike.
	 * onClick reads it to choose whether a tap likes or unlikes.
	 */
	boolean isLiked;
	private int likedCount;
	/**
	 * Average stars per comment, computed by the comment thread. It stays 0 when there are no
	 * comments or the total fails to parse, and it is passed on to the all-reviews screen.
	 */
	private float commentMarks = 0;
	private int starAmount = 0;
	/**
	 * The row count the adapter reports, capped at 5. It stays 0 until the nearby list arrives, so
	 * the list below the header starts empty.
	 */
	private int displayCount = 0;
	/**
	 * Holds the first detail image URL, or an empty string when the shop has no images. It is used
	 * as the share image and passed to the map screen.
	 */
	private String firstImageUrl = "";

	/**
	 * Shop coordinates parsed in onCreate. They keep 0.0 if parsing stops before reaching them.
	 */
	private double mLatitude;
    private double mLongitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_detail);
		
		progressDialog = UUProgressDialog.getProgressDialog(this);
		layoutInflater = getLayoutInflater();
        displayDensity = getResources().getDisplayMetrics().density;
		
		// The caller must set this before starting the activity. Every field, image and request
		// below reads through it, and a null here is not guarded.
		detailsJsonObj = GlobalDataManager.getSharedGlobalDataManager().selectedShopDetailObj;
		
		backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		
		shareBtn = (ImageButton)findViewById(R.id.shareBtn);
		shareBtn.setOnClickListener(this);

		telephoneBtn = (ImageButton)findViewById(R.id.telephoneBtn);
		telephoneBtn.setOnClickListener(this);

		shopNameTitle = (TextView) findViewById(R.id.titleView);
		
		relatedShopListView = (ListView)findViewById(R.id.listView);
		// The header is inflated against the list with attachToRoot false, so it gets list-style
		// layout params without being added to the list directly.
		listViewHeaderView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.activity_shop_detail_header, relatedShopListView, false);

		relatedShopListAdapter = new RelatedShopListAdapter(this);
		// The header is wired in by wrapping the adapter by hand. The row is marked
		// non-selectable. The areAllItemsEnabled override returns true, which the stock wrapper
		// would not do while a header is non-selectable.
		ListView.FixedViewInfo headerInfo = relatedShopListView.new FixedViewInfo();
		headerInfo.view = listViewHeaderView;
		headerInfo.isSelectable = false;
		ArrayList<ListView.FixedViewInfo> headers = new ArrayList<ListView.FixedViewInfo>(1);
		headers.add(headerInfo);
		ArrayList<ListView.FixedViewInfo> footers = new ArrayList<ListView.FixedViewInfo>(0);
		HeaderViewListAdapter wrapper = new HeaderViewListAdapter(headers, footers,
				relatedShopListAdapter) {

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}
			
		};
		
		relatedShopListView.setAdapter(wrapper);
		
		// Clicks arrive in wrapper positions, where the header is row 0.
		relatedShopListView.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Subtracts one for the header row. For example, the first nearby shop is
					// position 1, which maps to nextShopList index 0. The chosen shop becomes the
					// global selection read by the new screen.
					GlobalDataManager.getSharedGlobalDataManager().selectedShopDetailObj = nextShopList.getJSONObject(position - 1);
				} catch (JSONException e) {
				}
		    	// Starts a fresh instance of this same activity for the chosen shop. This instance
		    	// stays on the back stack underneath it.
		    	Intent intent = new Intent(ShopDetailActivity.this, ShopDetailActivity.class);
		    	ShopDetailActivity.this.startActivity(intent);
			}
			
		});

        viewPager = (AutoScrollViewPager)listViewHeaderView.findViewById(R.id.view_pager);
        // init indicator
        pageIndicator = (CirclePageIndicator)listViewHeaderView.findViewById(R.id.page_indicator);

        ArrayList<String> imagesUrlList = new ArrayList<String>();
        int i;
        // Tries keys detail_image1 through detail_image8 in order. A missing key throws
        // JSONException and skips only that slot, and empty values are skipped too. For example,
        // if only 1 and 3 are set, the list holds two prefixed URLs in that order.
        for (i = 1; i <= 8; i++) {
            try {
                if (!detailsJsonObj.getString("detail_image" + i).isEmpty()) {
                    imagesUrlList.add("http://203.0.113.1" + detailsJsonObj.getString("detail_image" + i));
                }
            } catch (JSONException e) {
            }
        }

        // The first image is kept for sharing and for the map screen.
        if (imagesUrlList.size() > 0) {
            firstImageUrl = imagesUrlList.get(0);
        }

        viewPager.setAdapter(new ImagePagerAdapter(getApplicationContext(), imagesUrlList));

        // 设置滑动到边界时的处理模式
        viewPager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_TO_PARENT);

        // 设置是否循环播放
        viewPager.setCycle(false);

        // must set viewPager before set indicator
        pageIndicator.setViewPager(viewPager);

        // With exactly one image the dots are hidden. INVISIBLE keeps their space in the layout.
        // With zero images the indicator remains visible.
        if (imagesUrlList.size() == 1) {
            pageIndicator.setVisibility(View.INVISIBLE);
        }
		
		shopNameView = (TextView)listViewHeaderView.findViewById(R.id.shopNameView);
		infoView = (TextView)listViewHeaderView.findViewById(R.id.infoView);
		percentView = (TextView)listViewHeaderView.findViewById(R.id.percentView);
		likedCountView = (TextView)listViewHeaderView.findViewById(R.id.likeCountView);
		addressView = (TextView)listViewHeaderView.findViewById(R.id.addressView);
		phoneNumberView = (TextView)listViewHeaderView.findViewById(R.id.phoneNumberView);
		shopIntroductionView = (TextView)listViewHeaderView.findViewById(R.id.introductionView);
		wifiIDView = (TextView)listViewHeaderView.findViewById(R.id.wifiIDView);
		wifiPWView = (TextView)listViewHeaderView.findViewById(R.id.wifiPWView);
        starView1 = (ImageView) listViewHeaderView.findViewById(R.id.star_view1);
        starView2 = (ImageView) listViewHeaderView.findViewById(R.id.star_view2);
        starView3 = (ImageView) listViewHeaderView.findViewById(R.id.star_view3);
        starView4 = (ImageView) listViewHeaderView.findViewById(R.id.star_view4);
        starView5 = (ImageView) listViewHeaderView.findViewById(R.id.star_view5);
		markView = (TextView)listViewHeaderView.findViewById(R.id.markView);
		
		// All of these reads share one try block, so the first missing or ill-typed key skips
		// everything after it. For example, a missing "address" leaves the address, phone,
		// introduction and wifi views unset, and the coordinates stay at 0.0.
		try {
			shopNameView.setText(detailsJsonObj.getString("name"));
			infoView.setText(detailsJsonObj.getString("feature"));
			percentView.setText(detailsJsonObj.getString("upercent") + "%");
			
			// Seeds the local like count. Later like and unlike calls adjust this value rather
			// than refetching it. getInt also accepts a numeric string, which matters because
			// likeShop writes the count back as a string.
			likedCount = detailsJsonObj.getInt("favor_number");
			likedCountView.setText("" + likedCount);
			addressView.setText(detailsJsonObj.getString("address"));
			phoneNumberView.setText(detailsJsonObj.getString("phone_number"));
			shopIntroductionView.setText(detailsJsonObj.getString("introduce"));
			wifiIDView.setText("WIFI账号: " + detailsJsonObj.getString("wifi_id"));
			wifiPWView.setText("WIFI密码: " + detailsJsonObj.getString("wifi_pw"));

            mLatitude = detailsJsonObj.getDouble("pos_laltitude");
            mLongitude = detailsJsonObj.getDouble("pos_longitude");
		} catch (JSONException e) {
		}
		
		creditFlagView = (ImageView)listViewHeaderView.findViewById(R.id.creditFlagItem);
		wifiFlagView = (ImageView)listViewHeaderView.findViewById(R.id.wifiFlagItem);
		fullDiscountFlagView = (ImageView)listViewHeaderView.findViewById(R.id.fullDiscountFlagItem);
		foodDiscountFlagView = (ImageView)listViewHeaderView.findViewById(R.id.foodDiscountFlagItem);
		alltimeFlagView = (ImageView)listViewHeaderView.findViewById(R.id.alltimeFlagItem);
		// Each flag shows its "on" image when the value is 1 and its "off" image otherwise. A
		// missing key stops the remaining flags, which keep whatever the layout set.
		try {
			if (detailsJsonObj.getInt("card") == 1) {
				creditFlagView.setImageResource(R.drawable.flag_credit_on);
			} else {
				creditFlagView.setImageResource(R.drawable.flag_credit_off);
			}
			
			if (detailsJsonObj.getInt("wifi") == 1) {
				wifiFlagView.setImageResource(R.drawable.flag_wifi_on);
			} else {
				wifiFlagView.setImageResource(R.drawable.flag_wifi_off);
			}
			
			if (detailsJsonObj.getInt("discount_all") == 1) {
				fullDiscountFlagView.setImageResource(R.drawable.flag_full_discount_on);
			} else {
				fullDiscountFlagView.setImageResource(R.drawable.flag_full_discount_off);
			}
			
			if (detailsJsonObj.getInt("discount_vegetable") == 1) {
				foodDiscountFlagView.setImageResource(R.drawable.flag_food_discount_on);
			} else {
				foodDiscountFlagView.setImageResource(R.drawable.flag_food_discount_off);
			}
			
			if (detailsJsonObj.getInt("allday") == 1) {
				alltimeFlagView.setImageResource(R.drawable.flag_alltime_on);
			} else {
				alltimeFlagView.setImageResource(R.drawable.flag_alltime_off);
			}
		} catch (JSONException e) {
		}
		
		likeBtn = (ImageButton)listViewHeaderView.findViewById(R.id.likeBtn);
		likeBtn.setOnClickListener(this);
		
		complainBtn = (ImageButton)listViewHeaderView.findViewById(R.id.complainBtn);
		complainBtn.setOnClickListener(this);

		locationLayout = (RelativeLayout)listViewHeaderView.findViewById(R.id.locationLayout);
		locationLayout.setOnClickListener(this);

		commentsLayout = (LinearLayout)listViewHeaderView.findViewById(R.id.commentsLayout);

		gotoAllCommentsView = (TextView)listViewHeaderView.findViewById(R.id.viewAllCommentsView);
		gotoAllCommentsView.setOnClickListener(this);

		//increase one
		progressDialog.show();
		// Posts the shop id to bump the view counter. The reply body is not used. Only a null
		// response produces the network-error toast.
		new Thread() {
    	    HttpResponseData responseData;

    	    @Override
    	    public void run() {
    	        HttpUtility httpUtility = new HttpUtility();
        		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        		// If the id cannot be read, the request is still sent, with an empty parameter
        		// list.
        		try {
					params.add(new KeyValuePair("shopid", detailsJsonObj.getString("id")));
				} catch (JSONException e1) {
				}
        		
    	        try {
    	            responseData = httpUtility.sendPostData("http://203.0.113.1/backend/index.php/mobile/shop/shop_increase_view_detail_info_number", params);
    	            if (responseData != null) {
    	                if ((responseData.getStatusCode() >= 200)) {
    	                    responseData.getStatusCode();
    	                }
    	            } else {
    	        		runOnUiThread(new Runnable() {

							public void run() {
								UUToast.showToast(ShopDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
							}
    	        		});
    	            }
    	        } catch (Exception e) {
    	        	
    	        } finally {
    	            // Runs on every path, including exceptions. This makes sure the third thread
    	            // to end closes the dialog. The reset to 0 lets the counter start fresh for
    	            // any later batch.
    	            synchronized (ShopDetailActivity.this) {
        	            loadedApiCount++;
        	            if (loadedApiCount == 3) {
        	            	loadedApiCount = 0;
        	            	runOnUiThread(new Runnable() {

        	        			public void run() {
        	        				progressDialog.dismiss();
        	        			}
        	            	});
        	            }
    	            }
    	        }
    	    }
    	}.start();

		// Loads the comment list. Parsing and view building happen inside the UI-thread runnable,
		// because they touch views. That runnable reads this thread's responseData field.
		new Thread() {
    	    HttpResponseData responseData;

    	    @Override
    	    public void run() {
    	        HttpUtility httpUtility = new HttpUtility();
        		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        		
        		try {
					// Unlike the view-counter thread, a missing id here throws before the request
					// and skips it. The finally block still counts this thread as done.
					params.add(new KeyValuePair("shopid", detailsJsonObj.getString("id")));
                    responseData = httpUtility.sendPostData("http://203.0.113.1/backend/index.php/mobile/shop/shop_comment_list", params);
                    if (responseData != null) {
        	            if ((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
        	            	runOnUiThread(new Runnable() {
								
								public void run() {
									try {
										JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
										if (resJsonData.getInt("status") == UUConstants.SUCCESS) {
											//成功
											JSONArray commentList = resJsonData.getJSONArray("commentlist");
											//保存commentList
											GlobalDataManager.getSharedGlobalDataManager().selectedShopCommentList = commentList;

											// staramount is read as the total stars across all
											// comments and divided below by the comment count.
											String starAmountStr = resJsonData.getString("staramount");

                                            try {
                                                if (commentList.length() > 0) {
                                                    // For example, a staramount of "14" over 4 comments
                                                    // gives 3.5, which Math.round makes 4 stars, while
                                                    // the mark shows 3.5. With no comments the division
                                                    // is skipped and both values stay 0.
                                                    commentMarks = Float.parseFloat(starAmountStr) / commentList.length();
                                                    starAmount = Math.round(commentMarks);
                                                }
                                            } catch (NumberFormatException e) {
                                            }

                                            // Lights stars one through starAmount. A value of 0,
                                            // or anything outside 1 to 5, lights none, and the
                                            // views keep their layout images.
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

                                            markView.setText(String.format("%.1f分", commentMarks));

											// At most ten comment rows are built here. The full
											// list was already saved globally for the all-reviews
											// screen.
											int count = (commentList.length() <= 10)? commentList.length() : 10;

											for (int i = 0; i < count; i++) {
												JSONObject commentObj = commentList.getJSONObject(i);
									    		View commentCellView = layoutInflater.inflate(R.layout.cell_review_item, null);
									    		// Every row except the last gets a 5dp bottom margin
									    		// as spacing. For example, density 2.0 gives 10
									    		// pixels. The last row has no params of its own, and
									    		// addView gives it defaults.
									    		if (i < count - 1) {
									                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
									                        LinearLayout.LayoutParams.MATCH_PARENT,
									                        LinearLayout.LayoutParams.WRAP_CONTENT
									                );

									                layoutParams.setMargins(0, 0, 0, (int)(5 * displayDensity));

									                commentCellView.setLayoutParams(layoutParams);
									    		}

									            CircleImageView photoView = (CircleImageView)commentCellView.findViewById(R.id.photo_view);
					        					// Loads the avatar from the server path, falling
					        					// back to the empty-profile image if loading fails.
					        					Glide.with(ShopDetailActivity.this).load("http://203.0.113.1" + commentObj.getString("photo_url")).error(R.drawable.empty_profile_img).into(photoView);
					        					
					        					TextView nameView = (TextView)commentCellView.findViewById(R.id.nameView);
					        					TextView dateView = (TextView)commentCellView.findViewById(R.id.dateView);
					        					TextView contentView = (TextView)commentCellView.findViewById(R.id.commentContentView);
					        					
					        					// Masks the commenter's name, keeping only the first
					        					// character. For example, "abcd" becomes "a***".
					        					// One-character and empty names are left unchanged.
					        					StringBuilder nameBuilder = new StringBuilder(commentObj.getString("name"));
					        					for (int charIndex = 1; charIndex < nameBuilder.length(); charIndex++) {
					        						nameBuilder.setCharAt(charIndex, '*');
					        					}
					        					
					        					nameView.setText(nameBuilder.toString());
					        					dateView.setText(commentObj.getString("reg_date"));
					        					contentView.setText(commentObj.getString("content"));

						                        ImageView _starView1 = (ImageView) commentCellView.findViewById(R.id.starView1);
						                        ImageView _starView2 = (ImageView) commentCellView.findViewById(R.id.starView2);
						                        ImageView _starView3 = (ImageView) commentCellView.findViewById(R.id.starView3);
						                        ImageView _starView4 = (ImageView) commentCellView.findViewById(R.id.starView4);
						                        ImageView _starView5 = (ImageView) commentCellView.findViewById(R.id.starView5);

						                        // The per-comment star string is parsed to an int. A
						                        // parse failure leaves 0, which lights no stars in
						                        // the switch below.
						                        String starStr = commentObj.getString("star");

						                        int star = 0;
						                        try {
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
					        					
					        					// Rows are appended to the header layout, which is
					        					// never cleared. Comments are therefore added only
					        					// once per onCreate.
					        					commentsLayout.addView(commentCellView);
											}
										}
									} catch (JSONException e) {

                                    }
								}
							});
        	            }
        	        } else {
                		// Only a null response shows the toast. A non-2xx status or an exception
                		// fails silently.
                		runOnUiThread(new Runnable() {

							public void run() {
								UUToast.showToast(ShopDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
							}
                		});
        	        }
                } catch (Exception e) {

                } finally {
                    synchronized (ShopDetailActivity.this) {
                        loadedApiCount++;
    		            if (loadedApiCount == 3) {
    		            	loadedApiCount = 0;
    		            	runOnUiThread(new Runnable() {

    		        			public void run() {
    		        				progressDialog.dismiss();
    		        			}
    		            	});
    		            }
                    }
                }
    	    }
    	}.start();
		
		// Fetches nearby shops, sending this shop's id and the user's own coordinates from the
		// global manager.
		new Thread() {
    	    HttpResponseData responseData;

    	    @Override
    	    public void run() {
    	        HttpUtility httpUtility = new HttpUtility();
        		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

    			try {
					params.add(new KeyValuePair("shopid", detailsJsonObj.getString("id")));

	        		// String concatenation writes each double in Double.toString form. The
	        		// coordinates are only added if the id lookup above succeeded.
	        		params.add(new KeyValuePair("mylaltitude", "" + GlobalDataManager.getSharedGlobalDataManager().mLatitude));
	        		params.add(new KeyValuePair("mylongitude", "" + GlobalDataManager.getSharedGlobalDataManager().mLongitude));
                } catch (JSONException e1) {
                }
    			
    	        try {
    	            responseData = httpUtility.sendPostData("http://203.0.113.1/backend/index.php/mobile/shop/shop_go_next_list", params);
    	            if (responseData != null) {
        	            if ((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
                    		// The body is parsed once here to check the status. It is parsed again
                    		// on the UI thread, where nextShopList is replaced.
                    		JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
                    		int status = resJsonData.getInt("status");
                    		
                    		if (status == UUConstants.SUCCESS) {
                    		   //获取成功
                    			runOnUiThread(new Runnable() {
									
									public void run() {
										try {
				                    		JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
				                			// The list and displayCount are replaced in one
				                			// UI-thread step before the adapter is notified. This
				                			// way getCount never exceeds the list length. For
				                			// example, 8 shops show 5 rows and 3 shops show 3.
				                			nextShopList = resJsonData.getJSONArray("shoplist");
                                            displayCount = Math.min(5, nextShopList.length());
					                		//刷新列表
				                			relatedShopListAdapter.notifyDataSetChanged();
										} catch (JSONException e) {
										}
									}
								});
                    		
                    		}
        	            }
        	        } else {
                		runOnUiThread(new Runnable() {

							public void run() {
								UUToast.showToast(ShopDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
							}
                		});
        	        }
                } catch (Exception e) {
                } finally {
                	synchronized (ShopDetailActivity.this) {
                    	loadedApiCount++;
    		            if (loadedApiCount == 3) {
    		            	loadedApiCount = 0;
    		            	runOnUiThread(new Runnable() {

    		        			public void run() {
    		        				progressDialog.dismiss();
    		        			}
    		            	});
    		            }
                	}
                }
    	    }
    	}.start();
    	
    	//check if current user already liked the shop

        if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
            // Runs only when logged in. Passing true means the check just updates isLiked and the
            // heart icon, and never sends a like.
            isPossibleToLike(true);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();

        // The completion listener is empty, so the flow here continues without waiting on the
        // check.
        MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
            @Override
            public void onFinished() {
            }
        });

		//刷新相关商铺列表
		relatedShopListAdapter.notifyDataSetChanged();
	}

	/**
	 * Dispatches by comparing the clicked view's identity against each stored button or layout.
	 */
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		} else if (v == shareBtn) {
			// The SMS platform is hidden from the share sheet. The title and text are copied from
			// the header views as currently displayed. The image is firstImageUrl, which is empty
			// when the shop has no images.
			OnekeyShare oks = new OnekeyShare();
			oks.addHiddenPlatform(ShortMessage.NAME);
			oks.setTitle(shopNameView.getText().toString());
			oks.setTitleUrl("http://www.sample-shop.example");
			oks.setText(infoView.getText() + "\n" + addressView.getText());
			oks.setImageUrl(firstImageUrl);
			oks.setUrl("http://www.sample-shop.example/UUDownload/index.php/home/websignup/NTQ%3D/1");
			oks.setComment("示例公司");
			oks.setSite(getString(R.string.app_name));
			oks.setSiteUrl("http://www.sample-shop.example");
			// Only success gives feedback. Cancel and error are silent. The toast is posted
			// through runOnUiThread, so it shows on the UI thread whichever thread delivers the
			// callback.
			oks.setCallback(new PlatformActionListener() {
				@Override
				public void onCancel(Platform platform, int action) {
				}

				@Override
				public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UUToast.showToast(ShopDetailActivity.this, "分享成功", Toast.LENGTH_SHORT);
						}
					});
				}

				@Override
				public void onError(Platform platform, int action, Throwable throwable) {
				}
			});
			oks.show(this);
		} else if (v == telephoneBtn) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The title is empty and the message is the phone number shown in the header.
            builder.setTitle("").setMessage(phoneNumberView.getText())
                    .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.txt_call, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // ACTION_CALL dials directly instead of opening the dialer, which on
                            // Android requires the CALL_PHONE permission.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumberView.getText()));
                            startActivity(intent);
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            // The message view is restyled only after show(), because the dialog builds its
            // content views at that point and findViewById would find nothing earlier.
            TextView messageView = (TextView) alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);
            messageView.setText(phoneNumberView.getText());
            messageView.setTextColor(getResources().getColor(R.color.alert_txt_color));
		} else if (v == complainBtn) {
            // Complaints require a login. Otherwise sign-in is started with
            // SIGNIN_COMPLAIN_REQUEST_CODE, and onActivityResult opens the complaint screen after
            // a successful sign-in.
            if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
                Intent intent = new Intent(this, ComplainActivity.class);
                startActivityForResult(intent, COMPLAIN_REQUEST_CODE);
            } else {
                requireSignIn(SIGNIN_COMPLAIN_REQUEST_CODE);
            }
		} else if (v == likeBtn) {
            if (GlobalDataManager.getSharedGlobalDataManager().isLoggedIn) {
                // Toggles based on isLiked. If the startup check has not yet answered, isLiked is
                // still false, so a tap sends a like.
                likeShop(!isLiked);
            } else {
                requireSignIn(SIGNIN_LIKE_REQUEST_CODE);
            }
		} else if (v == gotoAllCommentsView) {
	    	Intent intent = new Intent(this, ShopAllReviewsActivity.class);
            // Passes the average and rounded star count from the comment thread. Both are 0 if
            // that thread has not finished or found no comments.
            intent.putExtra("commentMarks", commentMarks);
            intent.putExtra("starAmount", starAmount);
	    	startActivity(intent);
		} else if (v == locationLayout) {
            Intent intent = new Intent(this, VicinityMapActivity.class);
            // Tells the map screen to show this single shop, with its name, coordinates and first
            // image.
            intent.putExtra("is4SelectedShop", true);
            intent.putExtra("title", shopNameView.getText().toString());
            intent.putExtra("latitude", mLatitude);
            intent.putExtra("longitude", mLongitude);
            intent.putExtra("imageUrl", firstImageUrl);
            startActivity(intent);
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_FIRST_USER is treated as success from the complaint or sign-in screens. Any
        // other result is ignored.
        if (requestCode == COMPLAIN_REQUEST_CODE && resultCode == Activity.RESULT_FIRST_USER) {
            UUToast.showToast(this, "投诉成功", Toast.LENGTH_SHORT).show();
        } else if (requestCode == SIGNIN_LIKE_REQUEST_CODE && resultCode == Activity.RESULT_FIRST_USER) {
            // After signing in, the like state is checked first with isOnlyChecking false. A like
            // is sent only if the shop is not yet liked; otherwise the heart just turns red.
            isPossibleToLike(false);
        } else if (requestCode == SIGNIN_COMPLAIN_REQUEST_CODE && resultCode == Activity.RESULT_FIRST_USER) {
            Intent intent = new Intent(this, ComplainActivity.class);
            // Sign-in succeeded, so the complaint screen opens directly, and its own result comes
            // back under COMPLAIN_REQUEST_CODE.
            startActivityForResult(intent, COMPLAIN_REQUEST_CODE);
        }
    }

    /**
     * Asks the server whether the current user has liked this shop. In this code, a SUCCESS status
     * means not yet liked, and any other status means liked, which turns the heart red. When
     * isOnlyChecking is false and the shop is not liked, likeShop(true) follows. This method
     * neither touches the progress dialog nor counts toward loadedApiCount.
     */
    private void isPossibleToLike(final boolean isOnlyChecking) {
    	new Thread() {
    	    HttpResponseData responseData;

    	    @Override
    	    public void run() {
    	        HttpUtility httpUtility = new HttpUtility();
        		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                try {
                    String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                    // This endpoint takes the user id under "userid", while likeShop sends it as
                    // "memberid".
                    params.add(new KeyValuePair("userid", userId));

                    String shopId = detailsJsonObj.getString("id");
                    params.add(new KeyValuePair("shopid", shopId));
                } catch (JSONException e) {
                }
    			
    	        try {
    	            responseData = httpUtility.sendPostData("http://203.0.113.1/backend/index.php/mobile/shop/shop_favorite_search", params);
    	            if (responseData != null) {
        	            if ((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
        	            	runOnUiThread(new Runnable() {

								public void run() {
									try {
			                    		JSONObject resJsonData = new JSONObject(responseData.getResponseContent());
			                    		int status = resJsonData.getInt("status");

			                    		if (status == UUConstants.SUCCESS) {
			                    		   //对此商铺未点赞
			                    		   isLiked = false;
			                    		   if (!isOnlyChecking) {
			                    			   // This call runs on the UI thread, which likeShop
			                    			   // needs because it shows the dialog before starting
			                    			   // its worker.
			                    			   likeShop(true);
			                    		   }
			                    		} else {
			                        		//已将此商铺加入喜欢
			                        		isLiked = true;
			                        		//改变点赞的icon颜色
			                        		likeBtn.setImageResource(R.drawable.ic_heart_red1);
			                    		}
									} catch (JSONException e) {
									}
								}
        	            	});
        	            }
        	        } else {
        	        	runOnUiThread(new Runnable() {

							public void run() {
            					UUToast.showToast(ShopDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
							}
        	        	});
        	        }
                } catch (Exception e) {
    			}
    	    }
    	}.start();
    }

    /**
     * Sends a like when isLike is true and an unlike otherwise, through separate endpoints. Each
     * branch shows the dialog, and on a SUCCESS status updates isLiked, the local count, the
     * shared JSON and the header views. Any other status or an exception leaves everything
     * unchanged. The finally block always dismisses the dialog.
     */
    final void likeShop(final boolean isLike) {
    	if (isLike) {
    		progressDialog.show();
    		new Thread() {
        	    HttpResponseData responseData;

        	    @Override
        	    public void run() {
        	        HttpUtility httpUtility = new HttpUtility();
            		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                    try {
                        String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                        params.add(new KeyValuePair("memberid", userId));

                        String shopId = detailsJsonObj.getString("id");
                        params.add(new KeyValuePair("shopid", shopId));
                    } catch (JSONException e) {
                    }
        			
        	        try {
        	            responseData = httpUtility.sendPostData("http://203.0.113.1/backend/index.php/mobile/member/member_favor_to_shop", params);
        	            if (responseData != null) {
            	            if ((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
            	            	String responseContent = responseData.getResponseContent();
                        		JSONObject resJsonData = new JSONObject(responseContent);
                        		int status = resJsonData.getInt("status");

                        		if (status == UUConstants.SUCCESS) {
                        			//成功加入喜欢之列
                        			isLiked = true;

                        			//本地修改，提高用户体验
    	                            likedCount++;
    	                            //更新shopList
    	                            detailsJsonObj.put("favor_number", "" + likedCount);

    	                            runOnUiThread(new Runnable() {
										
										public void run() {
				                			likedCountView.setText("" + likedCount);
				                			//改变赞icon的颜色
				                			likeBtn.setImageResource(R.drawable.ic_heart_red1);
										}
									});
                        		}
            	            }
            	        } else {
        					runOnUiThread(new Runnable() {

								public void run() {
	            					UUToast.showToast(ShopDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
								}
        					});
            	        }
                    } catch (Exception e) {
        			} finally {
        				// Dismissing in finally closes the dialog after success, failure and
        				// exceptions alike.
        				runOnUiThread(new Runnable() {

        					public void run() {
                            	progressDialog.dismiss();
        					}
                    	});
        			}
        	    }
        	}.start();
    	} else {
    		progressDialog.show();
    		new Thread() {
        	    HttpResponseData responseData;

        	    @Override
        	    public void run() {
        	        HttpUtility httpUtility = new HttpUtility();
            		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                    try {
                        String userId = GlobalDataManager.getSharedGlobalDataManager().userId;
                        params.add(new KeyValuePair("memberid", userId));

                        String shopId = detailsJsonObj.getString("id");
                        params.add(new KeyValuePair("shopid", shopId));
                    } catch (JSONException e) {
                    }
        			
        	        try {
        	            responseData = httpUtility.sendPostData("http://203.0.113.1/backend/index.php/mobile/member/member_favor_remove_for_shop", params);
        	            if (responseData != null) {
            	            if ((responseData.getStatusCode() >= 200) && (responseData.getStatusCode() < 300)) {
            	            	String responseContent = responseData.getResponseContent();
                        		JSONObject resJsonData = new JSONObject(responseContent);
                        		int status = resJsonData.getInt("status");

                        		// Mirrors the like branch: on success, isLiked is cleared, the
                        		// count drops by one and the heart reverts to its plain image.
                        		if (status == UUConstants.SUCCESS) {
                        			//成功取消喜欢
                        			isLiked = false;

                        			//本地修改，提高用户体验
    	                            likedCount--;

    	                            //更新shopList
    	                            detailsJsonObj.put("favor_number", "" + likedCount);

    	                            runOnUiThread(new Runnable() {
										
										public void run() {
				                			likedCountView.setText("" + likedCount);

				                			//改变赞icon的颜色
				                			likeBtn.setImageResource(R.drawable.ic_heart2);
										}
									});
                        		}
            	            }
            	        } else {
        					runOnUiThread(new Runnable() {

								public void run() {
	            					UUToast.showToast(ShopDetailActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
								}
        					});
            	        }
                    } catch (Exception e) {
        			} finally {
        				runOnUiThread(new Runnable() {

        					public void run() {
                            	progressDialog.dismiss();
        					}
                    	});
        			}
        	    }
        	}.start();
    	}
    }

    /**
     * Sends the user to sign in. The request code decides what onActivityResult resumes
     * afterwards.
     */
    private void requireSignIn(int requestCode) {
        Intent intent = new Intent(this, SigninActivity.class);
        startActivityForResult(intent, requestCode);
    }


	/**
	 * Adapter for the nearby-shop rows under the header. It reads nextShopList and displayCount
	 * directly from the enclosing activity, so it must be notified after either changes. getItem
	 * returns null and every id is 0, so click handling indexes nextShopList itself.
	 */
	class RelatedShopListAdapter extends BaseAdapter {
		Activity context;

		public RelatedShopListAdapter(Activity context) {
			this.context = context;
		}

		/**
		 * Caches the row's views in the view tag, so recycled rows skip repeated findViewById
		 * calls.
		 */
		class ViewHolder {
			ImageView imageView;
			TextView titleView;
			TextView infoView;
			TextView percentView;
			TextView likeCountView;
			
			ImageView creditFlagView;
			ImageView wifiFlagView;
			ImageView fullDiscountFlagView;
			ImageView foodDiscountFlagView;
			ImageView alltimeFlagView;
		}

		/**
		 * Reports the capped displayCount rather than the list length, so at most five shops are
		 * shown.
		 */
		public int getCount() {
			return displayCount;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();

			ViewHolder holder;
			// A recycled row reuses its holder. Only a fresh row is inflated and looked up.
			if (view == null) {
				view = inflater.inflate(R.layout.cell_shop_item, null, true);
				holder = new ViewHolder();
				holder.imageView = (ImageView) view.findViewById(R.id.imageView);
				holder.titleView = (TextView) view.findViewById(R.id.title_view);
				holder.infoView = (TextView) view.findViewById(R.id.info_view);
				holder.percentView = (TextView) view.findViewById(R.id.percentView);
				holder.likeCountView = (TextView) view.findViewById(R.id.likeCountView);
				holder.creditFlagView = (ImageView) view.findViewById(R.id.creditFlagItem);
				holder.wifiFlagView = (ImageView) view.findViewById(R.id.wifiFlagItem);
				holder.fullDiscountFlagView = (ImageView) view.findViewById(R.id.fullDiscountFlagItem);
				holder.foodDiscountFlagView = (ImageView) view.findViewById(R.id.foodDiscountFlagItem);
				holder.alltimeFlagView = (ImageView) view.findViewById(R.id.alltimeFlagItem);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			try {
				// Positions here exclude the header, because the wrapper has already removed it,
				// so they index nextShopList directly.
				JSONObject shopDetailInfoObj = nextShopList.getJSONObject(position);
				// The row thumbnail is the shop's first detail image, with a placeholder on error.
				// A missing key in this block stops the remaining fields, so a recycled row keeps
				// its previous values in those views.
				Glide.with(ShopDetailActivity.this).load("http://203.0.113.1" + shopDetailInfoObj.getString("detail_image1")).error(R.drawable.img_shop_empty).into(holder.imageView);
				holder.titleView.setText(shopDetailInfoObj.getString("name"));
				holder.infoView.setText(shopDetailInfoObj.getString("feature"));
				holder.percentView.setText(shopDetailInfoObj.getString("upercent") + "%");
				holder.likeCountView.setText(shopDetailInfoObj.getString("favor_number"));
				if (shopDetailInfoObj.getInt("card") == 1) {
					holder.creditFlagView.setImageResource(R.drawable.flag_credit_on);
				} else {
					holder.creditFlagView.setImageResource(R.drawable.flag_credit_off);
				}
				
				if (shopDetailInfoObj.getInt("wifi") == 1) {
					holder.wifiFlagView.setImageResource(R.drawable.flag_wifi_on);
				} else {
					holder.wifiFlagView.setImageResource(R.drawable.flag_wifi_off);
				}
				
				if (shopDetailInfoObj.getInt("discount_all") == 1) {
					holder.fullDiscountFlagView.setImageResource(R.drawable.flag_full_discount_on);
				} else {
					holder.fullDiscountFlagView.setImageResource(R.drawable.flag_full_discount_off);
				}
				
				if (shopDetailInfoObj.getInt("discount_vegetable") == 1) {
					holder.foodDiscountFlagView.setImageResource(R.drawable.flag_food_discount_on);
				} else {
					holder.foodDiscountFlagView.setImageResource(R.drawable.flag_food_discount_off);
				}
				
				if (shopDetailInfoObj.getInt("allday") == 1) {
					holder.alltimeFlagView.setImageResource(R.drawable.flag_alltime_on);
				} else {
					holder.alltimeFlagView.setImageResource(R.drawable.flag_alltime_off);
				}
			} catch (JSONException e) {
			}
			
			return view;
		}
	}
}
