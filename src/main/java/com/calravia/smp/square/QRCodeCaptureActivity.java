package com.calravia.smp.square;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.calravia.smp.R;

/**
 * Stands in for the camera QR-code scan screen (this machine has no camera): a title, an empty scan frame and a close button.
 */
public class QRCodeCaptureActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_capture);
        findViewById(R.id.back_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
