/*
 * Displays the selected order from GlobalDataManager's selectedGoodsOrderObj: order number,
 * recipient, address, product and price. For eligible items it also shows a refund button whose
 * label and enabled state follow deliveryStatus. Tapping refund opens RefundingActivity with
 * request code 100, passing the displayed price text, buyId and order number. When that screen
 * returns RESULT_FIRST_USER, onActivityResult switches the button to the in-progress state without
 * reloading the order. The call row starts an ACTION_CALL intent to a fixed number.
 */
package com.calravia.smp.myprofile.order;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;

public class GoodsOrderDetailActivity extends Activity implements View.OnClickListener {
    private ImageButton backBtn;
    private TextView orderNumberView;
    private TextView nameView;
    private TextView phoneNumberView;
    private TextView addressView;
    private ImageView goodsImageView;
    private TextView goodsTitleView;
    private TextView goodsInfoView;
    private TextView amountView;
    private TextView priceView;
    private LinearLayout refundBtnLayout;
    private TextView refundBtn;
    private RelativeLayout callBtnLayout;

    /**
     * Shared reference to the selected order. It is dereferenced in onCreate, so it must be set
     * before this screen starts.
     */
    private MallOrderItem orderItem;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_order_detail);

        backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        orderNumberView = (TextView)findViewById(R.id.orderNumberView);
        nameView = (TextView)findViewById(R.id.nameView);
        phoneNumberView = (TextView)findViewById(R.id.phonenumber_txt_view);
        addressView = (TextView)findViewById(R.id.address_txt_view);
        goodsImageView = (ImageView)findViewById(R.id.imageView);
        goodsTitleView = (TextView)findViewById(R.id.title_view);
        goodsInfoView = (TextView)findViewById(R.id.info_view);
        refundBtnLayout = (LinearLayout)findViewById(R.id.refundBtnLayout);
        refundBtn = (TextView)findViewById(R.id.refundBtn);
        refundBtn.setOnClickListener(this);
        amountView = (TextView)findViewById(R.id.amountView);
        priceView = (TextView)findViewById(R.id.priceView);

        callBtnLayout = (RelativeLayout)findViewById(R.id.callBtnLayout);
        callBtnLayout.setOnClickListener(this);

        orderItem = GlobalDataManager.getSharedGlobalDataManager().selectedGoodsOrderObj;
        orderNumberView.setText(orderItem.orderNumber);
        nameView.setText("收件人: " + orderItem.buyerName);
        phoneNumberView.setText("电话: " + orderItem.buyerPhoneNumber);
        addressView.setText(orderItem.buyerAddress);
        Glide.with(this).load("http://203.0.113.10" + orderItem.photoUrl)
                .error(R.drawable.img_shop_empty).into(goodsImageView);
        goodsTitleView.setText(orderItem.name);
        goodsInfoView.setText("颜色:" + orderItem.color + ", 尺寸:" + orderItem.size);
        // The prefix is "U" unless actId or isCGoods is positive, in which case it is "￥". For
        // example, actId 0, isCGoods 1 and amount 30.0 give "￥30.0".
        String unitStr = "U";
        if(orderItem.actId > 0 || orderItem.isCGoods > 0) {
            unitStr = "￥";
        }
        priceView.setText(unitStr + orderItem.amount);
        amountView.setText("x" + orderItem.count);
        // The refund row appears only when isCGoods is positive and actId is not; every other
        // order hides it.
        if(orderItem.actId <= 0 && orderItem.isCGoods > 0) {
            refundBtnLayout.setVisibility(View.VISIBLE);
            // Statuses 0 to 3 allow a refund. Statuses 4 and 5 show it in progress, 6 completed
            // and 7 refused, each with the button disabled. Any other value keeps the layout's
            // default label and state.
            switch(orderItem.deliveryStatus) {
                case 0:
                case 1:
                    refundBtn.setText("退款");
                    refundBtn.setEnabled(true);
                    break;

                case 2:
                case 3:
                    refundBtn.setText("退款");
                    refundBtn.setEnabled(true);
                    break;

                case 4:
                case 5:
                    refundBtn.setText("退款中");
                    refundBtn.setEnabled(false);
                    break;

                case 6:
                    refundBtn.setText("完成退款");
                    refundBtn.setEnabled(false);
                    break;

                case 7:
                    refundBtn.setText("拒绝退款");
                    refundBtn.setEnabled(false);
                    break;

                default:
                    break;
            }
        } else {
            refundBtnLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 matches the refund launch in onClick. Only the button changes here; the
        // order's deliveryStatus stays as it was.
        if (requestCode == 100 && resultCode == RESULT_FIRST_USER) {
            refundBtn.setText("退款中");
            refundBtn.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == backBtn) {
            finish();
        } else if(v == refundBtn) {
            Intent intent = new Intent(this, RefundingActivity.class);
            // The price is passed as the formatted text with its prefix, for example "￥30.0", not
            // as a number.
            intent.putExtra("price", priceView.getText().toString());
            intent.putExtra("buyId", orderItem.buyId);
            intent.putExtra("orderNumber", orderItem.orderNumber);

            startActivityForResult(intent, 100);
        } else if (v == callBtnLayout) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:01000000000")));
        }
    }
}
