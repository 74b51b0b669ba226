/*
 * Shows the selected goods' name, detail text and up to five images. Everything is read from the
 * shared selectedGoodsDetailObj, which must be set before this screen opens; no goods data comes
 * through the intent. The "isUGoods" extra only chooses between the "upgoods_detail" and
 * "cgoods_detail" texts. Each non-empty image path becomes an ImageView appended in key order and
 * filled by Glide.
 */
package com.calravia.smp.theme;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;

import org.json.JSONObject;

public class GoodsImageDetailActivity extends Activity implements View.OnClickListener {

	private ImageButton backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_image_detail);

		backBtn = (ImageButton)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		boolean isUGoods = getIntent().getBooleanExtra("isUGoods", false);
		// A null object here would fail at the first optString below, so the caller must set it
		// first.
		JSONObject detailsJsonObj = GlobalDataManager.getSharedGlobalDataManager().selectedGoodsDetailObj;

		((TextView)findViewById(R.id.goodsNameView)).setText(detailsJsonObj.optString("name"));
		((TextView)findViewById(R.id.detailTextView)).setText(detailsJsonObj.optString(isUGoods ? "upgoods_detail" : "cgoods_detail"));

		LinearLayout imagesLayout = (LinearLayout)findViewById(R.id.imagesLayout);
		// Keys url1 through url5 inclusive; a missing key gives "" from optString and is skipped,
		// so with only url1 and url3 set, two images appear in that order.
		for (int i=1; i<=5; i++) {
			String url = detailsJsonObj.optString("url"+i);
			if (!url.isEmpty()) {
				ImageView imageView = new ImageView(this);
				// Lets the view's height follow the loaded image's aspect ratio instead of staying
				// at a fixed size.
				imageView.setAdjustViewBounds(true);
				imagesLayout.addView(imageView);
				// The stored value is a path appended to the host, for example "/img/a.jpg"
				// becomes the host followed by "/img/a.jpg".
				Glide.with(this).load("http://203.0.113.10" + url).into(imageView);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == backBtn) {
			finish();
		}
	}
}
