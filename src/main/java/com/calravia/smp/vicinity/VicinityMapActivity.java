/*
 * Shows a map in one of two modes. If is4SelectedShop is set, the map centres on the coordinates
 * in the Intent and shows one marker for that shop. Otherwise it centres on the user's stored
 * location from GlobalDataManager, adds a "you are here" pin, and adds one marker for each entry
 * in the shared vicinityShopList. A shop marker is added only after Glide delivers its image, so a
 * shop whose image never loads gets no marker. Tapping any marker shows an info window with its
 * title, and the activity's resume, pause and destroy calls are passed on to the MapView.
 */
package com.calravia.smp.vicinity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VicinityMapActivity extends Activity implements View.OnClickListener {

    private MapView mMapView = null;
    private BaiduMap mBaiduMap;

    private ImageButton backBtn;
    private ImageButton checkBtn;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 在使用SDK各组件之前初始化context信息，传入ApplicationContext
        // 注意该方法要再setContentView方法之前实现
        SDKInitializer.initialize(getApplicationContext());

        setContentView(R.layout.activity_vicinity_map);

        Intent intent = getIntent();
        // The default is false, so a launch without this extra shows the neighbourhood view.
        boolean is4SelectedShop = intent.getBooleanExtra("is4SelectedShop", false);
        final String title = intent.getStringExtra("title");

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        checkBtn = (ImageButton) findViewById(R.id.check_btn);
        checkBtn.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.titleView);
        titleView.setText(title);

        //获取地图控件引用
        mMapView = (MapView) findViewById(R.id.id_bmapView);
        mBaiduMap = mMapView.getMap();

        // set listener
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // This Button is never added to a layout; it exists only to be turned into a
                // bitmap for the info window. The offset is 50dp converted to pixels and then
                // negated, for example -150 px on a screen with density 3.0.
                Button button = new Button(getApplicationContext());


                button.setText(marker.getTitle());
                InfoWindow mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(button),
                        marker.getPosition(),
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()) * -1,
                        new InfoWindow.OnInfoWindowClickListener() {
                    // Tapping the info window hides it.
                    public void onInfoWindowClick() {
                        mBaiduMap.hideInfoWindow();
                    }
                });
                mBaiduMap.showInfoWindow(mInfoWindow);

                return false;
            }
        });

        if (is4SelectedShop) {

            // If either coordinate extra is missing, it defaults to 0.0, so the map centres on
            // 0,0.
            LatLng point = new LatLng(intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0));
            // Declared final so the Glide callback can set the icon and add the marker once the
            // bitmap arrives. Until then, the shop has no marker on the map.
            final MarkerOptions shopPin = new MarkerOptions();
            shopPin.title(title);
            shopPin.position(point);

            // load image
            Glide.with(this).load(intent.getStringExtra("imageUrl"))
                    .asBitmap()
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>(
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()),
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())
                            ) {
                        // The target size is 75×50dp and centerCrop fills it, so at density 2.0
                        // the bitmap is 150×100 px. The overlay is added through runOnUiThread so
                        // the map is only changed on the main thread.
                        @Override
                        public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    shopPin.icon(BitmapDescriptorFactory.fromBitmap(resource));
                                    mBaiduMap.addOverlay(shopPin);
                                }
                            });
                        }
                    });

            //定义地图状态
            final MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(point, 15.0f);
            // The camera animates to zoom 15 straight away, whether or not the shop image has
            // loaded.
            mBaiduMap.animateMapStatus(mapStatusUpdate);

        } else {


            // Reads the latitude and longitude already stored in GlobalDataManager. Nothing here
            // fetches a fresh location.
            LatLng point = new LatLng(GlobalDataManager.getSharedGlobalDataManager().mLatitude, GlobalDataManager.getSharedGlobalDataManager().mLongitude);
            MarkerOptions myPin = new MarkerOptions();
            myPin.title("我在这里");
            myPin.position(point);
            myPin.icon(BitmapDescriptorFactory.fromResource(R.drawable.youre));

            // Set just below Integer.MAX_VALUE so the user's pin is drawn above the shop markers,
            // which keep their default zIndex.
            myPin.zIndex(Integer.MAX_VALUE - 1);
            mBaiduMap.addOverlay(myPin);

            //定义地图状态
            final MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(point, 15.0f);
            mBaiduMap.animateMapStatus(mapStatusUpdate);

            // add present shops

            JSONArray shopListData = GlobalDataManager.getSharedGlobalDataManager().vicinityShopList;
            for (int i = 0; i < shopListData.length(); ++i) {
                // Each shop has its own try block, so a malformed entry skips only that shop and
                // the loop continues.
                try {
                    JSONObject tempObj = shopListData.getJSONObject(i);

                    LatLng shopPoint = new LatLng(tempObj.getDouble("pos_laltitude"), tempObj.getDouble("pos_longitude"));
                    final MarkerOptions option = new MarkerOptions();
                    option.title(tempObj.getString("name"));
                    option.position(shopPoint);

                    // load image
                    Glide.with(this).load("http://203.0.113.10" + tempObj.getString("detail_image1"))
                            .asBitmap()
                            .centerCrop()
                            .into(new SimpleTarget<Bitmap>(
                                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()),
                                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())
                                    ) {
                                @Override
                                public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                                // Each callback keeps its own final option, so
                                                // images that finish loading out of order still put
                                                // each icon on the right shop.
                                                option.icon(BitmapDescriptorFactory.fromBitmap(resource));
                                                mBaiduMap.addOverlay(option);
                                        }
                                    });
                                }
                            });



                } catch (JSONException e) {

                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();

        mMapView = null;
    }

    /**
     * Resume and pause are passed to the MapView, just as destroy is, so the map follows the
     * activity's lifecycle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onClick(View v) {
        // The back and check buttons both just close the screen without setting a result.
        if (v == backBtn || v == checkBtn) {
            finish();
        }
    }
}
