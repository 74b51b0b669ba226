/*
 * Shows a shop's overall rating and all of its reviews. onCreate reads the average mark and the
 * whole-star count from the launching intent, lights that many of the five header stars and prints
 * the mark. It then binds a ListView whose adapter reads the review array taken from
 * GlobalDataManager.selectedShopCommentList, which has to be filled before this screen opens. Each
 * row shows the reviewer's photo, a masked name, the date, the text and a star count parsed from
 * that review's JSON.
 */
package com.calravia.smp.square;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.components.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopAllReviewsActivity extends Activity implements View.OnClickListener {
    private ImageButton backBtn;
    private ListView reviewsListView;
    private ShopReviewListAdapter shopReviewListAdapter;
    /**
     * This is the same reference held by GlobalDataManager; getCount calls length() on it, so it
     * has to be non-null when the list first draws.
     */
    private JSONArray commentList;

    private ImageView starView1, starView2, starView3, starView4, starView5;

    private TextView markView;
    float commentMarks = 0f;
    int starAmount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_all_reviews);

        // A missing extra gives 0 for both values, which lights no header stars and prints a mark
        // of 0.0.
        commentMarks = getIntent().getFloatExtra("commentMarks", 0);
        starAmount = getIntent().getIntExtra("starAmount", 0);

        GlobalDataManager globalDataManager = GlobalDataManager.getSharedGlobalDataManager();
        commentList = globalDataManager.selectedShopCommentList;

        backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        starView1 = (ImageView)findViewById(R.id.star_view1);
        starView2 = (ImageView)findViewById(R.id.star_view2);
        starView3 = (ImageView)findViewById(R.id.star_view3);
        starView4 = (ImageView)findViewById(R.id.star_view4);
        starView5 = (ImageView)findViewById(R.id.star_view5);

        markView = (TextView)findViewById(R.id.markView);

        // Each case lights the first N header stars and leaves the rest as the layout defines
        // them; a count outside 1 to 5, including the default 0, changes none of them.
        switch (starAmount) {
            case 1:
                starView1.setImageResource(R.drawable.ic_star_on); break;
            case 2:
                starView1.setImageResource(R.drawable.ic_star_on);
                starView2.setImageResource(R.drawable.ic_star_on); break;
            case 3:
                starView1.setImageResource(R.drawable.ic_star_on);
                starView2.setImageResource(R.drawable.ic_star_on);
                starView3.setImageResource(R.drawable.ic_star_on); break;
            case 4:
                starView1.setImageResource(R.drawable.ic_star_on);
                starView2.setImageResource(R.drawable.ic_star_on);
                starView3.setImageResource(R.drawable.ic_star_on);
                starView4.setImageResource(R.drawable.ic_star_on); break;
            case 5:
                starView1.setImageResource(R.drawable.ic_star_on);
                starView2.setImageResource(R.drawable.ic_star_on);
                starView3.setImageResource(R.drawable.ic_star_on);
                starView4.setImageResource(R.drawable.ic_star_on);
                starView5.setImageResource(R.drawable.ic_star_on); break;
            default: break;
        }
        // The mark is rounded to one decimal place in the default locale, for example 3.67 becomes
        // "3.7" followed by the unit character.
        markView.setText(String.format("%.1f分", commentMarks));

        reviewsListView = (ListView)findViewById(R.id.reviewListView);
        shopReviewListAdapter = new ShopReviewListAdapter(this);
        reviewsListView.setAdapter(shopReviewListAdapter);
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            finish();
        }
    }

    /**
     * Serves rows from commentList; getItem and getItemId return placeholders because nothing in
     * this screen reacts to row taps.
     */
    class ShopReviewListAdapter extends BaseAdapter {
        Activity context;

        public ShopReviewListAdapter(Activity context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return commentList.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The recycled convertView brings its ViewHolder in the tag, so the view lookups run
            // only when a row is first inflated.
            View view = convertView;
            LayoutInflater inflater = context.getLayoutInflater();
            final ViewHolder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.cell_review_item, null, true);
                viewHolder = new ViewHolder();

                viewHolder.photoView = (CircleImageView)view.findViewById(R.id.photo_view);
                viewHolder.nameView = (TextView)view.findViewById(R.id.nameView);
                viewHolder.dateView = (TextView)view.findViewById(R.id.dateView);
                viewHolder.contentView = (TextView)view.findViewById(R.id.commentContentView);
                viewHolder.starView1 = (ImageView)view.findViewById(R.id.starView1);
                viewHolder.starView2 = (ImageView)view.findViewById(R.id.starView2);
                viewHolder.starView3 = (ImageView)view.findViewById(R.id.starView3);
                viewHolder.starView4 = (ImageView)view.findViewById(R.id.starView4);
                viewHolder.starView5 = (ImageView)view.findViewById(R.id.starView5);
                view.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder)view.getTag();
            }

            try {
                JSONObject commentObj = commentList.getJSONObject(position);
                // The relative "photo_url" path is appended to the server base, and
                // empty_profile_img is shown when the load fails.
                Glide.with(ShopAllReviewsActivity.this)
                        .load("http://203.0.113.10" + commentObj.getString("photo_url"))
                        .error(R.drawable.empty_profile_img)
                        .into(viewHolder.photoView);
                // Mask every character of the reviewer name except the first
                StringBuilder name = new StringBuilder(commentObj.getString("name"));
                // For example, "Alice" becomes "A****"; an empty name or a one-character name
                // passes through unchanged.
                for (int i = 1; i < name.length(); i++)
                    name.setCharAt(i, '*');
                viewHolder.nameView.setText(name.toString());
                viewHolder.dateView.setText(commentObj.getString("reg_date"));
                viewHolder.contentView.setText(commentObj.getString("content"));
                // The star value arrives as a string; text that is not a number leaves star at 0.
                String starStr = commentObj.getString("star");
                int star = 0;
                try {
                    star = Integer.parseInt(starStr);
                } catch (NumberFormatException nfe) {}
                // Cases 1 to 5 set all five images, both on and off, because the view may be
                // recycled from a row whose review had a different star count.
                switch (star) {
                    case 1:
                        viewHolder.starView1.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView2.setImageResource(R.drawable.ic_star_off);
                        viewHolder.starView3.setImageResource(R.drawable.ic_star_off);
                        viewHolder.starView4.setImageResource(R.drawable.ic_star_off);
                        viewHolder.starView5.setImageResource(R.drawable.ic_star_off); break;
                    case 2:
                        viewHolder.starView1.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView2.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView3.setImageResource(R.drawable.ic_star_off);
                        viewHolder.starView4.setImageResource(R.drawable.ic_star_off);
                        viewHolder.starView5.setImageResource(R.drawable.ic_star_off); break;
                    case 3:
                        viewHolder.starView1.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView2.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView3.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView4.setImageResource(R.drawable.ic_star_off);
                        viewHolder.starView5.setImageResource(R.drawable.ic_star_off); break;
                    case 4:
                        viewHolder.starView1.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView2.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView3.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView4.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView5.setImageResource(R.drawable.ic_star_off); break;
                    case 5:
                        viewHolder.starView1.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView2.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView3.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView4.setImageResource(R.drawable.ic_star_on);
                        viewHolder.starView5.setImageResource(R.drawable.ic_star_on); break;
                    default: break;
                }

            } catch (JSONException e) {

            }
            // The same view is returned even when a JSON key is missing, in which case it shows
            // whatever fields were bound before that key.
            return view;
        }

        /**
         * Holds the row's view references so a recycled row can be rebound without further
         * findViewById calls.
         */
        class ViewHolder {
            CircleImageView photoView;
            TextView nameView;
            TextView dateView;
            TextView contentView;
            ImageView starView1, starView2, starView3, starView4, starView5;
        }
    }
}
