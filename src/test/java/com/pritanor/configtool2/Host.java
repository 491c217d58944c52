/*
 * Runs MainX5Activity under Robolectric and acts on it as a user would. Each action returns only
 * when its work is done, because AsyncTask work runs inline and every action ends with settle. tap
 * also plays the scanner whenever the activity starts CaptureActivity for a result. screen, log,
 * url and dialog read the state back as text for assertions.
 */
package com.pritanor.configtool2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pritanor.configtool2.activity.MainX5Activity;
import com.pritanor.configtool2.view.X5WebView;
import com.skateboard.zxinglib.CaptureActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the start and the tests: Robolectric runs the launcher activity, the user answers
 * the permission request and taps, started activities (the scanner) run and hand back their result,
 * and every page the WebView is told to load reports started and finished.
 */
public class Host {
    public final ActivityController<MainX5Activity> controller;
    public final MainX5Activity activity;
    public final WebView web;

    public Host() {
        // AsyncTask background work then runs inline on the caller, and its result is posted to
        // the main looper for settle to deliver.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(MainX5Activity.class).setup();
        activity = controller.get();
        // Without an X5 core, getView gives a system WebView, which is the view Robolectric's
        // shadow records loads and scripts on.
        web = (WebView) ((X5WebView) activity.findViewById(R.id.webView1)).getView();
        // Fires the client's page started and finished callbacks for the url loaded during
        // creation.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        settle();
    }

    /**
     * Runs every due task on the paused main looper, including tasks that those tasks post.
     */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the pending permission request as the user would, through the activity's result as Android does. */
    public void answerPermission(boolean grant) {
        // Must follow a request made by the activity; if there is none, request is null and
        // reading its fields throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Removed so that tap's later check finds the scanner's intent rather than this one.
        shadowOf(activity).getNextStartedActivityForResult(); // the request's own dialog, answered here
        if (grant) {
            // Also granted in the package state, so the activity's later permission checks match
            // the answer.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // Only one result value is built, so this answers single-permission requests only.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The activity's own dispatch turns this into a call to onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        settle();
    }

    /** Taps the shown dialog's or else the screen's view with this word, or else clicks a link to it in the page. */
    public void tap(String word) {
        View target = null;
        // When a dialog is showing, only the dialog is searched; if several views match, the last
        // one in tree order wins.
        for (TextView view : texts(dialog() != null ? dialog().getWindow().getDecorView() : activity.getWindow().getDecorView())) {
            if (word.contentEquals(view.getText())) {
                target = view;
            }
        }
        if (target != null) {
            target.performClick();
        } else {
            // The client's return value is not used, so a page loads only if the client loads it
            // itself.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, word);
        }
        settle();
        // Only the newest started-for-result intent is checked. The stub scanner decodes its
        // picture in onCreate, and its result code and intent go back through receiveResult.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started != null && new ComponentName(activity, CaptureActivity.class).equals(started.intent.getComponent())) {
            Activity scanner = Robolectric.buildActivity(CaptureActivity.class, new Intent(started.intent)).create().get();
            shadowOf(activity).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
            settle();
        }
    }

    /**
     * Null once the latest dialog has been dismissed or hidden.
     */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public String log() {
        return ((TextView) activity.findViewById(R.id.tvLog)).getText().toString();
    }

    public String url() {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Lists the shown sections by resource name, e.g. "shown: webView1", followed by the dialog's
     * texts, the toast, the url, the last script and the log.
     */
    public String screen() {
        StringBuilder s = new StringBuilder("shown:");
        for (int id : new int[]{R.id.llTopPSW, R.id.llLoad, R.id.llFail, R.id.webView1}) {
            if (activity.findViewById(id).isShown()) {
                s.append(' ').append(activity.getResources().getResourceEntryName(id));
            }
        }
        if (dialog() != null) {
            s.append("\ndialog:");
            for (TextView view : texts(dialog().getWindow().getDecorView())) {
                s.append(" [").append(view.getText()).append(']');
            }
        }
        return s.append("\nlatest toast: ").append(ShadowToast.getTextOfLatestToast())
                .append("\nWebView url: ").append(url())
                .append("\nWebView script: ").append(shadowOf(web).getLastEvaluatedJavascript())
                .append("\nlog:\n").append(log()).toString();
    }

    /**
     * Collects shown, non-empty TextViews depth-first, parents before children; buttons count
     * because they are TextViews.
     */
    private static List<TextView> texts(View view) {
        List<TextView> found = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            found.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }
}
