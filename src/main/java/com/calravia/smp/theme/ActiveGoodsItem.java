/*
 * Holds one activity entry's JSON and runs a two-phase countdown over it, exposing the remaining
 * time as text for a list row to read. startCountTimer counts down remain_time seconds. When that
 * ends, or is already zero, a joined entry moves on to startCountBuyTimer, which sets isBuyTime
 * and counts down buy_second_time. Both phases share countdownTimer and remainTimeStr, and each
 * clears countdownTimer when it finishes.
 */
package com.calravia.smp.theme;

import android.os.CountDownTimer;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveGoodsItem {
    public
    JSONObject activeItemInfo;
    public
    boolean isBuyTime;
    public
    boolean isJoined;

    public
    String remainTimeStr;

    /**
     * The one running timer for whichever phase is active; the screen cancels it through this
     * field.
     */
    CountDownTimer countdownTimer;

    public
    void startCountTimer() {
        remainTimeStr = "";

        long remainSec = 0;
        // Values read before a failure stay, so a missing remain_time leaves remainSec at 0 and
        // goes straight to the joined check.
        try {
            isJoined = activeItemInfo.getBoolean("isentered");
            remainSec = activeItemInfo.getLong("remain_time");
        } catch (JSONException e) {
            ;
        }

        if(remainSec > 0) {
            countdownTimer = new CountDownTimer(remainSec * 1000, 1000) {
                @Override
                public
                void onTick(long millisUntilFinished) {
                    long secondsLeft = millisUntilFinished / 1000;

                    // Splits whole seconds into days and clock time: 90061 s gives 1 day 01:01:01.
                    long days = secondsLeft / 86400;
                    long hours = (secondsLeft % 86400) / 3600;
                    long minutes = ((secondsLeft % 86400) % 3600) / 60;
                    long seconds = ((secondsLeft % 86400) % 3600) % 60;

                    remainTimeStr = String.format("剩于%d天 %02d:%02d:%02d", days, hours, minutes, seconds);
                }

                @Override
                public
                void onFinish() {
                    remainTimeStr = String.format("剩于%d天 %02d:%02d:%02d", 0, 0, 0, 0);

                    countdownTimer = null;

                    // The buy phase replaces countdownTimer with its own timer.
                    if (isJoined)
                        startCountBuyTimer();
                }
            }.start();
        } else {
            if(isJoined)
                startCountBuyTimer();
        }
    }

    public
    void startCountBuyTimer() {
        // This is set before the JSON is read, so the row shows the buy status even when
        // buy_second_time is missing or zero and no timer starts.
        isBuyTime = true;

        remainTimeStr = "";

        int remainSec = 0;
        try {
            remainSec = activeItemInfo.getInt("buy_second_time");
        } catch (JSONException e) {
            ;
        }

        if(remainSec > 0) {
            countdownTimer = new CountDownTimer(remainSec * 1000, 1000) {
                @Override
                public
                void onTick(long millisUntilFinished) {
                    long secondsLeft = millisUntilFinished / 1000;

                    long days = secondsLeft / 86400;
                    long hours = (secondsLeft % 86400) / 3600;
                    long minutes = ((secondsLeft % 86400) % 3600) / 60;
                    long seconds = ((secondsLeft % 86400) % 3600) % 60;

                    remainTimeStr = String.format("剩于%d天 %02d:%02d:%02d", days, hours, minutes, seconds);
                }

                @Override
                public
                void onFinish() {
                    remainTimeStr = String.format("剩于%d天 %02d:%02d:%02d", 0, 0, 0, 0);
                    countdownTimer = null;
                }
            }.start();
        }
    }
}
