/*
 * Installs MultiDex right after the base context is attached, so classes in secondary dex files
 * can load early in app startup.
 */
package com.obterex.townkins.global;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.diandian.ddbugly.DDBuglyApplication;

/**
 * 主要是Multidex
 */
public class TApplication extends DDBuglyApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
