package com.calravia.smp.components;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message to the user.
 */
public class UUToast
{
    public static Toast showToast(Context context, String message, int duration)
    {
        Toast toast = Toast.makeText(context, message, duration);
        toast.show();
        return toast;
    }
}
