/*
 * One id and coefficient pair from the config's starts list.
 */
package com.valrera.android.xsbusi.module;

public class StarRewardConfig {
    public int id;
    public int coefficient;
}
