/*
 * Resets a forgotten password by phone in two network steps. Tapping the code button posts the
 * phone number, stores the code the server sends back, and starts a 60-second countdown before
 * another request is allowed. A text watcher on the code and password fields re-runs
 * checkReadyToFinish, which enables the finish button only when a code was received, the typed
 * code matches it and both passwords have at least six characters. Tapping finish checks that the
 * two passwords match, then posts the phone number and new password on a worker thread and closes
 * the screen on success. Network work runs on plain threads, and every UI change goes back through
 * runOnUiThread.
 */
package com.calravia.smp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener
{
    private ImageButton backBtn;
    private TextView getVerifyCodeBtn;
    private TextView finishBtn;

    private EditText phoneNumberEdit;
    private EditText verifyCodeEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    /**
     * Set false at each new code request and true only after a SUCCESS reply; checkReadyToFinish
     * tests it first.
     */
    private boolean isReceivedCode;
    /**
     * Holds the code returned by the server; checkReadyToFinish compares the typed code against it
     * locally.
     */
    private String verifyCode;

    private ProgressDialog progressDialog;

    /**
     * Holds the seconds shown on the resend label; it is reset to 60 at each request and drops by
     * one on each tick.
     */
    private int count;
    private CountDownTimer countdownTimer;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_forgot_password );

        // One dialog is created here and reused, shown before the finish request and dismissed
        // when it ends.
        progressDialog = UUProgressDialog.getProgressDialog( this );

        backBtn = (ImageButton)findViewById( R.id.back_btn );
        backBtn.setOnClickListener( this );

        phoneNumberEdit = (EditText)findViewById( R.id.phoneNumberEdit_view );
        verifyCodeEdit = (EditText)findViewById( R.id.codeEdit_view );
        newPasswordEdit = (EditText)findViewById( R.id.newPwdEdit_view );
        confirmPasswordEdit = (EditText)findViewById( R.id.confirmPwdEdit_view );

        final TextWatcher mTextWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after )
            {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count )
            {
            }

            @Override
            public void afterTextChanged( Editable s )
            {
                checkReadyToFinish();
            }
        };

        // One watcher serves all three fields, so any edit to them re-evaluates the finish button.
        verifyCodeEdit.addTextChangedListener( mTextWatcher );
        newPasswordEdit.addTextChangedListener( mTextWatcher );
        confirmPasswordEdit.addTextChangedListener( mTextWatcher );

        getVerifyCodeBtn = (TextView)findViewById( R.id.getcode_btn );
        finishBtn = (TextView)findViewById( R.id.finish_btn );

        getVerifyCodeBtn.setOnClickListener( this );
        finishBtn.setOnClickListener( this );

        // Starts disabled until checkReadyToFinish finds every condition met.
        finishBtn.setEnabled( false );
    }

    @Override
    public void onClick( View view )
    {
        // Views are matched by identity against the stored fields, so only these three buttons act
        // here.
        if( view == backBtn )
            finish();
        else if( view == getVerifyCodeBtn )
            getVerifyCode();
        else if( view == finishBtn )
        {
            // Uses an exact string comparison; on a mismatch a toast is shown and nothing is sent.
            // Length is not checked again here, because the button is only enabled after
            // checkReadyToFinish has checked it.
            if( newPasswordEdit.getText().toString().equals( confirmPasswordEdit.getText().toString() ) )
            {
                progressDialog.show();

                // The POST runs on a new thread so the UI thread never waits on the network, and
                // the anonymous thread keeps the reply in its own field.
                new Thread()
                {
                    HttpResponseData responseData;

                    public void run()
                    {
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add( new KeyValuePair( "phonenumber", phoneNumberEdit.getText().toString() ) );
                        params.add( new KeyValuePair( "passwd", newPasswordEdit.getText().toString() ) );

                        HttpUtility utility = new HttpUtility();

                        try
                        {
                            this.responseData = utility.sendPostData(
                                    "http://203.0.113.10/backend/index.php/mobile/member/member_update_forget_passwd", params );

                            if( this.responseData != null )
                            {
                                // Only a 2xx reply is parsed. Its JSON body must carry an integer
                                // status; if that is missing, getInt throws and control passes to
                                // the catch.
                                if( this.responseData.getStatusCode() >= 200 && this.responseData.getStatusCode() < 300 )
                                {
                                    JSONObject resJsonData = new JSONObject( this.responseData.getResponseContent() );

                                    int statusCode = resJsonData.getInt( "status" );

                                    // Only a SUCCESS status closes the screen. Any other status,
                                    // or a non-2xx reply, leaves the screen open with no message
                                    // once the dialog is dismissed.
                                    if( statusCode == UUConstants.SUCCESS )
                                    {
                                        runOnUiThread( new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                finish();
                                            }
                                        } );
                                    }
                                }
                            }
                            else
                            {
                                // A null response is treated as a connection failure and reported
                                // with a toast.
                                runOnUiThread( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        UUToast.showToast( ForgotPasswordActivity.this, "网络连接错误!", Toast.LENGTH_SHORT );
                                    }
                                } );
                            }
                        }
                        catch( Exception e )
                        {

                        }
                        finally
                        {
                            // The finally block runs on every path, including exceptions, so the
                            // dialog is always dismissed. The dismissal is posted to the UI thread
                            // because dialogs must be handled there.
                            runOnUiThread( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    progressDialog.dismiss();
                                }
                            } );
                        }
                    }
                }.start();
            }
            else
                UUToast.showToast( this, "确认密码不正确", Toast.LENGTH_SHORT );
        }
    }

    /**
     * Example: with a code received, the typed code equal to verifyCode, and new and confirm
     * passwords of six characters each, the button is enabled; a five-character password or a
     * different code disables it. The two passwords need not match here, since that is checked on
     * click. Because of short-circuit order, the other checks run only once isReceivedCode is
     * true.
     */
    private void checkReadyToFinish()
    {
        if( isReceivedCode == true &&
                phoneNumberEdit.getText().toString().isEmpty() == false &&
                verifyCodeEdit.getText().toString().isEmpty() == false &&
                newPasswordEdit.getText().toString().isEmpty() == false &&
                newPasswordEdit.getText().length() >= 6 &&
                confirmPasswordEdit.getText().toString().isEmpty() == false &&
                confirmPasswordEdit.getText().length() >= 6 &&
                verifyCode.equals( verifyCodeEdit.getText().toString() ) )
        {
            finishBtn.setEnabled( true );
        }
        else
            finishBtn.setEnabled( false );
    }

    private void getVerifyCode()
    {
        // Clearing the flag and the code field first makes the watcher disable the finish button
        // until a new code arrives. Disabling the code button keeps requests from overlapping
        // during the countdown.
        isReceivedCode = false;
        verifyCodeEdit.setText( "" );
        getVerifyCodeBtn.setEnabled( false );

        new Thread()
        {
            HttpResponseData responseData;

            public void run()
            {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add( new KeyValuePair( "phonenumber", phoneNumberEdit.getText().toString() ) );

                HttpUtility utility = new HttpUtility();

                try
                {
                    this.responseData = utility.sendPostData(
                            "http://203.0.113.10/backend/index.php/mobile/member/member_send_verifycode", params );

                    if( this.responseData != null )
                    {
                        if( this.responseData.getStatusCode() >= 200 && this.responseData.getStatusCode() < 300 )
                        {
                            // Declared final so the UI-thread runnable below can read it.
                            final JSONObject resJsonData = new JSONObject( this.responseData.getResponseContent() );

                            int statusCode = resJsonData.getInt( "status" );

                            if( statusCode == UUConstants.SUCCESS )
                            {
                                runOnUiThread( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The flag and the code are set on the UI thread, the same
                                        // thread that runs checkReadyToFinish. The code is read
                                        // from SubmitResult.verifycode; if that lookup throws, the
                                        // exception is caught and verifyCode keeps its earlier
                                        // value.
                                        isReceivedCode = true;
                                        verifyCodeEdit.requestFocus();

                                        try
                                        {
                                            verifyCode = resJsonData.getJSONObject( "SubmitResult" ).getString( "verifycode" );
                                        }
                                        catch( JSONException e )
                                        {

                                        }
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                UUToast.showToast( ForgotPasswordActivity.this, "网络连接错误!", Toast.LENGTH_SHORT );
                            }
                        } );
                    }
                }
                catch( Exception e )
                {

                }
            }
        }.start();

        // The countdown starts at once, whether or not the request succeeds, so the button stays
        // disabled for the full minute either way.
        count = 60;

        // The timer runs 60000 ms with 1000 ms ticks. Since count starts at 60 and each tick takes
        // one off, the first tick shows 59, then 58, and so on.
        countdownTimer = new CountDownTimer( 60000, 1000 )
        {
            public void onTick( long millisUntilFinished )
            {
                count--;

                getVerifyCodeBtn.setText( String.format( "重新发送(%d)", count ) );
            }

            // When the minute ends, this re-enables the button and restores its label; clearing
            // countdownTimer drops the reference to the finished timer.
            public void onFinish()
            {
                runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getVerifyCodeBtn.setEnabled( true );
                        getVerifyCodeBtn.setText( "获取验证码" );
                        countdownTimer = null;
                    }
                } );
            }
        }.start();
    }
}
