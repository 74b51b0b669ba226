package com.calravia.smp;

/**
 * One tag of the member's profile: its id and text.
 */
public class UserTag {
    public int id;
    public String content;
}
