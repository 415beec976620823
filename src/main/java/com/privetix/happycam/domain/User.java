/*
 * Holds the single user's profile, loaded from shared preferences on first access, and wraps the
 * account requests sent through NetClient. Each request posts form parameters to an "?action=..."
 * path and parses a JSON reply whose "code" of 0 means success. On success the affected fields are
 * updated and written back to preferences; otherwise the caller's callback gets the server's "msg"
 * or a fixed message. Both login paths end in onLoginSuccess, which stores the returned profile
 * and then tells IUserCallBack listeners through setLogined, while autoLogin picks a path from the
 * saved login type.
 */
package com.privetix.happycam.domain;

import android.content.SharedPreferences;

import com.privetix.happycam.application.App;
import com.privetix.happycam.infrastructure.AppData;
import com.privetix.happycam.infrastructure.base.NetClient;
import com.privetix.happycam.infrastructure.utils.CookieSyncUtils;
import com.privetix.happycam.infrastructure.utils.StringUtil;
import com.privetix.happycam.infrastructure.utils.SystemUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends AbsObject {


    /**
     * Listeners registered via addUserCallBack; each is called on every setLogined call, even when
     * the state is unchanged.
     */
    public interface IUserCallBack {
        void onLoginStateChange(boolean isLogined);
    }

    /**
     * Adds no methods; it only narrows the callback type the login calls accept.
     */
    public interface LoginCallBack extends NetCallBack {
    }

    public interface NetCallBack {
        void onSuccess();

        void onFaild(String errorMsg);
    }

    /**
     * Saved as lastLoginType so autoLogin knows which request to repeat; the preference default 0
     * matches neither, so no automatic request is sent until a login succeeds.
     */
    private static final int LOGIN_TYPE_NORMAL = 1;
    private static final int LOGIN_TYPE_ANDORIDID = 2;

    private static User _instance;
    private String bid;
    private String account;
    private String email;
    private String password;
    private String nickname;
    private String thumb;
    private String zoneUrl;
    private String phoneNum;
    /**
     * Not persisted: starts false in each process and is set by a login or by the recent-login
     * shortcut in autoLogin.
     */
    private boolean isLogined;
    /**
     * Milliseconds since the epoch, set by onLoginSuccess and compared in autoLogin.
     */
    private long lastLoginTime;
    private long lastShowBindPhoneTime;
    private boolean resetPassword;
    private int lastLoginType;

    /**
     * init runs once, on the first call, so every later caller shares the fields loaded here.
     */
    public static User getInstance() {
        if (_instance == null) {
            _instance = new User();
            _instance.init();
        }
        return _instance;
    }

    private void init() {
        SharedPreferences spfs = AppData.getInstance().getSharePrefs();
        // The defaults apply when a key was never saved, e.g. before the first successful login.
        bid = spfs.getString("bid", "0");
        password = spfs.getString("password", "");
        thumb = spfs.getString("thumb", "");
        zoneUrl = spfs.getString("zoneUrl", "");
        phoneNum = spfs.getString("phoneNum", "");
        nickname = spfs.getString("nickname", "");
        email = spfs.getString("email", "");
        resetPassword = spfs.getBoolean("resetPassword", false);
        account = spfs.getString("account", "");
        lastLoginTime = spfs.getLong("lastLoginTime", 0);
        lastLoginType = spfs.getInt("lastLoginType", 0);
        lastShowBindPhoneTime = spfs.getLong("lastShowBindPhoneTime", 0);
    }

    /**
     * Writes every persisted field in one apply(); isLogined is left out, so login state is not
     * restored across restarts.
     */
    public void save2SharepPrefs() {
        SharedPreferences spfs = AppData.getInstance().getSharePrefs();
        spfs.edit()
                .putString("bid", bid)
                .putString("password", password)
                .putString("thumb", thumb)
                .putString("zoneUrl", zoneUrl)
                .putString("phoneNum", phoneNum)
                .putString("nickname", nickname)
                .putString("email", email)
                .putString("account", account)
                .putLong("lastLoginTime", lastLoginTime)
                .putBoolean("resetPassword", resetPassword)
                .putInt("lastLoginType", lastLoginType)
                .putLong("lastShowBindPhoneTime", lastShowBindPhoneTime)
                .apply();
    }

    public boolean isLogined() {
        return isLogined;
    }

    /**
     * Sets the field before notifying so listeners that query isLogined() see the new value; list
     * entries that are not IUserCallBack are skipped.
     */
    public void setLogined(boolean isLogined) {
        this.isLogined = isLogined;
        Iterator<Object> iterator = callbackList.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof IUserCallBack) {
                IUserCallBack callback = (IUserCallBack) object;
                callback.onLoginStateChange(isLogined);
            }
        }
    }

    /**
     * Updates memory and preferences together, unlike the plain setters, which change memory only
     * until save2SharepPrefs runs.
     */
    public void updateLastShowBindPhoneTime() {
        lastShowBindPhoneTime = System.currentTimeMillis();
        SharedPreferences spfs = AppData.getInstance().getSharePrefs();
        spfs.edit().putLong("lastShowBindPhoneTime", lastShowBindPhoneTime).apply();
    }

    public long getLastShowBindPhoneTime() {
        return lastShowBindPhoneTime;
    }

    public void addUserCallBack(IUserCallBack pIUserCallBack) {
        addCallBack(pIUserCallBack);
    }

    public boolean removeUserCallBack(IUserCallBack pIUserCallBack) {
        return removeCallBack(pIUserCallBack);
    }

    public String getBid() {
        return bid;
    }

    /**
     * Like the other plain setters here, this changes memory only; the value reaches preferences
     * on the next save2SharepPrefs.
     */
    public void setBid(String bid) {
        this.bid = bid;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getZoneUrl() {
        return zoneUrl;
    }

    public void setZoneUrl(String zoneUrl) {
        this.zoneUrl = zoneUrl;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    // 自动登陆
    public void autoLogin() {
        if (!StringUtil.isEmptyOrNull(bid)) {
            long gapTime = 10 * 1000;
            // Example: a login finished 4 s ago gives now minus 10000 < lastLoginTime, so the else
            // branch sets isLogined directly, with no request and no listener call; after 10 s a
            // new request is sent.
            if (System.currentTimeMillis() - gapTime > lastLoginTime) {
                // Replays the saved credentials with no callback, so the outcome shows only
                // through onLoginSuccess and the listeners.
                if (lastLoginType == LOGIN_TYPE_NORMAL && (!StringUtil.isEmptyOrNull(account) && !StringUtil.isEmptyOrNull(password))) {
                    login(account, password, null);
                }//没有账号或密码的情况下,使用android_id登陆
                else if (lastLoginType == LOGIN_TYPE_ANDORIDID) {
                    loginQuick(null);
                }
            } else {
                isLogined = true;
            }
        }
    }

    // login: 直接使用设备ID自动登陆
    public RequestHandle loginQuick(final LoginCallBack pLoginCallBack) {
        RequestParams params = new RequestParams();
        params.put("androidId", SystemUtil.getAndroidId(App.getApp()));
        return NetClient.post("?action=quick", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Decodes the body with the platform default charset; a reply that is not JSON
                    // or lacks "code" ends in the catch.
                    String resmsg = new String(responseBody);
                    JSONObject jso = new JSONObject(resmsg);
                    int code = jso.getInt("code");
                    if (code == 0) {
                        JSONObject jsoUser = jso.getJSONObject("data");
                        // Set before onLoginSuccess so that its save2SharepPrefs stores this login
                        // type.
                        setLastLoginType(LOGIN_TYPE_ANDORIDID);
                        // Throws JSONException if a profile key is missing, which skips the
                        // success callback and reports the format message instead; setters already
                        // applied stay in memory but are not saved.
                        onLoginSuccess(jsoUser);
                        if (pLoginCallBack != null)
                            pLoginCallBack.onSuccess();
                    } else {
                        if (pLoginCallBack != null)
                            pLoginCallBack.onFaild(jso.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (pLoginCallBack != null)
                        pLoginCallBack.onFaild("服务器返回错误数据格式！");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (pLoginCallBack != null)
                    pLoginCallBack.onFaild("网络遇到问题！");
            }
        });
    }

    // login: 通用普通登陆操作
    public RequestHandle login(final String account, final String password, final LoginCallBack pLoginCallBack) {
        RequestParams params = new RequestParams();
        params.put("user", account);
        params.put("password", password);
        // The Android ID goes with the credentials, as in loginQuick.
        params.put("androidId", SystemUtil.getAndroidId(App.getApp()));
        return NetClient.post("?action=login", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String resmsg = new String(responseBody);
                    JSONObject jso = new JSONObject(resmsg);
                    int code = jso.getInt("code");
                    if (code == 0) {
                        JSONObject jsoUser = jso.getJSONObject("data");
                        // Set before onLoginSuccess so the credentials that just worked are saved
                        // with the profile and autoLogin can replay them.
                        setAccount(account);
                        setPassword(password);
                        setLastLoginType(LOGIN_TYPE_NORMAL);
                        onLoginSuccess(jsoUser);
                        if (pLoginCallBack != null)
                            pLoginCallBack.onSuccess();
                    } else {
                        if (pLoginCallBack != null)
                            pLoginCallBack.onFaild(jso.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (pLoginCallBack != null)
                        pLoginCallBack.onFaild("服务器返回错误数据格式！");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (pLoginCallBack != null)
                    pLoginCallBack.onFaild("网络遇到问题！");
            }
        });
    }

    // 绑定手机号码
    public RequestHandle bindPhoneNumber(final String phoneNumber, String authcode, final NetCallBack pNetCallBack) {
        RequestParams params = new RequestParams();
        params.put("phone", phoneNumber);
        params.put("authCode", authcode);
        return NetClient.post("?action=bindPhone", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (pNetCallBack != null)
                    pNetCallBack.onFaild("绑定失败，请检查网络");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String resmsg = new String(responseBody);
                    JSONObject jso = new JSONObject(resmsg);
                    int code = jso.getInt("code");
                    if (code == 0) {
                        // Only the phone number changes, and only its own key is written, rather
                        // than saving the whole profile.
                        setPhoneNum(phoneNumber);
                        SharedPreferences spfs = AppData.getInstance().getSharePrefs();
                        spfs.edit().putString("phoneNum", phoneNumber).apply();
                        if (pNetCallBack != null)
                            pNetCallBack.onSuccess();
                    } else {
                        if (pNetCallBack != null)
                            pNetCallBack.onFaild(jso.getString("msg"));
                    }
                } catch (JSONException e) {
                    // A malformed reply gives a fixed message without printing the exception.
                    if (pNetCallBack != null)
                        pNetCallBack.onFaild("绑定失败！");
                }
            }
        });
    }

    // 设置用户名（邮箱）与密码
    public RequestHandle setPassword(final String email, final String password, final NetCallBack pNetCallBack) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        return NetClient.post("?action=setPassword", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String resmsg = new String(responseBody);
                    JSONObject jso = new JSONObject(resmsg);
                    int code = jso.getInt("code");
                    if (code == 0) {
                        setEmail(email);
                        setPassword(password);
                        // Clears the reset flag; the apply below writes this now-false field
                        // together with the new email and password.
                        setResetPassword(false);
                        SharedPreferences spfs = AppData.getInstance().getSharePrefs();
                        spfs.edit().putString("email", email).putString("password", password)
                                .putBoolean("resetPassword", resetPassword).apply();
                        if (pNetCallBack != null)
                            pNetCallBack.onSuccess();
                    } else {
                        if (pNetCallBack != null)
                            pNetCallBack.onFaild(jso.getString("msg"));
                    }
                } catch (JSONException e) {
                    if (pNetCallBack != null)
                        pNetCallBack.onFaild("设置密码失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (pNetCallBack != null)
                    pNetCallBack.onFaild("设置密码失败！");
            }
        });

    }

    public RequestHandle findPassword(String user, String code, final NetCallBack pNetCallBack) {
        RequestParams params = new RequestParams();
        params.put("user", user);
        // The code argument is sent under the "password" parameter.
        params.put("password", code);
        return NetClient.post("?action=findPassword", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String resmsg = new String(responseBody);
                    JSONObject jso = new JSONObject(resmsg);
                    // This local code shadows the method's code parameter inside the handler; a
                    // success changes no fields here and only informs the callback.
                    int code = jso.getInt("code");
                    if (code == 0) {
                        if (pNetCallBack != null)
                            pNetCallBack.onSuccess();
                    } else {
                        if (pNetCallBack != null)
                            pNetCallBack.onFaild(jso.getString("msg"));
                    }
                } catch (JSONException e) {
                    if (pNetCallBack != null)
                        pNetCallBack.onFaild("发送失败！");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (pNetCallBack != null)
                    pNetCallBack.onFaild("网络遇到问题！");
            }
        });
    }

    //修改密码
    public RequestHandle resetPassword(String oldPassword, final String newPassword, final NetCallBack pNetCallBack) {
        RequestParams params = new RequestParams();
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
        return NetClient.post("?action=modifyPwd", params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                error.printStackTrace();
                if (pNetCallBack != null)
                    pNetCallBack.onFaild("网络遇到问题！");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String resmsg = new String(responseBody);
                    JSONObject jso = new JSONObject(resmsg);
                    int code = jso.getInt("code");
                    if (code == 0) {
                        // Only the password and the reset flag change locally, and just those two
                        // keys are written.
                        setPassword(newPassword);
                        setResetPassword(false);
                        SharedPreferences spfs = AppData.getInstance().getSharePrefs();
                        spfs.edit().putString("password", newPassword)
                                .putBoolean("resetPassword", resetPassword).apply();
                        if (pNetCallBack != null)
                            pNetCallBack.onSuccess();
                    } else {
                        if (pNetCallBack != null)
                            pNetCallBack.onFaild(jso.getString("msg"));
                    }
                } catch (JSONException e) {
                    if (pNetCallBack != null)
                        pNetCallBack.onFaild("修改密码失败！");

                }
            }
        });
    }

    /**
     * Copies the server's "data" object into the fields in this order; a missing key throws at
     * that point and stops the rest, including cookies, saving and notification.
     */
    private void onLoginSuccess(JSONObject jsoUser) throws JSONException {
        setBid(jsoUser.getString("bid"));
        setEmail(jsoUser.getString("email"));
        setNickname(jsoUser.getString("nickname"));
        setThumb(jsoUser.getString("thumb"));
        setPhoneNum(jsoUser.getString("phone"));
        setResetPassword(jsoUser.getBoolean("resetPassword"));
        // Stamped here so the 10-second window in autoLogin counts from this success.
        setLastLoginTime(System.currentTimeMillis());
        // Hands the cookies NetClient holds after this login to CookieSyncUtils with the given
        // domain, before the profile is saved.
        CookieSyncUtils.setCookiesToWebview(App.getApp().getApplicationContext(), ".webhost.example", NetClient.getCookies());
        // Saves before notifying, so listeners reacting to the login already find the profile in
        // preferences.
        save2SharepPrefs();
        // Listeners are told last, after fields, cookies and preferences are all updated.
        setLogined(true);
    }

    public boolean isResetPassword() {
        return resetPassword;
    }

    /**
     * Memory only; the password handlers write this flag to preferences themselves.
     */
    public void setResetPassword(boolean resetPassword) {
        this.resetPassword = resetPassword;
    }

    public int getLastLoginType() {
        return lastLoginType;
    }

    /**
     * Memory only until save2SharepPrefs; both login handlers set it just before onLoginSuccess
     * saves.
     */
    public void setLastLoginType(int lastLoginType) {
        this.lastLoginType = lastLoginType;
    }
}
