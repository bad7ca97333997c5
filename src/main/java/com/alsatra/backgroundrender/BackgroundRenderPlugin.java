package com.alsatra.backgroundrender;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
        name = "BackgroundRender",
        permissions = {
                @Permission(alias = "notifications", strings = {android.Manifest.permission.POST_NOTIFICATIONS})
        }
)
public class BackgroundRenderPlugin extends Plugin {

    private boolean active = false;
    private String title = "ভিডিও রেন্ডার হচ্ছে";

    @PluginMethod
    public void start(PluginCall call) {
        // Posting notifications needs a runtime grant on API 33 and later. The call is held until
        // the user answers, and afterPermission then starts the render whether or not it was
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "afterPermission");
            return;
        }
        doStart(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) {
        doStart(call);
    }

    private void doStart(PluginCall call) {
        Context ctx = getContext();
        // The title is kept in the field so later update calls reuse it. A start without "title"
        // keeps the previous one.
        title = call.getString("title", title);
        Intent intent = new Intent(ctx, RenderService.class);
        intent.putExtra(RenderService.EXTRA_TITLE, title);
        intent.putExtra(RenderService.EXTRA_TEXT, call.getString("text", ""));
        try {
            // On failure the call is rejected and active stays false, so update posts nothing and
            // no keep-alive is scheduled.
            ContextCompat.startForegroundService(ctx, intent);
        } catch (Exception e) {
            call.reject("Could not start background rendering: " + e.getMessage());
            return;
        }
        // Clear any "done" notification left from an earlier render.
        NotificationManagerCompat.from(ctx).cancel(RenderService.DONE_ID);
        // This is set only after the service started. It gates update and every pending keep-alive
        // runnable.
        active = true;
        keepWebViewAwake();
        call.resolve();
    }

    @PluginMethod
    public void update(PluginCall call) {
        // Before start succeeds, or after stop, progress is dropped, but the call still resolves.
        // A missing progress becomes -1, which shows an indeterminate bar.
        if (active) {
            RenderService.notifyProgress(
                    getContext(),
                    title,
                    call.getString("text", ""),
                    call.getInt("progress", -1)
            );
        }
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // stopService clears active first, so already-posted keep-alive runnables turn into
        // no-ops.
        stopService();
        String doneTitle = call.getString("doneTitle");
        // A done notification is posted only when doneTitle is given. Otherwise stop only removes
        // the progress notification.
        if (doneTitle != null) {
            RenderService.notifyDone(getContext(), doneTitle, call.getString("doneText", ""));
        }
        call.resolve();
    }

    private void stopService() {
        active = false;
        Context ctx = getContext();
        ctx.stopService(new Intent(ctx, RenderService.class));
    }

    // Keep the WebView's rendering alive while backgrounded. The FGS + wake lock
    // keep the process alive, but the page's renderer can still be paused once the
    // window is hidden. We repeatedly restore the "visible" state of the WebView
    // and resume its timers so an in-page render keeps running.
    private void keepWebViewAwake() {
        final WebView wv = getBridge().getWebView();
        if (wv == null) return;

        Runnable r = () -> {
            if (!active) return; // only meddle while a render is really in flight
            wv.dispatchWindowVisibilityChanged(View.VISIBLE);
            wv.resumeTimers();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Keep the renderer at important priority, also while not visible.
                wv.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
            }
        };

        // Repeat: an immediate hit (catches the current hide), then shortly after
        // (the renderer can be re-gated right on the background transition), and
        // once more a bit later as a safety net — all no-ops while not active.
        wv.post(r);
        wv.postDelayed(r, 300);
        wv.postDelayed(r, 1500);
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Pause and stop are when the WebView gets hidden, so the keep-alive is re-armed at both.
        if (active) keepWebViewAwake();
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        if (active) keepWebViewAwake();
    }

    // If the Activity is destroyed while a render is still in flight, make sure
    // the foreground service goes down with it.
    @Override
    protected void handleOnDestroy() {
        // Otherwise the service and its wake lock outlive the Activity, with no page left to call
        // stop.
        if (active) stopService();
        super.handleOnDestroy();
    }

}
