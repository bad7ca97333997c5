/*
 * Tests the BackgroundRender plugin end to end under Robolectric. Each test launches MainActivity
 * and sends plugin calls through the WebView's androidBridge interface, as the page would. It then
 * drains the plugin thread and main looper and checks the reply script, the started and stopped
 * services, notifications, wake lock and renderer priority. Robolectric does not run services by
 * itself, so the tests take the plugin's start and stop requests off the application shadow and
 * drive RenderService's lifecycle themselves. The callbackId counter ties each reply to the call
 * that caused it.
 */
package com.alsatra.backgroundrender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.alsatra.motion.MainActivity;
import com.alsatra.motion.MainActivityTest;
import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowServiceWorkerController.class, BackgroundRenderPluginTest.ShadowRendererWebView.class})
public class BackgroundRenderPluginTest {

    /** Robolectric's WebView has no renderer: this one keeps the renderer priority it is asked for. */
    @Implements(WebView.class)
    public static class ShadowRendererWebView extends ShadowWebView {
        /**
         * Holds the last priority given to setRendererPriorityPolicy, 0 until one is set; the
         * waived flag is dropped.
         */
        private int priority;

        @Implementation
        protected void setRendererPriorityPolicy(int priority, boolean waivedWhenNotVisible) { this.priority = priority; }

        @Implementation
        protected int getRendererRequestedPriority() { return priority; }
    }

    // Shared by permission grants, the started and stopped service queues and the notification
    // manager shadow.
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager notifications;
    private ActivityController<MainActivity> activity;
    private WebView webView;
    // Incremented before each call, so the first call uses id 1 and resolved() matches only the
    // most recent call.
    private int callbackId;

    @Before
    public void launch() {
        // Granted before launch so start has the permission by default; the denial test revokes it
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        activity = MainActivityTest.launch();
        webView = activity.get().getBridge().getWebView();
    }

    /** Calls the plugin as the page does, through the bridge; true when the page is told that it resolved. */
    private boolean call(String method, String options) {
        // Posting a JSON string to this interface is how the page's side of the bridge reaches
        // plugins.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // For example, call("stop", "{}") with callbackId at 2 sends
        // {"callbackId":"3","pluginId":"BackgroundRender","methodName":"stop","options":{}};
        // options must already be JSON text, since it is spliced in unquoted.
        bridge.postMessage("{\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"BackgroundRender\",\"methodName\":\""
                + method + "\",\"options\":" + options + "}");
        // The reply does not exist until idle() has run the plugin's queued work.
        idle();
        return resolved();
    }

    private boolean resolved() {
        // String.valueOf turns a null (nothing evaluated yet) into "null", which fails both
        // checks, so this returns false instead of throwing.
        String reply = String.valueOf(shadowOf(webView).getLastEvaluatedJavascript());
        // Only the last evaluated script is read, so a call whose reply is still held reads as
        // false even if earlier calls succeeded.
        return reply.contains("\"callbackId\":\"" + callbackId + "\"") && reply.contains("\"success\":true");
    }

    private static void idle() {
        // Only the looper of the thread named CapacitorPlugins is drained; other background
        // loopers are left alone.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
        }
        // The main looper then moves two seconds of fake time forward, so delayed posts also run
        // before the test checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Plays Android's part: runs the service that the plugin asked to start. */
    private ServiceController<RenderService> startedService() {
        // Takes the oldest unconsumed start request; if the plugin started nothing this is null
        // and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(RenderService.class.getName(), intent.getComponent().getClassName());
        // create() then startCommand(0, 1) runs onCreate and onStartCommand as the system would
        // for a first start.
        return Robolectric.buildService(RenderService.class, intent).create().startCommand(0, 1);
    }

