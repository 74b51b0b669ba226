/*
 * Mutable record of one delivery address, filled field by field from list responses.
 */
package com.calravia.smp.myprofile.address;

public class AddressItem {
	public String itemId;
	public String receiverName;
	public String phoneNumber;
	public String addressDetail;
}
