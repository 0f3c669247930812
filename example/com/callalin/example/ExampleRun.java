package com.callalin.example;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.callalin.core.session.NXToySessionManager;
import com.callalin.npaccount.R;
import com.callalin.stubserver.StubPlatformServer;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.callalin.npaccount.gcm.NXPFcmMessagingService;
import kr.co.callalin.toy.android.ui.board.NPNoticeDialog;
import kr.co.callalin.toy.android.ui.board.NPShopDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example host app under Robolectric: the stand-in platform server, the application,
 * then its launcher activity, and waits for the answers of its calls. Then it plays Firebase and
 * the player: it hands push messages to the app's messaging service, in the background and in the
 * foreground, and opens the game from the posted notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    private StubPlatformServer server;
    private int shownRequests;

    @Test
    public void run() throws Exception {
        server = StubPlatformServer.start();
        ExampleGameActivity.print("platform server", server.getUrl());
        try {
            ExampleGameActivity activity = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            waitFor(() -> ExampleGameActivity.pendingCalls.get() == 0 && count("/push/v2/token") == 1);
            printWebPage(activity, NPNoticeDialog.TAG);
            printWebPage(activity, NPShopDialog.TAG);
            printBasePlate(activity);

            Application application = RuntimeEnvironment.getApplication();
            NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

            // The screen is off: the message is posted as a notification and acknowledged.
            shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
            deliver("push-1001", "Event", "Double gold until midnight", "{\"event\":1}");
            waitFor(() -> count("/push/v2/ack") == 1);
            StatusBarNotification posted = notifications.getActiveNotifications()[0];
            Notification notification = posted.getNotification();
            ExampleGameActivity.print("notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " (channel " + notification.getChannelId() + ")");

            // The game is in front: the message goes to the engine instead.
            shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(application.getPackageName(), 1, new String[]{application.getPackageName()});
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
            deliver("push-1002", "Guild", "Your guild won the war", "{\"guild\":7}");
            waitFor(() -> count("/push/v2/ack") == 2);
            for (String[] message : UnityPlayer.getSentMessages()) {
                ExampleGameActivity.print("to Unity", message[0] + "." + message[1] + "(" + message[2] + ")");
            }
            ExampleGameActivity.print("notifications shown", notifications.getActiveNotifications().length);

            // The player taps the first notification: the game opens and the click is reported.
            Intent click = shadowOf(notification.contentIntent).getSavedIntent();
            Robolectric.buildActivity(ExampleGameActivity.class, click).setup();
            waitFor(() -> count("/push/v2/click") == 1);
        } finally {
            server.stop();
        }
    }

    private void deliver(String pushId, String title, String body, String meta) {
        RemoteMessage message = new RemoteMessage.Builder("example@fcm.googleapis.com")
                .setMessageId("0:" + pushId)
                .addData("senderNPSN", "1000123")
                .addData("msgType", "2")
                .addData("pushId", pushId)
                .addData("title", title)
                .addData("body", body)
                .addData("meta", meta)
                .build();
        ExampleGameActivity.print("push message", message.getData());
        Robolectric.buildService(NXPFcmMessagingService.class).create().get().onMessageReceived(message);
    }

    private int count(String path) {
        int count = 0;
        for (StubPlatformServer.Request request : server.getRequests()) {
            if (request.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    /** Runs the main looper until the condition holds, printing what the server got meanwhile. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
        List<StubPlatformServer.Request> requests = server.getRequests();
        for (; shownRequests < requests.size(); shownRequests++) {
            StubPlatformServer.Request request = requests.get(shownRequests);
            ExampleGameActivity.print("server got", request.path + " " + request.body);
        }
    }

    /**
     * The base plate, terms list and game info the game opened; then the player, signed in with
     * e-mail (the e-mail login joins with issue 9, so the session is set here), taps "My Account".
     */
    private void printBasePlate(Activity activity) throws InterruptedException {
        FragmentManager fragments = activity.getFragmentManager();
        waitFor(() -> fragments.findFragmentByTag("NXPBasePlateDialog") != null
                && fragments.findFragmentByTag("NPTermsListDialog") != null && fragments.findFragmentByTag("NPGameInfoDialog") != null);
        List<TextView> plateItems = printPlate(activity, "NXPBasePlateDialog");
        printPlate(activity, "NPTermsListDialog");
        Dialog gameInfo = ((DialogFragment) fragments.findFragmentByTag("NPGameInfoDialog")).getDialog();
        ExampleGameActivity.print("game info", textOf(gameInfo, R.id.serviceTitle) + ", " + textOf(gameInfo, R.id.ageRating)
                + ", " + ((ViewGroup) gameInfo.findViewById(R.id.gameGrbInfo)).getChildCount() + " rating contents, " + textOf(gameInfo, R.id.companyName));

        NXToySessionManager.getInstance().getSession().setType(4);
        for (TextView item : plateItems) {
            if (item.getText().toString().equals("My Account")) {
                ExampleGameActivity.print("tap", item.getText());
                item.performClick();
            }
        }
        waitFor(() -> fragments.findFragmentByTag("NPUserInfoDialog") != null);
        Dialog account = ((DialogFragment) fragments.findFragmentByTag("NPUserInfoDialog")).getDialog();
        ExampleGameActivity.print("my account", textOf(account, R.id.title) + ": " + textOf(account, R.id.login_text));
    }

    /** A plate screen's title and items (the rows of its plate_list). */
    private static List<TextView> printPlate(Activity activity, String tag) {
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
        List<TextView> items = new ArrayList<>();
        ViewGroup list = dialog.findViewById(R.id.plate_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                items.add((TextView) row.getChildAt(j));
            }
        }
        List<CharSequence> labels = new ArrayList<>();
        for (TextView item : items) {
            labels.add(item.getText());
        }
        ExampleGameActivity.print(tag, textOf(dialog, R.id.title) + " " + labels);
        return items;
    }

    private static CharSequence textOf(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    /** What the web screen shown under tag loaded, as Robolectric's WebView reports it. */
    private static void printWebPage(Activity activity, String tag) {
        DialogFragment screen = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ShadowWebView webView = shadowOf((WebView) screen.getDialog().findViewById(R.id.npcommon_webview));
        ExampleGameActivity.print(tag + " url", webView.getLastLoadedUrl());
        ExampleGameActivity.print(tag + " headers", webView.getLastAdditionalHttpHeaders());
    }
}