    /** Plays Android's part: ends the service that the plugin asked to stop. */
    private void stopped(ServiceController<RenderService> service) {
        // The stop request must already be queued before destroy() runs onDestroy.
        assertEquals(RenderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    // Also checks that tapping the notification opens MainActivity, through the PendingIntent's
    // saved intent.
    private static void assertShows(Notification n, String title, String text) {
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void startRunsTheForegroundServiceWithTheProgressNotification() {
        assertTrue(call("start", "{\"title\":\"Rendering\",\"text\":\"Frame 1\"}"));
        RenderService service = startedService().get();
        assertEquals(RenderService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(RenderService.CHANNEL_PROGRESS, n.getChannelId());
        assertShows(n, "Rendering", "Frame 1");
        // With no progress given, the bar is indeterminate.
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // The latest wake lock created must be held while the render runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(WebView.RENDERER_PRIORITY_IMPORTANT, webView.getRendererRequestedPriority());
    }

    @Test
    public void startWithoutTheGrantAsksForItAndStartsOnceDenied() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Without the grant, start asks for it and holds its reply, so the call is unresolved and
        // no service starts yet.
        assertFalse(call("start", "{}"));
        assertNull(shadowOf(app).getNextStartedService());
        PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        // Even a denial resolves the held call and starts the service.
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(resolved());
        startedService();
    }

    @Test
    public void updateShowsProgressOnlyWhileARenderIsActive() {
        // An update before any start still resolves but posts nothing.
        assertTrue(call("update", "{\"text\":\"Early\",\"progress\":10}"));
        assertNull(notifications.getNotification(RenderService.NOTIFICATION_ID));

        call("start", "{\"title\":\"Rendering\"}");
        ServiceController<RenderService> service = startedService();
        // Progress 40 of a maximum of 100 gives a determinate bar, and the title carries over from
        // start.
        assertTrue(call("update", "{\"text\":\"Frame 40\",\"progress\":40}"));
        Notification n = notifications.getNotification(RenderService.NOTIFICATION_ID);
        assertShows(n, "Rendering", "Frame 40");
        assertEquals(40, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // An update without progress turns the bar back to indeterminate.
        call("update", "{\"text\":\"Encoding\"}");
        assertTrue(notifications.getNotification(RenderService.NOTIFICATION_ID).extras
                .getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        call("stop", "{}");
        stopped(service);
        // After stop, update still resolves but does not bring the progress notification back.
        assertTrue(call("update", "{\"text\":\"Late\",\"progress\":90}"));
        assertNull(notifications.getNotification(RenderService.NOTIFICATION_ID));
    }

    @Test
    public void stopPostsTheDoneNotificationOnlyWithADoneTitleAndTheNextStartClearsIt() {
        call("start", "{\"title\":\"Rendering\"}");
        ServiceController<RenderService> service = startedService();
        // Stop with doneTitle releases the wake lock, removes the progress notification and posts
        // an auto-cancelling one under DONE_ID on the done channel.
        assertTrue(call("stop", "{\"doneTitle\":\"Done\",\"doneText\":\"Saved\"}"));
        stopped(service);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(notifications.getNotification(RenderService.NOTIFICATION_ID));
        Notification done = notifications.getNotification(RenderService.DONE_ID);
        assertEquals(RenderService.CHANNEL_DONE, done.getChannelId());
        assertShows(done, "Done", "Saved");
        assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // A start without a title keeps the previous one.
        call("start", "{\"text\":\"Again\"}");
        service = startedService();
        assertShows(shadowOf(service.get()).getLastForegroundNotification(), "Rendering", "Again");
        // Starting again removes the done notification left by the previous render.
        assertNull(notifications.getNotification(RenderService.DONE_ID));
        call("stop", "{}");
        stopped(service);
        // A stop without doneTitle posts no done notification.
        assertNull(notifications.getNotification(RenderService.DONE_ID));
    }

    @Test
    public void pauseAndStopKeepTheRenderAliveAndDestroyStopsIt() {
        call("start", "{\"title\":\"Rendering\"}");
        ServiceController<RenderService> service = startedService();
        // Each pass pauses or stops the activity and checks that the priority is raised back to
        // IMPORTANT while a render runs.
        for (Runnable hide : new Runnable[] {activity::pause, activity::stop}) {
            // Waiving first makes the assertion see a priority set after the lifecycle event, not
            // the value left by start.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_WAIVED, true);
            hide.run();
            idle();
            assertEquals(WebView.RENDERER_PRIORITY_IMPORTANT, webView.getRendererRequestedPriority());
        }

        activity.destroy();
        // Destroying the activity must make the plugin request the service stop.
        stopped(service);
    }
}
