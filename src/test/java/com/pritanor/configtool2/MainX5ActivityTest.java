package com.pritanor.configtool2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import cmcc.router.Router;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pritanor.configtool2.activity.BaseActivity;
import com.pritanor.configtool2.util.MGSP;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

/** The main screen and the rules it rests on, through MainX5Activity against the router stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainX5ActivityTest {
    /**
     * Scan payload of ampersand-joined key=value pairs: two network names, the WiFi password, and
     * the admin login that the app saves.
     */
    private static final String CODE = "ssid2g=Home&ssid5g=Home_5G&wifipwd=12345678&username=admin&userpwd=secret";
    /**
     * Log text that comes just before the 32-hex-digit token after a successful login.
     */
    private static final String TOKEN_LINE = "最后的获取到的token_id是:";
    /**
     * Null until a test starts the router, so stopRouter skips tests that never did.
     */
    private ServerSocket router;

    @After
    public void stopRouter() throws Exception {
        if (router != null) {
            router.close();
        }
    }

    /**
     * The router is started before the activity so that its first probe reaches it; granting the
     * permission is what starts that probe.
     */
    private Host start(boolean onRouterWifi) throws Exception {
        if (onRouterWifi) {
            router = Router.start();
        }
        Host host = new Host();
        host.answerPermission(true);
        return host;
    }

    /** The picture the scanner stand-in reads: a QR code of the text, or none. */
    private static void picture(String text) throws Exception {
        // A temp file is made even for null text, so the scanner gets an empty file, reads no
        // image and reports canceled.
        Path file = Files.createTempFile("scan", ".png");
        if (text != null) {
            MatrixToImageWriter.writeToPath(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200), "PNG", file);
        }
        // This is a JVM-wide property and stays set for later tests in the same JVM.
        System.setProperty("scan.image", file.toString());
    }

    private static void saveUser(String user, String password) {
        // The app reads the saved user and password under these keys; commit writes them before
        // the activity starts.
        MGSP.getSpEdit(RuntimeEnvironment.getApplication()).putString("sp_nick_name", user).putString("sp_head_url", password).commit();
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Leaves the phone off the router's WiFi after a good scan, so the connect dialog is showing.
     */
    private Host scannedWithoutWifi() throws Exception {
        picture(CODE);
        Host host = start(false);
        host.tap("开始扫码");
        return host;
    }

    @Test
    public void startShowsLoadingChecksPermissionThenProbesRouter() throws Exception {
        Host host = new Host();
        assertTrue(host.screen().startsWith("shown: llLoad\n"));
        assertEquals("android.permission.CAMERA", shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Started after the activity but before the answer, because the probe runs only once the
        // permission is granted.
        router = Router.start();
        host.answerPermission(true);
        // A reachable router leaves only the WebView shown, with no dialog, and loads its admin
        // page.
        assertTrue(host.screen().startsWith("shown: webView1\nlatest toast"));
        assertEquals("http://wifi.cmcc", host.url());
    }

    @Test
    public void leavingWhileRouterIsProbedDropsTheAnswer() throws Exception {
        Host host = new Host();
        router = Router.start();
        shadowOf(host.activity.getApplication()).grantPermissions("android.permission.CAMERA");
        // Calls the handler directly so that the probe starts; the activity is destroyed before
        // settle delivers the probe's result, which must not fail the run.
        host.activity.onRequestPermissionsResult(77, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.controller.destroy();
        host.settle();
        assertTrue(host.activity.isDestroyed());
    }

    @Test
    public void refusedPermissionToastsAndAsksAgain() throws Exception {
        Host host = new Host();
        // With the rationale flag set, a refusal leads to a new request; the next test leaves the
        // flag unset and expects none.
        shadowOf(host.activity.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CAMERA", true);
        ShadowActivity.PermissionsRequest first = shadowOf(host.activity).getLastRequestedPermission();
        host.answerPermission(false);
        assertEquals("请授予权限", ShadowToast.getTextOfLatestToast());
        // A different request object shows that a second request was made.
        assertNotSame(first, shadowOf(host.activity).getLastRequestedPermission());
        // No scan dialog appears while the permission is still outstanding.
        assertNull(host.dialog());
        host.answerPermission(true);
        assertTrue(host.screen().contains("dialog: [请扫码连接]"));
    }

    @Test
    public void permissionRefusedForGoodIsNotAskedAgain() throws Exception {
        Host host = new Host();
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        host.answerPermission(false);
        assertEquals("请授予权限", ShadowToast.getTextOfLatestToast());
        // The same object means no new request followed the refusal.
        assertSame(request, shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void offRouterWifiScanDialogScansSavesAndShowsWifi() throws Exception {
        Host host = start(false);
        // Off the router's WiFi the probe fails, and the scan dialog opens over the WebView.
        assertTrue(host.screen().startsWith("shown: webView1\ndialog: [请扫码连接] [提示：请扫描路由器背面“零配置二维码”] [开始扫码]"));
        picture(CODE);
        host.tap("开始扫码");
        // The connect dialog names the network from ssid5g and the password from wifipwd.
        assertTrue(host.screen().contains("dialog: [请先连接无线网络] [无线网络名称：Home_5G，密码：12345678，连接好后点击下一步]"));
        assertEquals("admin", MGSP.getSp(host.activity).getString("sp_nick_name", ""));
        assertEquals("secret", MGSP.getSp(host.activity).getString("sp_head_url", ""));
        // The log masks the wifipwd and userpwd values with six asterisks; the next line checks
        // that neither plain value appears anywhere.
        assertTrue(host.log().contains("扫码结果:ssid2g=Home&ssid5g=Home_5G&wifipwd=******&username=admin&userpwd=******"));
        assertFalse(host.log().contains("12345678") || host.log().contains("secret"));
    }

    @Test
    public void connectDialogCopiesPasswordThenLogsInOnceReachable() throws Exception {
        Host host = scannedWithoutWifi();
        host.tap("复制无线网络密码");
        // The copy button puts wifipwd on the clipboard and leaves the dialog open.
        assertEquals("12345678", clipboard());
        assertTrue(host.screen().contains("dialog: [请先连接无线网络]"));
        // Joining the WiFi is modelled by starting the router before tapping next.
        router = Router.start();
        host.tap("下一步");
        assertNull(host.dialog());
        assertTrue(host.log().contains(TOKEN_LINE));
        assertEquals("http://wifi.cmcc", host.url());
    }

    @Test
    public void nextWhileRouterUnreachableToastsAndAsksAgain() throws Exception {
        Host host = scannedWithoutWifi();
        host.tap("下一步");
        assertEquals("未连接到WiFi", ShadowToast.getTextOfLatestToast());
        assertTrue(host.screen().contains("dialog: [请先连接无线网络]"));
        // No key request is logged, so an unreachable router stops the flow before any login call.
        assertFalse(host.log().contains("调用接口getRankKey"));
    }

    @Test
    public void savedUserLogsInAndLoginPageGetsTokenOnce() throws Exception {
        saveUser("admin", "secret");
        Host host = start(true);
        String log = host.log();
        String token = log.substring(log.indexOf(TOKEN_LINE) + TOKEN_LINE.length()).trim().substring(0, 32);
        assertTrue(token.matches("[0-9a-f]{32}"));
        // The top bar stays hidden until the login page is opened.
        assertEquals(View.GONE, host.activity.findViewById(R.id.llTopPSW).getVisibility());
        host.tap("http://wifi.cmcc/login.html");
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.llTopPSW).getVisibility());
        // Opening the login page shows the top bar and writes the token into the page's
        // localStorage as token_id instead of loading login.html.
        assertEquals("window.localStorage.setItem('token_id',\"" + token + "\");", shadowOf(host.web).getLastEvaluatedJavascript());
        assertEquals("http://wifi.cmcc", host.url());
        // A second visit really loads login.html, so the token is injected only once per login.
        host.tap("http://wifi.cmcc/login.html");
        assertEquals("http://wifi.cmcc/login.html", host.url());
    }

    @Test
    public void refusedLoginOrUnreachableUbusLogsErrorAndLoadsAdminPage() throws Exception {
        saveUser("admin", "wrong");
        Host host = start(true);
        assertTrue(host.log().contains("调用接口login最后错误"));
        assertFalse(host.log().contains(TOKEN_LINE));
        assertEquals("http://wifi.cmcc", host.url());

        // With the router closed, the ubus calls fail. The website is opened first so that the
        // last assertion shows the admin page loaded again after that failure.
        router.close();
        host.tap("访问官网");
        picture(CODE);
        host.tap("重新配置");
        assertTrue(host.log().contains("调用接口getRankKey最后错误"));
        assertEquals("http://wifi.cmcc", host.url());
    }

    @Test
    public void reconfigureScansAndLogsInAtOnce() throws Exception {
        Host host = start(true);
        picture(CODE);
        host.tap("重新配置");
        // On the router's WiFi a good scan skips the connect dialog and logs in straight away.
        assertNull(host.dialog());
        assertTrue(host.log().contains(TOKEN_LINE));
    }

    @Test
    public void failedScanWithoutWifiAsksToScanAgain() throws Exception {
        Host host = start(false);
        // A path with no file behind it makes the scanner report canceled.
        System.setProperty("scan.image", "/no/such/picture.png");
        host.tap("开始扫码");
        assertTrue(host.log().contains("扫码失败"));
        assertEquals("扫码失败，没有获取到信息", ShadowToast.getTextOfLatestToast());
        picture(CODE);
        host.tap("开始扫码");
        // The scan dialog still works after a failure, and a second good scan moves on to the
        // connect dialog.
        assertTrue(host.screen().contains("dialog: [请先连接无线网络]"));
    }

    @Test
    public void scanWithMissingValueOnWifiAsksToScanAgain() throws Exception {
        Host host = start(true);
        // userpwd is missing, so the scan is rejected and nothing is saved.
        picture("ssid2g=Home&ssid5g=Home_5G&wifipwd=12345678&username=admin");
        host.tap("重新配置");
        assertTrue(host.log().contains("扫码失败"));
        assertEquals("", MGSP.getSp(host.activity).getString("sp_nick_name", ""));
        // A picture without a QR code cancels the scan, which leaves the scan dialog showing.
        picture(null);
        host.tap("开始扫码");
        assertTrue(host.screen().contains("dialog: [请扫码连接]"));
        picture(CODE);
        host.tap("开始扫码");
        assertTrue(host.log().contains(TOKEN_LINE));
    }

    @Test
    public void copyLogPutsLogOnClipboard() throws Exception {
        Host host = start(true);
        host.tap("复制日志");
        // The copied text equals the whole on-screen log.
        assertEquals(host.log(), clipboard());
        assertEquals("日志已复制", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void websiteLinkShowsWebViewWithMakerSite() throws Exception {
        // No permission answer is needed for the website link.
        Host host = new Host();
        host.tap("访问官网");
        assertTrue(host.screen().startsWith("shown: webView1\n"));
        assertEquals("http://www.router-maker.example", host.url());
    }

    @Test
    public void webViewEventsAreLogged() throws Exception {
        Host host = start(true);
        host.tap("http://wifi.cmcc/a.html");
        // Load errors are raised by calling the client directly, and the log is then checked for
        // each callback's format.
        host.web.getWebViewClient().onReceivedError(host.web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://wifi.cmcc/b.html");
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://wifi.cmcc/c.html"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "text/html"); }
        };
        host.web.getWebViewClient().onReceivedHttpError(host.web, request,
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", Collections.singletonMap("Server", "router"), null));
        assertTrue(host.log().contains("onPageStarted：http://wifi.cmcc\n"));
        assertTrue(host.log().contains("onPageFinished:http://wifi.cmcc\n"));
        assertTrue(host.log().contains("shouldOverrideUrlLoading：http://wifi.cmcc/a.html"));
        assertTrue(host.log().contains("onReceivedError： i:-2,s:net::ERR_NAME_NOT_RESOLVED,s1:http://wifi.cmcc/b.html"));
        assertTrue(host.log().contains("onReceivedHttpError：errorResponse.getStatusCode():404，getRequestHeaders：{Accept=text/html}，getResponseHeaders：{Server=router}"));
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        Host host = new Host();
        // Both presses come immediately one after the other, well inside the two-second window.
        host.activity.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(host.activity.isFinishing());
        host.activity.onBackPressed();
        assertTrue(host.activity.isFinishing());
    }

    @Test
    public void closeBroadcastFinishesScreen() throws Exception {
        Host host = new Host();
        // The broadcast is delivered on the main looper, hence the settle before the check.
        host.activity.sendBroadcast(new Intent(BaseActivity.ACTION_COLSE_ACTIVITY));
        host.settle();
        assertTrue(host.activity.isFinishing());
    }
}
