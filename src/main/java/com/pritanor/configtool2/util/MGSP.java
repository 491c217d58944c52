/*
 * Opens the app's single private SharedPreferences file. getSpEdit returns a fresh editor whose
 * changes persist only after commit or apply.
 */
package com.pritanor.configtool2.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具
 */
public class MGSP {

    private static final String SP_NAME = "configtool2";

    public static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getSpEdit(Context context) {
        return getSp(context).edit();
    }
}
