/*
 * Shows the signed-in member's profile tab: it builds the view once and keeps it cached, and it
 * turns each tapped row into a launch of the matching screen. On every resume, a worker thread
 * posts the member id to the member-detail endpoint. It copies the returned fields into the shared
 * GlobalDataManager and then updates the name, photo, cash and points views on the UI thread. A
 * progress dialog covers each load. Only the cart and settings screens are started for a result;
 * onActivityResult reacts to them by switching tabs or by sending the user to sign-in.
 */
package com.calravia.smp.myprofile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;
import com.calravia.smp.SigninActivity;
import com.calravia.smp.TabBarActivity;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.CircleImageView;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;
import com.calravia.smp.myprofile.address.AddressManagementActivity;
import com.calravia.smp.myprofile.cart.ShoppingCartActivity;
import com.calravia.smp.myprofile.favorites.MyFavoritesActivity;
import com.calravia.smp.myprofile.order.OrderManagementActivity;
import com.calravia.smp.myprofile.setting.SettingActivity;
import com.calravia.smp.myprofile.shop_management.ShopManagementActivity;
import com.calravia.smp.myprofile.ucoin.UCoinManagementActivity;
import com.calravia.smp.myprofile.wallet.WalletManagementActivity;
import com.calravia.smp.square.news.MySysNotificationActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyProfileTabFragment extends Fragment implements View.OnClickListener{
	
    /**
     * Set at the start of onCreateView; the worker thread's runOnUiThread calls and every Intent
     * depend on it.
     */
    FragmentActivity fragmentActivity;
    /**
     * Root view cached across onCreateView calls, so the child views and listeners are found and
     * wired only once.
     */
    RelativeLayout relativeLayout;
    
    private CircleImageView profileImgView;
    private TextView nameView;
    private TextView myCashView;
    private TextView myUPointsView;
    
    private RelativeLayout personalInfoLayout;
    private RelativeLayout walletLayout;
    private RelativeLayout upointsLayout;
    private RelativeLayout addressManagementLayout;
    private RelativeLayout sellerManagmentLayout;
    private RelativeLayout orderLayout;
    private RelativeLayout myCollectionLayout;
    private RelativeLayout cartLayout;
    private RelativeLayout myNewsLayout;
    private RelativeLayout settingsLayout;
    
    /**
     * Shown or hidden together with the seller-management row by checkIfShopOwner.
     */
    private TextView seperatorView1;    
    
    /**
     * Created anew on each onCreateView; getPersonalInfoDetails shows it, and either the worker's
     * finally block or onDestroyView dismisses it.
     */
    private ProgressDialog progressDialog;
    
    /**
     * Request codes matched in onActivityResult; only the cart and settings screens are launched
     * with them.
     */
    private static int SHOPPINGCART_REQUEST_CODE = 100;
    private static int SETTING_REQUEST_CODE = 101;
    
    private GlobalDataManager globalDataManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The tab labels belong to the host activity's layout, not this fragment's, so the
		// activity is fetched before they are looked up.
		fragmentActivity = super.getActivity();
		progressDialog = UUProgressDialog.getProgressDialog(fragmentActivity);
		this.globalDataManager = GlobalDataManager.getSharedGlobalDataManager();
		
		// Recolours all four tab labels on every view creation: the other three get a translucent
		// white and the profile label gets an opaque highlight.
		TextView squareTextView = (TextView)fragmentActivity.findViewById(R.id.squareText);
		squareTextView.setTextColor(Color.parseColor("#99FFFFFF"));
		
		TextView themeTextView = (TextView)fragmentActivity.findViewById(R.id.themeText);
		themeTextView.setTextColor(Color.parseColor("#99FFFFFF"));
		
		TextView vicinityTextView = (TextView)fragmentActivity.findViewById(R.id.vicinityText);
		vicinityTextView.setTextColor(Color.parseColor("#99FFFFFF"));
		
		TextView myprofileTextView = (TextView)fragmentActivity.findViewById(R.id.myprofileText);
		myprofileTextView.setTextColor(Color.parseColor("#FFFAF601"));

		// The first creation inflates and wires everything; later creations reuse the cached tree.
		if(relativeLayout == null){
			relativeLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_myprofile_tab,container,false);
			
			personalInfoLayout = (RelativeLayout)relativeLayout.findViewById(R.id.pinfo_layout);
			profileImgView = (CircleImageView)relativeLayout.findViewById(R.id.photo_view);
			nameView = (TextView)relativeLayout.findViewById(R.id.name_view);
			myCashView = (TextView)relativeLayout.findViewById(R.id.cashValueView);
			myUPointsView = (TextView)relativeLayout.findViewById(R.id.upointView);
			walletLayout = (RelativeLayout)relativeLayout.findViewById(R.id.wallet_layout);
			upointsLayout = (RelativeLayout)relativeLayout.findViewById(R.id.upoints_layout);
			orderLayout = (RelativeLayout)relativeLayout.findViewById(R.id.order_layout);
			cartLayout = (RelativeLayout)relativeLayout.findViewById(R.id.cart_layout);
			seperatorView1 = (TextView)relativeLayout.findViewById(R.id.seperatorView1);
			sellerManagmentLayout = (RelativeLayout)relativeLayout.findViewById(R.id.sellermanagement_layout);
			myNewsLayout = (RelativeLayout)relativeLayout.findViewById(R.id.mynews_layout);
			myCollectionLayout = (RelativeLayout)relativeLayout.findViewById(R.id.mycollection_layout);
			addressManagementLayout = (RelativeLayout)relativeLayout.findViewById(R.id.addressmanagement_layout);
			settingsLayout = (RelativeLayout)relativeLayout.findViewById(R.id.settings_layout);
			
			// listener
			personalInfoLayout.setOnClickListener(this);
			profileImgView.setOnClickListener(this);
			walletLayout.setOnClickListener(this);
			upointsLayout.setOnClickListener(this);
			orderLayout.setOnClickListener(this);
			cartLayout.setOnClickListener(this);
			sellerManagmentLayout.setOnClickListener(this);
			myNewsLayout.setOnClickListener(this);
			myCollectionLayout.setOnClickListener(this);
			addressManagementLayout.setOnClickListener(this);
			settingsLayout.setOnClickListener(this);
		}
		else{
			// The cached root is removed from container before it is returned, so the fragment
			// manager can attach it again without a parent conflict.
			container.removeView(relativeLayout);
		};
		
		return relativeLayout;
	}
	
	@Override
	public void onResume() {
		// The member details are reloaded on every resume, so changes made in screens opened from
		// this tab show up on return; the multi-login check that follows does nothing when it
		// finishes.
		super.onResume();
		
		// Check personal info
		getPersonalInfoDetails();
		
		MultiLoginChecker.check(fragmentActivity, new MultiLoginChecker.CheckingListener() {
			
			@Override
			public void onFinished() {
				
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A dialog still showing when the view is torn down is dismissed here, because the worker
		// may not have posted its dismissal yet.
		if (progressDialog.isShowing()==true) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_FIRST_USER from the cart switches to tab 1; from settings it switches to tab 0,
		// marks the logout flag on the shared manager and opens sign-in. Any other result is
		// ignored.
		if(requestCode == SHOPPINGCART_REQUEST_CODE && resultCode == Activity.RESULT_FIRST_USER){
			TabBarActivity.mTabBarActivity.mTabHost.setCurrentTab(1);
		}else if(requestCode == SETTING_REQUEST_CODE && resultCode == Activity.RESULT_FIRST_USER){
			TabBarActivity.mTabBarActivity.mTabHost.setCurrentTab(0);
			globalDataManager.isFromSettingLogout=true;
			Intent intent = new Intent(fragmentActivity, SigninActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		// Each clicked view is compared by identity with the cached fields; the info row and the
		// photo both open the personal-info screen.
		if(v == personalInfoLayout || v == profileImgView){
			Intent intent = new Intent(fragmentActivity,PersonalInfoActivity.class);
			startActivity(intent);
		}
		else if(v == walletLayout){
			Intent intent = new Intent(fragmentActivity, WalletManagementActivity.class);
			startActivity(intent);
		}
		else if(v == upointsLayout){
			Intent intent = new Intent(fragmentActivity,UCoinManagementActivity.class);
			startActivity(intent);
		}
		else if(v == orderLayout){
			Intent intent = new Intent(fragmentActivity, OrderManagementActivity.class);
			startActivity(intent);
		}
		else if(v == cartLayout){
			Intent intent = new Intent(fragmentActivity, ShoppingCartActivity.class);
			startActivityForResult(intent, SHOPPINGCART_REQUEST_CODE);
		}
		else if(v == sellerManagmentLayout){
			Intent intent = new Intent(fragmentActivity, ShopManagementActivity.class);
			startActivity(intent);
		}
		else if(v == myNewsLayout){
			Intent intent = new Intent(fragmentActivity, MySysNotificationActivity.class);
			startActivity(intent);
		}
		else if(v == myCollectionLayout){
			Intent intent = new Intent(fragmentActivity, MyFavoritesActivity.class);
			startActivity(intent);
		}
		else if(v==addressManagementLayout){
			Intent intent = new Intent(fragmentActivity,AddressManagementActivity.class);
			startActivity(intent);
		}
		else if(v==settingsLayout){
			Intent intent = new Intent(fragmentActivity, SettingActivity.class);
			startActivityForResult(intent, SETTING_REQUEST_CODE);
		}
	}
	
	private void checkIfShopOwner(String kind_id){
		// Only the string "4" shows the row and its separator; any other value, null included,
		// hides both, because the call is made on the literal.
		if("4".equals(kind_id)){
			seperatorView1.setVisibility(View.VISIBLE);
			sellerManagmentLayout.setVisibility(View.VISIBLE);
		}
		else{
			seperatorView1.setVisibility(View.GONE);
			sellerManagmentLayout.setVisibility(View.GONE);
		}
	}
	
	// Loads the member details from the server and shows them in the profile view
	private void getPersonalInfoDetails(){
		// Shown on the UI thread before the worker starts, so it stays up for the whole request.
		progressDialog.show();
		// The HTTP call runs off the main thread; results are written to globalDataManager from
		// this thread, and views are touched only inside runOnUiThread blocks.
		new Thread(){
			public void run(){

				List<NameValuePair> postParams = new ArrayList<NameValuePair>();
				postParams.add(new KeyValuePair("memberid", GlobalDataManager.userId));
				HttpResponseData responseData = null;
				
				HttpUtility httpUtility = new HttpUtility();
				try {

					String url = "http://203.0.113.1/backend/index.php/mobile/member/member_detail";
					responseData = httpUtility.sendPostData(url, postParams);
					
					if(responseData != null){
						// Only 2xx responses are parsed. A 404, for example, shows no toast and
						// leaves the views unchanged, and finally still dismisses the dialog.
						if(responseData.getStatusCode()>= 200 && responseData.getStatusCode()< 300){
							String responseContent = responseData.getResponseContent();
							
							JSONObject resJsonData = new JSONObject(responseContent);
							int status = resJsonData.getInt("status");
							
							// Any other status value is dropped silently.
							if(status == UUConstants.SUCCESS){
								JSONArray memberinfos = resJsonData.getJSONArray("memberinfo");
								// Only the first member entry is read; an empty array throws
								// JSONException, which leads to the error toast.
								JSONObject personalInfoObj = memberinfos.getJSONObject(0);
								// A missing key makes getString or getDouble throw partway
								// through, so fields assigned before it keep their new values
								// while the UI update below is skipped.
								globalDataManager.username = personalInfoObj.getString("name");
								globalDataManager.userPhoneNumber = personalInfoObj.getString("phone_number");
								
								globalDataManager.userSex = personalInfoObj.getString("sex");
								globalDataManager.userBirthday = personalInfoObj.getString("birthday");
								globalDataManager.userCompanyId = personalInfoObj.getString("company_id");
								globalDataManager.userJob = personalInfoObj.getString("job");
								
								globalDataManager.payPassword = personalInfoObj.getString("pay_passwd");
								globalDataManager.userPhoto = personalInfoObj.getString("photo_url");
								
								globalDataManager.userCash = personalInfoObj.getDouble("cash");
								globalDataManager.userUPoint = personalInfoObj.getDouble("upoint");
								
								globalDataManager.userKind = personalInfoObj.getString("kind_id");
								
								globalDataManager.receive_notice = personalInfoObj.getString("receive_notice");
								
								fragmentActivity.runOnUiThread(new Runnable() {	
									@Override
									public void run() {
										checkIfShopOwner(globalDataManager.userKind);
										// photo_url is appended to the server host; the default
										// image is shown while loading and on failure.
										Glide.with(fragmentActivity).load("http://203.0.113.1"+globalDataManager.userPhoto).placeholder(R.drawable.empty_profile_img).error(R.drawable.empty_profile_img).into(profileImgView);
										nameView.setText(globalDataManager.username);
										
										// The double is printed in Java's default format plus a
										// fixed suffix, so 12.5 shows as "12.5" and 12 shows as
										// "12.0".
										myCashView.setText(globalDataManager.userCash+"元");
										myUPointsView.setText(globalDataManager.userUPoint+"");
									}
								});

							}
						}
					}else{
						// A null response gets the same connection-error toast as an exception.
						fragmentActivity.runOnUiThread(new Runnable() {	
							@Override
							public void run() {
								UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
							}
						});
					}					
				}catch(Exception e){
					// Network failures, JSON errors and runtime errors all end here with one
					// toast.
					fragmentActivity.runOnUiThread(new Runnable() {	
						@Override
						public void run() {
							UUToast.showToast(fragmentActivity, "网络连接错误!", Toast.LENGTH_SHORT);
						}
					});
				}finally{
					// Posted on every path, after any earlier runnable in the queue, so the dialog
					// closes only after the views update or the toast shows.
					fragmentActivity.runOnUiThread(new Runnable() {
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
