/*
 * Collects a phone number for the card whose type and bank arrive as the "cardType" and "bankType"
 * intent extras, which are shown read-only. The next-step button stays disabled until the field
 * holds exactly 11 characters. It then opens VerifyPhoneNumberActivity for a result, passing the
 * number as "phonenumber". A RESULT_FIRST_USER reply from that screen is handed on to this
 * screen's caller and closes this screen too, so the chain unwinds in one step. Back reports
 * RESULT_CANCELED instead.
 */
package com.calravia.smp.myprofile.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calravia.smp.R;

public class FillCardInfoActivity extends Activity implements View.OnClickListener {
    private ImageButton backBtn;
    private EditText phoneNumberEdit;
    private TextView nextStepBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fill_card_info);

        backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);

        ((TextView) findViewById(R.id.cardTypeView)).setText(getIntent().getStringExtra("cardType"));
        ((TextView) findViewById(R.id.bankTypeView)).setText(getIntent().getStringExtra("bankType"));

        phoneNumberEdit = (EditText) findViewById(R.id.phoneNumberEdit);
        // The watcher reads nextStepBtn, which is assigned below; that works because
        // afterTextChanged runs on user edits, and those come after onCreate has returned.
        phoneNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the length is checked, not the characters: typing an eleventh character
                // enables the button and deleting one disables it again.
                nextStepBtn.setEnabled(s.length() == 11);
            }
        });

        nextStepBtn = (TextView) findViewById(R.id.nextstep_btn);
        nextStepBtn.setOnClickListener(this);
        // Disabled up front so the step cannot be taken until the watcher has seen 11 characters.
        nextStepBtn.setEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as RESULT_CANCELED from the verify screen, leaves this screen
        // open for another try; the request code is not checked.
        if (resultCode == RESULT_FIRST_USER) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backBtn) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == nextStepBtn) {
            Intent intent = new Intent(this, VerifyPhoneNumberActivity.class);
            intent.putExtra("phonenumber", phoneNumberEdit.getText().toString());
            // Request code 1 is never compared in onActivityResult, so only the result code
            // decides what happens.
            startActivityForResult(intent, 1);
        }
    }
}
