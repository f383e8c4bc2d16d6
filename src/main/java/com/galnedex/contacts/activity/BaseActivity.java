/*
 * Empty base activity that only passes onCreate through to AppCompatActivity, so subclasses behave
 * exactly like a plain AppCompatActivity.
 */
package com.galnedex.contacts.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 基Activity
 */

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
