/*
 * Response envelope wrapping an ok flag, content, type and MyObject payload.
 */
package com.galnedex.contacts.entity;

/**
 *
 * @param <T> 接口数据
 */
public class ResultData<T> {
    public boolean ok;
    public String content;
    public String type;
    public MyObject<T> data;
}
