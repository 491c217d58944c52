/*
 * Runs the router setup screen around an X5WebView. initData installs a logging WebViewClient and,
 * once camera permission is held, probes the local page in the background. An empty reply leads to
 * the scan dialog; a non-empty reply with stored credentials, or a good scan, leads to getRankKey,
 * which fetches a random key, encrypts the password and passes it to login. login stores the
 * returned session in token_id and loads the local page; when login.html finishes loading,
 * onPageFinished writes the session into localStorage and reloads. Every background callback stops
 * once onDestroy has nulled mWebView, and printLog mirrors each step into tvLog.
 */
package com.pritanor.configtool2.activity;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pritanor.configtool2.R;
import com.pritanor.configtool2.util.AESCBCUtil;
import com.pritanor.configtool2.util.DataRequestUtil;
import com.pritanor.configtool2.util.LogUtil;
import com.pritanor.configtool2.util.MGSP;
import com.pritanor.configtool2.util.Utils;
import com.pritanor.configtool2.view.X5WebView;
import com.skateboard.zxinglib.CaptureActivity;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainX5Activity extends BaseActivity {

    /**
     * Checked in initData; the connectivity probe starts only after this permission is granted.
     */
    private static final String[] PERMISSIONS = {"android.permission.CAMERA"};
    private static final int REQUEST_PERMISSION = 77;
    private static final String LOCAL_URL = "http://wifi.cmcc";
    /**
     * The two scan request codes tell onActivityResult what to do after a good scan: HASWIFI logs
     * in at once, NOWIFI first shows the Wi-Fi dialog. After a bad scan, each code reopens the
     * scan dialog with its own flag.
     */
    private static final int REQUEST_SCAN_CODE_HASWIFI = 888;//带wifi登录的请求标识
    private static final int REQUEST_SCAN_CODE_NOWIFI = 999;//无线登录的请求标识

    private X5WebView mWebView;
    private LinearLayout llLoad;
    private LinearLayout llFail;
    private TextView tvNetcoreUrl;
    private LinearLayout llTopPSW;
    private TextView tvLog;
    private Button btnScanConfig;
    private Button btnCopyLog;

    private static final int WINDOW_SHOW_TYPE_LOADING = 1;//显示加载中窗口
    private static final int WINDOW_SHOW_TYPE_ERROR_OTHER = 2;//显示加载失败窗口
    private static final int WINDOW_SHOW_TYPE_ERROR_401 = 3;//显示401错误窗口
    private static final int WINDOW_SHOW_TYPE_NORMAL = 4;//显示正常WebView

    private int initType = -1;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_main);

        llLoad = findViewById(R.id.llLoad);
        mWebView = findViewById(R.id.webView1);
        llFail = findViewById(R.id.llFail);
        tvLog = findViewById(R.id.tvLog);
        tvNetcoreUrl = findViewById(R.id.tvNetcoreUrl);
        llTopPSW = findViewById(R.id.llTopPSW);
        btnScanConfig = findViewById(R.id.btnScanConfig);
        btnCopyLog = findViewById(R.id.btnCopyLog);
    }

    @Override
    protected void initListener() {
        /**打开官网*/
        tvNetcoreUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WebView is made visible first because the loading state may still be hiding
                // it; then a fixed external site is loaded.
                showWindowType(WINDOW_SHOW_TYPE_NORMAL);
                mWebView.loadUrl("http://www.router-maker.example");
            }
        });
        /**重新配置*/
        btnScanConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rescanning always uses the HASWIFI code, so a good scan goes straight to
                // getRankKey without showing the Wi-Fi dialog.
                startActivityForResult(new Intent(MainX5Activity.this, CaptureActivity.class), REQUEST_SCAN_CODE_HASWIFI);
            }
        });
        btnCopyLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the whole on-screen log built by printLog as plain text.
                ClipData clipData = ClipData.newPlainText("text", tvLog.getText().toString());
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clipData);
                Toast.makeText(MainX5Activity.this, "日志已复制", Toast.LENGTH_LONG).show();
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    protected void initData() {
        mWebView.setWebChromeClient(new WebChromeClient());
        // Every callback below writes to tvLog through printLog, so the copy button can export the
        // page history.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                printLog("onPageStarted---------");
                printLog("onPageStarted：" + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                printLog("shouldOverrideUrlLoading---------");
                printLog("shouldOverrideUrlLoading：" + url);
                // Loading the URL here and returning true keeps each navigation inside this
                // WebView.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                printLog("onReceivedError---------");
                printLog("onReceivedError： i:" + errorCode + ",s:" + description + ",s1:" + failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest webResourceRequest, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, webResourceRequest, errorResponse);
                printLog("onReceivedHttpError---------");
                printLog("onReceivedHttpError：errorResponse.getStatusCode():" + errorResponse.getStatusCode() + "，getRequestHeaders：" + webResourceRequest.getRequestHeaders() + "，getResponseHeaders：" + errorResponse.getResponseHeaders());
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                printLog("onPageFinished---------");
                printLog("onPageFinished:" + url);
                // Reaching login.html is the point where the session is handed over: if login has
                // stored a token_id, it is written into the page's localStorage, and the local
                // page is loaded again so it starts with that session.
                if (url.endsWith("login.html")) {
                    llTopPSW.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(token_id)) {
                        // toJsStringLiteral quotes and escapes the token, so any quotes or line
                        // breaks in it stay inside the script string.
                        mWebView.evaluateJavascript("window.localStorage.setItem('token_id'," + toJsStringLiteral(token_id) + ");", null);
                        // The token is cleared before the reload, so a later arrival at login.html
                        // neither injects it again nor triggers another reload.
                        token_id = null;
                        webView.loadUrl(LOCAL_URL);
                    }
                }
            }
        });

        /**1先隐藏主webview，显示加载框*/
        showWindowType(WINDOW_SHOW_TYPE_LOADING);
        /**先判断权限*/
        if (Utils.hasPermissions(this, PERMISSIONS)) {
            /**请求接口，查询是否已连接WiFi*/
            isConnectedWiFi();
        } else {
            // Without the permission, the probe waits for onRequestPermissionsResult, and the
            // loading view stays up meanwhile.
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION);
        }
    }

    /**
     * 请求接口，查询是否已连接WiFi
     */
    @SuppressLint("StaticFieldLeak")
    private void isConnectedWiFi() {
        AsyncTask<Integer, Integer, String> asyncTask = new AsyncTask<Integer, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Integer... integers) {
                // The probe runs off the UI thread; its reply decides between scanning and logging
                // in.
                return DataRequestUtil.getInstance().get(LOCAL_URL, ctx);
            }

            @Override
            protected void onPostExecute(String jsonData) {
                super.onPostExecute(jsonData);
                // onDestroy sets mWebView to null, so this check skips UI work when the reply
                // arrives after the activity is gone; the other three tasks use the same check.
                if (mWebView == null) {//页面已关闭，不再处理
                    return;
                }
                /**2已连接wifi或者未连接wifi，都显示主webview*/
                showWindowType(WINDOW_SHOW_TYPE_NORMAL);
                // An empty reply counts as not connected; any other reply counts as connected,
                // whatever its content.
                if (TextUtils.isEmpty(jsonData)) {//1没有连接wifi，弹出扫码提示弹窗
                    showScanDialog(false);
                } else {//2已连接wifi
                    // These are the credentials onActivityResult saved, the username under
                    // sp_nick_name and the password under sp_head_url. Both must be non-empty;
                    // otherwise the local page is just loaded.
                    String sp_username = MGSP.getSp(ctx).getString("sp_nick_name", "");
                    String sp_userpwd = MGSP.getSp(ctx).getString("sp_head_url", "");
                    if (!TextUtils.isEmpty(sp_username) && !TextUtils.isEmpty(sp_userpwd)) {
                        /**3使用保存的用户名密码登录*/
                        getRankKey(sp_username, sp_userpwd);
                    } else {
                        mWebView.loadUrl(LOCAL_URL);
                    }
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * 显示扫码提示弹窗
     *
     * @param isHasWiFi 是否有wifi标识
     */
    private void showScanDialog(final boolean isHasWiFi) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, 4);
        dialog.setTitle("请扫码连接").setMessage("提示：请扫描路由器背面“零配置二维码”");
        dialog.setNegativeButton("开始扫码", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The flag picks the request code, and onActivityResult uses that code to choose
                // between logging in directly and showing the Wi-Fi dialog first.
                if (isHasWiFi) {
                    startActivityForResult(new Intent(MainX5Activity.this, CaptureActivity.class), REQUEST_SCAN_CODE_HASWIFI);
                } else {
                    startActivityForResult(new Intent(MainX5Activity.this, CaptureActivity.class), REQUEST_SCAN_CODE_NOWIFI);
                }
            }
        });
        dialog.show();
    }

    /**
     * Dialog记录就一个对象
     */
    AlertDialog.Builder conWiFiDialog;

    /**
     * 弹出连接wifi的对话框
     */
    private void showConWifiDialog() {
        // The builder is kept in a field so the button handlers can call show() again; each show()
        // builds a fresh dialog from it. The message text is fixed from scan_ssid5G and
        // scan_wifipwd as they are at this call.
        conWiFiDialog = new AlertDialog.Builder(this, 4);
        conWiFiDialog.setTitle("请先连接无线网络")
                .setMessage("无线网络名称：" + scan_ssid5G + "，密码：" + scan_wifipwd + "，连接好后点击下一步")
                .setCancelable(false)
                .setPositiveButton("复制无线网络密码", new DialogInterface.OnClickListener() {
                    @SuppressLint("StaticFieldLeak")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /**复制密码*/
                        ClipData clipData = ClipData.newPlainText("text", scan_wifipwd);
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(clipData);

                        Toast.makeText(MainX5Activity.this, "密码已复制", Toast.LENGTH_LONG).show();
                        // Pressing a dialog button closes the dialog, so it is shown again to let
                        // the user move on with next after copying.
                        conWiFiDialog.show();
                    }
                }).setNegativeButton("下一步", new DialogInterface.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Repeats the probe from isConnectedWiFi, but uses the scanned credentials instead
                // of the stored ones.
                AsyncTask<Integer, Integer, String> asyncTask = new AsyncTask<Integer, Integer, String>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        /**1先隐藏主webview，显示加载框*/
                        showWindowType(WINDOW_SHOW_TYPE_LOADING);
                    }

                    @Override
                    protected String doInBackground(Integer... integers) {
                        return DataRequestUtil.getInstance().get(LOCAL_URL, ctx);
                    }

                    @Override
                    protected void onPostExecute(String jsonData) {
                        super.onPostExecute(jsonData);
                        if (mWebView == null) {//页面已关闭，不再处理
                            return;
                        }
                        /**2已连接wifi或者未连接wifi，都显示主webview*/
                        showWindowType(WINDOW_SHOW_TYPE_NORMAL);
                        if (TextUtils.isEmpty(jsonData)) {//1没连接wifi
                            MyToast("未连接到WiFi");
                            // Still not connected: the dialog reopens so the user can connect and
                            // press next again, which can repeat any number of times.
                            conWiFiDialog.show();
                        } else {//2连接wifi
                            // onActivityResult has already saved these scanned values, so later
                            // launches read the same credentials.
                            getRankKey(scan_username, scan_userpwd);
                        }
                    }
                };
                asyncTask.execute();
            }
        });
        conWiFiDialog.show();
    }

    /**
     * 将文本转为JavaScript字符串字面量
     *
     * @param value
     * @return
     */
    private static String toJsStringLiteral(String value) {
        // JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes and
        // control characters. U+2028 and U+2029 are then escaped too, because JavaScript engines
        // before ES2019 treat them as line endings inside string literals. Example: the text ab"c
        // becomes "ab\"c".
        return JSONObject.quote(value)
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * 打印日志
     *
     * @param s
     */
    private void printLog(String s) {
        // Only onPreExecute, onPostExecute, click handlers and WebViewClient callbacks call this,
        // never doInBackground, because it changes a view. The first entry is set as is; each
        // later one gets a newline before and after it. So logging a, b and c gives a\nb\n\nc\n,
        // which puts a blank line before every entry from the third on.
        LogUtil.d(s);
        String message = tvLog.getText().toString();
        if (!TextUtils.isEmpty(message)) {
            message += "\n" + s + "\n";
            tvLog.setText(message);
        } else {
            tvLog.setText(s);
        }
    }

    /**
     * 根据类型显示相应的窗口：加载中时只显示加载框，正常时只显示WebView
     *
     * @param type
     */
    private void showWindowType(int type) {
        // LOADING hides the WebView behind llLoad and NORMAL does the reverse; both keep llFail
        // hidden.
        switch (type) {
            case WINDOW_SHOW_TYPE_LOADING:
                llLoad.setVisibility(View.VISIBLE);
                llFail.setVisibility(View.GONE);
                mWebView.setVisibility(View.GONE);
                break;
            case WINDOW_SHOW_TYPE_ERROR_OTHER:

                break;
            case WINDOW_SHOW_TYPE_ERROR_401:

                break;
            case WINDOW_SHOW_TYPE_NORMAL:
                llLoad.setVisibility(View.GONE);
                llFail.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * 调用接口getRankKey
     *
     * @param username
     * @param userpwd
     */
    @SuppressLint("StaticFieldLeak")
    private void getRankKey(final String username, final String userpwd) {
        // This is the first of two chained requests: the key in the reply encrypts the password,
        // and login is called only from onPostExecute, so login never starts before a key exists.
        AsyncTask<Integer, Integer, String> asyncTask = new AsyncTask<Integer, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                printLog("调用接口getRankKey");
            }

            @Override
            protected String doInBackground(Integer... integers) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Builds a JSON-RPC 2.0 call to routerd's get_rand_key with an empty argument
                    // object; login sends the same envelope shape.
                    jsonObject.put("jsonrpc", "2.0");
                    jsonObject.put("method", "call");
                    JSONArray paramsJArray = new JSONArray();
                    paramsJArray.put("00000000000000000000000000000000");
                    paramsJArray.put("routerd");
                    paramsJArray.put("get_rand_key");
                    paramsJArray.put(new JSONObject());
                    jsonObject.put("params", paramsJArray);
                } catch (JSONException e) {
                    // If building the request fails, it is still sent with whatever fields were
                    // added before the failure.
                    e.printStackTrace();
                }
                return DataRequestUtil.getInstance().post(LOCAL_URL + "/ubus", ctx, jsonObject.toString());
            }

            @Override
            protected void onPostExecute(String jsonData) {
                super.onPostExecute(jsonData);
                if (mWebView == null) {//页面已关闭，不再处理
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(jsonData);
                    // The key is in the second element of result. A missing field, a short array,
                    // or an empty or null reply throws and goes to the catch below.
                    JSONArray resultJSONArray = jsonObject.getJSONArray("result");
                    JSONObject keyJsonObject = resultJSONArray.getJSONObject(1);
                    String rand_key = keyJsonObject.getString("rand_key");
                    printLog("rand_key:" + rand_key);

                    // num is the first 32 characters and key the last 32. For a 64-character
                    // rand_key that is characters 0–31 and 32–63; for 40 characters the two
                    // overlap as 0–31 and 8–39. With fewer than 32 characters, substring throws
                    // and the catch loads the local page.
                    String num = rand_key.substring(0, 32);
                    printLog("num:" + num);

                    String key = rand_key.substring(rand_key.length() - 32, rand_key.length());
                    printLog("key:" + key);

                    /**AESCBC加密密码*/
                    String userpwdJiaMi = AESCBCUtil.encrypt(userpwd, Utils.toByteArray(key));
                    printLog("要加密的密码:" + "******");
                    printLog("加密后:" + userpwdJiaMi);
                    userpwdJiaMi = num + userpwdJiaMi;

                    printLog("最后的获取到的userpwdJiaMi是:" + userpwdJiaMi);

                    //get_rand_key成功后再调用login接口
                    login(username, userpwdJiaMi);
                } catch (Exception e) {
                    // On any failure, login is skipped and the local page is loaded without a
                    // session.
                    e.printStackTrace();
                    printLog("调用接口getRankKey最后错误:" + e.getMessage());
                    /**展示页面*/
                    mWebView.loadUrl(LOCAL_URL);
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * 调用接口login
     *
     * @param username
     * @param userpwdJiaMi
     */
    @SuppressLint("StaticFieldLeak")
    private void login(final String username, final String userpwdJiaMi) {
        /**2发送登录请求，回调中处理*/
        AsyncTask<Integer, Integer, String> asyncTask = new AsyncTask<Integer, Integer, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                printLog("调用接口login");
            }

            @Override
            protected String doInBackground(Integer... integers) {
                // Uses the same JSON-RPC envelope as getRankKey, with method login and an object
                // holding the username and the prefixed encrypted password.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("jsonrpc", "2.0");
                    jsonObject.put("method", "call");
                    JSONArray paramsJArray = new JSONArray();
                    paramsJArray.put("00000000000000000000000000000000");
                    paramsJArray.put("routerd");
                    paramsJArray.put("login");
                    JSONObject userJsonObject = new JSONObject();
                    userJsonObject.put("username", username);
                    userJsonObject.put("password", userpwdJiaMi);
                    paramsJArray.put(userJsonObject);
                    jsonObject.put("params", paramsJArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return DataRequestUtil.getInstance().post(LOCAL_URL + "/ubus", ctx, jsonObject.toString());
            }

            @Override
            protected void onPostExecute(String jsonData) {
                super.onPostExecute(jsonData);
                if (mWebView == null) {//页面已关闭，不再处理
                    return;
                }
                /**利用获取到的token_id登录网页*/
                try {
                    JSONObject resultFather = new JSONObject(jsonData);
                    JSONArray result = resultFather.getJSONArray("result");
                    JSONObject jsonObject = result.getJSONObject(1);
                    // The session from result[1].ubus_rpc_session is stored here; loading the
                    // local page afterwards lets onPageFinished inject it once login.html has
                    // loaded.
                    token_id = jsonObject.getString("ubus_rpc_session");

                    printLog("最后的获取到的token_id是:" + token_id);

                    mWebView.loadUrl(LOCAL_URL);
                } catch (Exception e) {
                    // On failure, token_id keeps its earlier value and the page is loaded anyway.
                    e.printStackTrace();
                    printLog("调用接口login最后错误:" + e.getMessage());
                    /**展示页面*/
                    mWebView.loadUrl(LOCAL_URL);
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * 时间记录
     */
    private long goBackTime = 0;

    /**
     * Passes the session from login to onPageFinished. It is non-empty only between a successful
     * login reply and the next finished load of login.html, which sets it to null.
     */
    private String token_id = "";

    /**
     * These hold the values from the last QR scan. onActivityResult resets them to null before
     * parsing, so a field missing from a new scan cannot keep a value from an older one.
     */
    private String scan_ssid5G = "";
    private String scan_wifipwd = "";
    private String scan_username = "";
    private String scan_userpwd = "";

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first, so BaseActivity unregisters its receivers before the WebView
        // is destroyed.
        super.onDestroy();
        if (mWebView != null) {
            mWebView.destroy();
            // Each background task's onPostExecute checks for this null before touching views.
            mWebView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Two back presses within 2000 ms exit. A first press at 10 000 ms only records the time;
        // a second at 11 500 ms is 1 500 ms later and exits; one at 13 000 ms would be 3 000 ms
        // later, so it records the new time and shows the toast again. Exiting goes through
        // BaseActivity, which first calls dismissLoadingDialog.
        if (goBackTime == 0) {
            goBackTime = System.currentTimeMillis();
            Toast.makeText(this, "再按一次退出", Toast.LENGTH_LONG).show();
        } else {
            if (System.currentTimeMillis() - goBackTime < 2000) {
                super.onBackPressed();
            } else {
                goBackTime = System.currentTimeMillis();
                Toast.makeText(this, "再按一次退出", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked. A null data or a missing extra throws a
        // NullPointerException, which lands in the catch and reopens the scan dialog.
        scan_ssid5G = null;
        scan_wifipwd = null;
        scan_username = null;
        scan_userpwd = null;
        try {
            String result = data.getStringExtra(CaptureActivity.KEY_DATA);
            // The mask covers everything after pwd= up to the next &, which hides both the wifipwd
            // and the userpwd values.
            printLog("扫码结果:" + result.replaceAll("pwd=[^&]*", "pwd=******"));

            // The text is split on &, and each part is matched by substring. A part counts as the
            // SSID only if it contains ssid and ends with 5G, and the value is the text between
            // the first and second =. Example: ssid=Net_5G&wifipwd=abc&username=u&userpwd=p gives
            // Net_5G, abc, u and p. A part such as wifipwd= with nothing after it throws and is
            // treated as a failed scan.
            String[] resultArr = result.split("&");
            for (int i = 0; i < resultArr.length; i++) {
                if (resultArr[i].contains("ssid") && resultArr[i].endsWith("5G")) {
                    scan_ssid5G = resultArr[i].split("=")[1];
                }
                if (resultArr[i].contains("wifipwd")) {
                    scan_wifipwd = resultArr[i].split("=")[1];
                }
                if (resultArr[i].contains("username")) {
                    scan_username = resultArr[i].split("=")[1];
                }
                if (resultArr[i].contains("userpwd")) {
                    scan_userpwd = resultArr[i].split("=")[1];
                }
            }

            // All four values are required; if any is missing, the scan counts as failed and the
            // scan dialog reopens with the flag that matches the request code.
            if (TextUtils.isEmpty(scan_ssid5G) || TextUtils.isEmpty(scan_wifipwd) || TextUtils.isEmpty(scan_username) || TextUtils.isEmpty(scan_userpwd)) {
                printLog("扫码失败");
                Toast.makeText(this, "扫码失败，没有获取到信息", Toast.LENGTH_LONG).show();
                if (requestCode == REQUEST_SCAN_CODE_HASWIFI) {
                    showScanDialog(true);/**重新显示扫码提示*/
                } else if (requestCode == REQUEST_SCAN_CODE_NOWIFI) {
                    showScanDialog(false);/**重新显示扫码提示*/
                }
                return;
            }

            // Saved under the keys isConnectedWiFi reads, so a later launch on a connected device
            // logs in with them without scanning.
            MGSP.getSpEdit(MainX5Activity.this).putString("sp_nick_name", scan_username).commit();
            MGSP.getSpEdit(MainX5Activity.this).putString("sp_head_url", scan_userpwd).commit();

            if (requestCode == REQUEST_SCAN_CODE_HASWIFI) {//已连接wifi，直接登录
                /**发送登录请求，回调中处理*/
                getRankKey(scan_username, scan_userpwd);
            } else if (requestCode == REQUEST_SCAN_CODE_NOWIFI) {//未连接wifi，先提示连接
                /**弹出无线网络密码提示框*/
                showConWifiDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();

            printLog("扫码失败");
            Toast.makeText(this, "扫码失败，没有获取到信息", Toast.LENGTH_LONG).show();

            if (requestCode == REQUEST_SCAN_CODE_HASWIFI) {
                showScanDialog(true);
            } else if (requestCode == REQUEST_SCAN_CODE_NOWIFI) {
                showScanDialog(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // Only the first result is checked, which matches the single entry in PERMISSIONS; an
            // empty grantResults counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isConnectedWiFi();
            } else {
                Toast.makeText(ctx, "请授予权限", Toast.LENGTH_SHORT).show();
                // shouldShowRequestPermissionRationale returns false once the user has chosen not
                // to be asked again, so the request is repeated only while asking is still
                // possible; otherwise only the toast appears.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS[0])) {//未选择不再询问时才再次请求
                    ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION);
                }
            }
        }
    }
}
