package com.valrera.android.xsbusi.module;

/**
 * Every server answer: code 0 is success.
 */
public class BaseRespBean {
    public int code;
    public String msg;
}
