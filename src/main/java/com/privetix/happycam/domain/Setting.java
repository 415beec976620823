/*
 * Persists timing marks and two boolean flags in the app's shared preferences and decides whether
 * a tip about published work is due. The tip is due once a publish time is newer than the last tip
 * shown and ten minutes have passed. Recording a shown tip moves its time past the publish time,
 * which clears the condition.
 */
package com.privetix.happycam.domain;

import android.content.Context;
import android.content.SharedPreferences;

import com.privetix.happycam.infrastructure.AppData;
import com.privetix.happycam.infrastructure.utils.SystemUtil;

public class Setting {

    private static Setting _instance;
    private SharedPreferences sharePrefs = AppData.getInstance().getSharePrefs();

    public static Setting getInstance() {
        if (_instance == null)
            _instance = new Setting();
        return _instance;
    }


    /**
     * Records a new publish time only when no tip is pending (tip time at or after the last
     * publish), so a pending tip keeps its original publish time and its ten-minute wait isn't
     * restarted.
     */
    public void updateLastPublishWorkTime() {
        long lastWorkTime = getLastPublishWorkTime();
        long lastShowTipTime = getLastShowMessageTipTime();
        if (lastShowTipTime >= lastWorkTime) {
            sharePrefs.edit().putLong("lastPublishWorkTime", System.currentTimeMillis()).apply();
        }

    }

    public long getLastPublishWorkTime() {
        return sharePrefs.getLong("lastPublishWorkTime", 0);
    }

    public void updateLastShowMessageTipTime() {
        sharePrefs.edit().putLong("lastShowMessageTime", System.currentTimeMillis()).apply();
    }

    public long getLastShowMessageTipTime() {
        return sharePrefs.getLong("lastShowMessageTime", 0);
    }

    public void setIngoreFramerate() {

        sharePrefs.edit().putBoolean("ingoreFramerate", true).apply();
    }

    public boolean getIngoreFramerate() {
        return sharePrefs.getBoolean("ingoreFramerate", false);
    }

    public void setIngoreSize() {

        sharePrefs.edit().putBoolean("ingoreSize", true).apply();
    }

    public boolean getIngoreSize() {
        return sharePrefs.getBoolean("ingoreSize", false);
    }

    public boolean checkHaveWorkTip(Context ctx) {
        boolean result = false;
        long lastWorkTime = getLastPublishWorkTime();
        long lastShowTipTime = getLastShowMessageTipTime();

        if (lastShowTipTime < lastWorkTime) {
            // 10 * 60 * 1000 = 600000 ms; e.g. with a publish time of 1000000, this passes once
            // the clock is above 1600000, and the result is true only if the package below is
            // absent.
            if ((System.currentTimeMillis() - lastWorkTime) > 10 * 60 * 1000) {
                if (!SystemUtil.isPackageInstalled(ctx, "com.privetix.android"))
                    result = true;
            }
        }

        return result;
    }
}
