/*
 * Collects the card owner's name and card number, and enables the next-step button only when both
 * are filled and the number is 16 or 19 characters long. Next step runs MultiLoginChecker, then on
 * the UI thread stores both values in the shared GlobalDataManager's temp fields and opens
 * SelectCardTypeActivity for a result. When that screen returns RESULT_FIRST_USER, this activity
 * passes the same code to its own caller and closes. Back returns RESULT_CANCELED.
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

import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.MultiLoginChecker;
import com.calravia.smp.R;

public class AddBankCardActivity extends Activity implements View.OnClickListener{

	private ImageButton backBtn;
	private EditText nameEdit;
	private EditText cardNumberEdit;
	private TextView nextStepBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_bankcard);
		backBtn = (ImageButton) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		nameEdit = (EditText) findViewById(R.id.nameEdit);
		cardNumberEdit = (EditText) findViewById(R.id.cardNumberEdit);
		// Both watchers call checkFillAllFields after every edit, so the button always reflects
		// the current text of both fields. The button's state before the first edit comes from the
		// layout, because onCreate never calls the check.
		nameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				checkFillAllFields();
			}
		});

		cardNumberEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				checkFillAllFields();
			}
		});

		nextStepBtn = (TextView) findViewById(R.id.nextstep_btn);
		nextStepBtn.setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked. Only RESULT_FIRST_USER closes this form; any other
		// result, such as backing out of the card-type screen, leaves it open with its text
		// intact.
		if(resultCode == RESULT_FIRST_USER) {
			setResult(RESULT_FIRST_USER);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if(v == backBtn) {
			setResult(RESULT_CANCELED);
			finish();
		} else if(v == nextStepBtn) {
			MultiLoginChecker.check(this, new MultiLoginChecker.CheckingListener() {
				@Override
				public void onFinished() {
					// The view reads and startActivityForResult are wrapped in runOnUiThread, so
					// they run on the main thread whatever thread the checker calls onFinished on.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The form values reach the next screen through the shared
							// GlobalDataManager, not through Intent extras.
							GlobalDataManager.getSharedGlobalDataManager().tempBankOwnerName = nameEdit.getText().toString();
							GlobalDataManager.getSharedGlobalDataManager().tempCardNumber = cardNumberEdit.getText().toString();
							Intent intent = new Intent(AddBankCardActivity.this, SelectCardTypeActivity.class);
							startActivityForResult(intent, 1);
						}
					});
				}
			});
		}
	}

	/**
	 * The button is disabled first and re-enabled only when both fields are non-empty and the card
	 * text is exactly 16 or 19 characters. For example, 17 characters leave it disabled. Length
	 * counts every character, including any spaces.
	 */
	private void checkFillAllFields() {
		nextStepBtn.setEnabled(false);
		if(!nameEdit.getText().toString().isEmpty() && !cardNumberEdit.getText().toString().isEmpty()) {
			if(cardNumberEdit.getText().length() == 16 || cardNumberEdit.getText().length() == 19) {
				nextStepBtn.setEnabled(true);
			}
		}
	}
}
