/*
 * On process start, reads a version tag from a raw JSON resource into AppConst.VERSION_TAG, sets
 * up the analytics and image-loading libraries, then starts an automatic login for the saved user.
 * It also keeps a static reference to itself and to whichever activity was last passed to
 * setCurrentActivity.
 */
package com.privetix.happycam.application;

import android.app.Application;

import com.privetix.happycam.R;
import com.privetix.happycam.domain.User;
import com.privetix.happycam.infrastructure.AppConst;
import com.privetix.happycam.infrastructure.utils.FileUtil;
import com.privetix.happycam.presentation.activitys.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class App extends Application {
    private static App _instance; // reference to this application object
    /**
     * Null until a caller registers an activity; nothing in this class clears it.
     */
    private BaseActivity mCurrentActivity;

    public App() { // constructor of this application object
        _instance = this; // save reference to this application
    }

    public static App getApp() { // access this application object from anywhere
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A null result skips tag handling, so VERSION_TAG keeps its previous value; a missing
        // "version" key ends in the catch with the same effect.
        JSONObject jso = FileUtil.readRawJsonTextFile(R.raw.version);
        if (jso != null) {
            try {
                String version = jso.getString("version");
                if (!version.equals("release")) {
                    AppConst.VERSION_TAG = version;
                } else {
                    AppConst.VERSION_TAG = null;
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        MobclickAgent.setDebugMode(false);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
        // ImageLoader has to be initialised before any image request, so it is set up here.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // Runs last, once the instance reference and libraries are ready; the login requests read
        // App.getApp() for the Android ID.
        User.getInstance().autoLogin();
    }

    public BaseActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(BaseActivity baseActivity) {
        mCurrentActivity = baseActivity;
    }
}
