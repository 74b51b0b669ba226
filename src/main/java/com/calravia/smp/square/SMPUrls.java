package com.calravia.smp.square;

/**
 * Backend URLs the square tab posts to for the member's unread notices and contacts.
 */
public class SMPUrls {
    public static final String URL_GET_UNREAD_MESSAGES_COUNT = "http://203.0.113.10/backend/index.php/mobile/member/member_get_unread_system_notice_number";
    public static final String URL_GET_LATEST_CONTACTS_INFO = "http://203.0.113.10/backend/index.php/mobile/member/member_delivery_list";
    public static final String URL_SHOP_GET_MESSAGES_COUNT = "http://203.0.113.10/backend/index.php/mobile/member/member_get_unread_system_notice_number";
}
