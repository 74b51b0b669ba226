/*
 * Mutable record of one mall order line. The order detail and evaluation screens read it from
 * shared state, and the evaluation screen sets isCommented after a successful comment.
 */
package com.calravia.smp.myprofile.order;

public class MallOrderItem {
    public String name;
    public String size;
    public String color;
    public double amount;
    public String photoUrl;
    public int count;
    public int actId;
    public int isCGoods;
    public int deliveryStatus;
    public int rejectStatus;
    public String buyId;

    public String orderNumber;
    public String buyerName;
    public String buyerPhoneNumber;
    public String buyerAddress;

    public boolean isCommented;
}
