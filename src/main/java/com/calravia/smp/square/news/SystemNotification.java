/*
 * Holds one system notice as parsed from the server list, together with a selected flag that
 * exists only for the list's selection mode.
 */
package com.calravia.smp.square.news;

public class SystemNotification {
    private int notificationId;
    private String title;
    private String content;
    private String startDate;
    private String endDate;
    /**
     * The list draws 1 as read and any other value as unread.
     */
    private int readFlag;
    private boolean isSelected;

    public SystemNotification(int notificationId, String title, String content, String startDate, String endDate, int readFlag) {
        this.notificationId = notificationId;
        this.title = title;
        this.content = content;
        this.startDate = startDate;
        this.endDate = endDate;
        this.readFlag = readFlag;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getTitle() {
        // Joins the title with the date range, e.g. "Notice", "a" and "b" give "Notice: a~b".
        return title + ": " + startDate + "~" + endDate;
    }

    public String getContent() {
        return content;
    }

    public void setReadFlag(int readFlag) {
        this.readFlag = readFlag;
    }

    /**
     * Returns the raw int flag rather than a boolean.
     */
    public int isRead() {
        return readFlag;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isSelected() {
        return this.isSelected;
    }
}
