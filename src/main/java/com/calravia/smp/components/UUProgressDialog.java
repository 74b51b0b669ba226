package com.calravia.smp.components;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Makes the app's progress dialog; the caller shows and dismisses it.
 */
public class UUProgressDialog
{
    public static ProgressDialog getProgressDialog(Context context)
    {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("请稍候...");
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
