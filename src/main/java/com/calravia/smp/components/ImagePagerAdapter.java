/*
 * Makes each page a new center-cropped ImageView that Glide loads from the URL at that position.
 * Pages are added to the container on instantiate and removed on destroy. The view itself is the
 * key the pager matches pages against.
 */
package com.calravia.smp.components;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * One page per image URL. The list is kept as given, so the caller may change it and then call
 * notifyDataSetChanged.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private Context context;
    private List<String> imageUrlList;

    public ImagePagerAdapter(Context context, List<String> imageUrlList) {
        this.context = context;
        this.imageUrlList = imageUrlList;
    }

    @Override
    public int getCount() {
        // The list size is read on each call, so the count follows changes the caller makes to the
        // list.
        return imageUrlList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(context).load(imageUrlList.get(position)).into(imageView);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all current pages,
        // so replaced or reordered URLs show up, at the cost of reloading each image.
        return POSITION_NONE;
    }
}
