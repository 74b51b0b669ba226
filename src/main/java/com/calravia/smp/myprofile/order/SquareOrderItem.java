/*
 * Mutable holder for one shop order, filled elsewhere and read by ShopEvaluationActivity, which
 * sets isCommented after a successful comment.
 */
package com.calravia.smp.myprofile.order;

public class SquareOrderItem {
    public String shopId;
    public String depositCashHistoryId;
    public String photoUrl;
    public String name;
    public String regDate;
    public double cashBackAmount;
    public double consumeAmount;

    public boolean isCommented;
}
