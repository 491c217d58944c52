/*
 * Starts the X5 web kernel when the process starts: onCreate calls initX5, which allows the kernel
 * to be downloaded without Wi-Fi and passes a callback to QbSdk.initX5Environment. The callback's
 * onViewInitFinished stores the result in the static flags and broadcasts an OnInitX5Finish intent
 * whose isOK extra repeats that result.
 */
package com.pritanor.configtool2;

import android.app.Application;
import android.content.Intent;

import com.pritanor.configtool2.util.LogUtil;
import com.tencent.smtt.sdk.QbSdk;

public class MyAplication extends Application {

    /**
     * Both flags stay false until onViewInitFinished runs; after that isInit is true and isX5OK
     * holds the reported success.
     */
    public static boolean isInit;
    public static boolean isX5OK;

    @Override
    public void onCreate() {
        super.onCreate();
        initX5();
    }

    private void initX5() {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean success) {
                LogUtil.d("onViewInitFinished:" + success);
                // x5內核初始化完成的回调，为true表示x5内核加载成功
                isInit = true;
                isX5OK = success;
                Intent i = new Intent("OnInitX5Finish");
                if (success)
                    i.putExtra("isOK", true);
                else
                    i.putExtra("isOK", false);
                sendBroadcast(i);
                LogUtil.d("x5初始化完成，初始化结果：" + isX5OK);
            }

            @Override
            public void onCoreInitFinished() {
                LogUtil.d("onCoreInitFinished");
            }
        };

        // 是否在非wifi下加载x5内核
        QbSdk.setDownloadWithoutWifi(true);

        // x5内核初始化接口
        QbSdk.initX5Environment(getApplicationContext(), cb);
    }
}
