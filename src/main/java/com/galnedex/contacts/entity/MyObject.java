/*
 * Response payload: update flag, download URL, version fields, a generic list and updateTime.
 */
package com.galnedex.contacts.entity;

public class MyObject<T> {
    public int aIsUpdate;
    public String aDownloadUrl;
    public String aVersionNo;
    public String aVersionContent;
    public T list;
    public String updateTime;
}
