/*
 * Drives the example host app as a scripted player and prints each step through
 * ExampleGameActivity.print. Nearly every step ends in waitFor, which pumps the main looper, lets
 * playUser fill in and submit any newly shown e-mail screen, and then prints the server requests
 * that arrived since the last print. The fields server and activity are shared by these helpers:
 * count reads the server's recorded requests, and playUser runs only once activity is set. The
 * helpers that walk the screens share dialog tags and view ids, and the order of steps matters
 * because several checks read only the latest dialog or alert.
 */
package com.callalin.example;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.NumberPicker;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import kr.co.callalin.mdev.android.view.NXEditText;
import kr.co.callalin.npaccount.gcm.NXBaseGcmIntentService;
import kr.co.callalin.npaccount.gcm.NXGcmIntentService;
import kr.co.callalin.npaccount.gcm.NXPFcmMessagingService;
import kr.co.callalin.toy.android.ui.board.NPNoticeDialog;
import kr.co.callalin.toy.android.ui.board.NPShopDialog;
import kr.co.callalin.toy.android.ui.backup.NPDataBackupDialog;
import kr.co.callalin.toy.android.ui.backup.NPDataRestoreDialog;
import kr.co.callalin.toy.android.ui.baseplate.NPPushSettingDialog;
import kr.co.callalin.toy.android.ui.etc.NPSettlementFundConfirmDialog;
import kr.co.callalin.toy.android.ui.etc.NPSettlementFundDialog;
import kr.co.callalin.toy.android.ui.etc.NPShareDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example host app under Robolectric: the stand-in platform server, the application,
 * then its launcher activity, and waits for the answers of its calls. Then it plays Firebase and
 * the player: it hands push messages to the app's messaging service, in the background and in the
 * foreground, and opens the game from the posted notification; last it plays GCM, broadcasting a
 * message to the app's receiver, and runs the intent service the receiver started.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Started first in run and stopped in its finally block; count and waitFor read the requests
     * it recorded.
     */
    private StubPlatformServer server;
    /**
     * Stays null until the launcher activity is built, and waitFor skips playUser until then; the
     * activity built later from the notification click is never stored here.
     */
    private Activity activity;
    /**
     * Index of the first recorded server request not yet printed, so waitFor prints each request
     * once across all of its calls.
     */
    private int shownRequests;
    /**
     * Index of the first engine message not yet printed, so the second printUnityMessages call
     * prints only messages that arrived after the first call.
     */
    private int shownUnityMessages;

    @Test
    public void run() throws Exception {
        // The server starts before the activity so that the SDK calls issued in onCreate have
        // something to answer them.
        server = StubPlatformServer.start();
        ExampleGameActivity.print("platform server", server.getUrl());
        // The finally block stops the server even when a step throws, for example a cast on a
        // dialog that never appeared.
        try {
            // setup() takes the activity through create, start and resume, so all of onCreate's
            // SDK calls are issued here, before any looper pumping.
            activity = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
            // Every callback in onCreate decrements pendingCalls, so zero means all counted
            // answers arrived; the token check adds the push registration, which has no callback.
            waitFor(() -> ExampleGameActivity.pendingCalls.get() == 0 && count("/push/v2/token") == 1);
            // Two is the number of bridge calls in onCreate that pass a callback name (getPolicy
            // and getBanners).
            waitFor(() -> UnityPlayer.getSentMessages().size() == 2);
            printUnityMessages();
            printWebPage(activity, NPNoticeDialog.TAG);
            printWebPage(activity, NPShopDialog.TAG);
            printBasePlate(activity);
            // The cast is needed because restoreGameData, checkPurchase and share are
            // package-private members of ExampleGameActivity.
            backUpCheckPurchaseAndShare((ExampleGameActivity) activity);
            showBanners(activity);

            // The player turns push on in the push settings screen and confirms the answer.
            DialogFragment pushSettings = (DialogFragment) activity.getFragmentManager().findFragmentByTag(NPPushSettingDialog.TAG);
            pushSettings.getDialog().findViewById(R.id.push_set_on_off).performClick();
            // getLatestAlertDialog stays null until a new alert appears, because the earlier
            // purchase alerts were cleared at the end of backUpCheckPurchaseAndShare.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
            // The alert's view is read as one TextView, and its newlines are replaced so that the
            // text prints on one line.
            ExampleGameActivity.print("push settings shows", ((TextView) shadowOf(answer).getView()).getText().toString().replace("\n", " / "));
            // The positive button confirms the choice; the listener passed to
            // showPushSettingDialog in onCreate then prints the result.
            answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            pushSettings.dismiss();
            // The condition is already true, so waitFor makes exactly one pass: idle, playUser, a
            // 20 ms sleep, then it prints new requests.
            waitFor(() -> true);

            Application application = RuntimeEnvironment.getApplication();
            NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);

            // The screen is off: the message is posted as a notification and acknowledged.
            shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
            deliver("push-1001", "Event", "Double gold until midnight", "{\"event\":1}");
            // The message is acknowledged to the server; one ack means the first message was
            // handled.
            waitFor(() -> count("/push/v2/ack") == 1);
            // Takes the first active notification; it is kept because its contentIntent is tapped
            // later.
            StatusBarNotification posted = notifications.getActiveNotifications()[0];
            Notification notification = posted.getNotification();
            ExampleGameActivity.print("notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " (channel " + notification.getChannelId() + ")");

            // The game is in front: the message goes to the engine instead.
            shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
            // A single process entry with the app's package and foreground importance;
            // setProcesses replaces the list the ActivityManager reports, so the app counts as in
            // front.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(application.getPackageName(), 1, new String[]{application.getPackageName()});
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
            deliver("push-1002", "Guild", "Your guild won the war", "{\"guild\":7}");
            // The second ack shows that the foreground message was handled too.
            waitFor(() -> count("/push/v2/ack") == 2);
            // Prints only the engine messages added since the first call, which is where the
            // foreground push shows up.
            printUnityMessages();
            ExampleGameActivity.print("notifications shown", notifications.getActiveNotifications().length);

            // The player taps the first notification: the game opens and the click is reported.
            Intent click = shadowOf(notification.contentIntent).getSavedIntent();
            // The saved intent carries the push click extra, so the new activity's onCreate prints
            // the push id and returns before any other SDK call.
            Robolectric.buildActivity(ExampleGameActivity.class, click).setup();
            waitFor(() -> count("/push/v2/click") == 1);

            // GCM delivers a message: the receiver starts the intent service, which posts it.
            Intent gcmPush = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(application.getPackageName())
                    .putExtra("senderNPSN", "1000123").putExtra("msgType", "2").putExtra("message", "Your energy is full")
                    .putExtra("meta", "{\"subject\":\"Energy\"}");
            ExampleGameActivity.print("gcm push", gcmPush.getExtras());
            // The category is the app's package name; the ordered broadcast is queued and only
            // delivered when the main looper runs.
            application.sendOrderedBroadcast(gcmPush, null);
            // Idling the main looper delivers the broadcast, and the receiver then starts its
            // service.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedService returns null if the receiver started nothing, and the next
            // line would then throw.
            Intent started = shadowOf(application).getNextStartedService();
            ExampleGameActivity.print("gcm service started", started.getComponent().getClassName());
            // handleIntent runs the intent service's work on this thread, so its notification and
            // wake lock are settled when the call returns.
            Robolectric.buildIntentService(NXGcmIntentService.class, started).create().handleIntent();
            ExampleGameActivity.print("gcm wake lock released", !ShadowPowerManager.getLatestWakeLock().isHeld());
            for (StatusBarNotification shown : notifications.getActiveNotifications()) {
                // Only the notification with id NOTIFICATION_ID - 1 is taken; if none matches,
                // notification still holds the FCM notification from earlier, and that one is
                // printed.
                if (shown.getId() == NXBaseGcmIntentService.NOTIFICATION_ID - 1) {
                    notification = shown.getNotification();
                }
            }
            ExampleGameActivity.print("gcm notification", notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        } finally {
            server.stop();
        }
    }

    /**
     * Builds a message whose data keys match the GCM extras, plus pushId, title and body; the
     * message id is "0:" followed by the push id.
     */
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
        // onMessageReceived is called directly on the test thread instead of through Firebase
        // delivery, so the caller must still wait for the ack.
        Robolectric.buildService(NXPFcmMessagingService.class).create().get().onMessageReceived(message);
    }

    /**
     * Returns the number of requests the server recorded for exactly this path; zero if none.
     */
    private int count(String path) {
        return server.getRequests(path).size();
    }

    /** What reached the engine (the UnityPlayer stand-in) since the last call. */
    private void printUnityMessages() {
        List<String[]> messages = UnityPlayer.getSentMessages();
        for (; shownUnityMessages < messages.size(); shownUnityMessages++) {
            String[] message = messages.get(shownUnityMessages);
            // Each entry is printed as first.second(third); for example, {"Obj", "OnGetBanners",
            // "{}"} prints as Obj.OnGetBanners({}).
            ExampleGameActivity.print("to Unity", message[0] + "." + message[1] + "(" + message[2] + ")");
        }
    }

    /** Runs the main looper until the condition holds, printing what the server got meanwhile. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20 s deadline; on timeout the loop just ends without failing, and the caller's next
        // step meets whatever state exists.
        long end = System.currentTimeMillis() + 20000;
        // do-while guarantees at least one pass, which is what waitFor(() -> true) relies on.
        do {
            // Runs the tasks posted to the main looper so far, such as SDK callbacks and fragment
            // transactions.
            shadowOf(Looper.getMainLooper()).idle();
            if (activity != null) {
                playUser(activity);
            }
            // The sleep gives background threads, such as network calls, time to post their
            // answers.
            Thread.sleep(20);
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
        // Requests are printed after the loop, so those that arrive during the wait are grouped
        // under the step that waited.
        List<StubPlatformServer.Request> requests = server.getRequests();
        for (; shownRequests < requests.size(); shownRequests++) {
            StubPlatformServer.Request request = requests.get(shownRequests);
            ExampleGameActivity.print("server got", request.path + " " + request.body);
        }
    }

    /**
     * The player taps the starting banner's button, then leaves the game through the ending
     * banner's exit button.
     */
    private void showBanners(Activity activity) throws InterruptedException {
        waitFor(() -> shownScreen(activity, "NPFullBannerDialog") != null);
        DialogFragment banner = shownScreen(activity, "NPFullBannerDialog");
        printBanner("starting banner", banner, R.id.npbanner_webview, R.id.npbanner_go_text_tv);
        // The go button starts an activity whose data string is printed as the landing target.
        banner.getDialog().findViewById(R.id.npbanner_go_ll).performClick();
        ExampleGameActivity.print("starting banner opened", shadowOf(activity).getNextStartedActivity().getDataString());
        waitFor(() -> count("/sdk/banner/click") == 1);

        // This runs showEndingBanner from the activity; shownScreen below runs pending fragment
        // transactions itself.
        activity.onBackPressed();
        DialogFragment ending = shownScreen(activity, "NXPClosingBannerDialog");
        printBanner("ending banner", ending, R.id.npendingbanner_webview, R.id.npendingbanner_go_btn);
        // The exit button reaches onExit, which calls finish, so isFinishing prints true.
        ending.getDialog().findViewById(R.id.npendingbanner_exit_btn).performClick();
        ExampleGameActivity.print("game finishing", activity.isFinishing());
    }

    private static DialogFragment shownScreen(Activity activity, String tag) {
        // A commit()ed fragment is only findable by tag after its pending transaction has run.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment screen = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Returns null when the dialog is absent, not yet created or no longer showing, so callers
        // can wait both for a screen to open and for it to close.
        return screen != null && screen.getDialog() != null && screen.getDialog().isShowing() ? screen : null;
    }

    /** The banner's image, as the page its WebView loaded names it, and its button. */
    private static void printBanner(String name, DialogFragment screen, int webViewId, int buttonId) {
        String page = shadowOf((WebView) screen.getDialog().findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
        // The regex reduces a page such as <p><img class="b" src="a.png"></p> to a.png; a page
        // with no img tag prints unchanged, and because the dot does not match newlines, only
        // lines holding the tag are reduced.
        ExampleGameActivity.print(name + " image", page.replaceAll(".*<img [^>]*src=\"([^\"]*)\".*", "$1"));
        ExampleGameActivity.print(name + " button", ((TextView) screen.getDialog().findViewById(buttonId)).getText());
    }

    /**
     * The base plate, terms list and game info the game opened; then the player, signed in with
     * e-mail (the e-mail login hands its session to the game and does not store it, so the
     * session is set here), taps "My Account".
     */
    private void printBasePlate(Activity activity) throws InterruptedException {
        FragmentManager fragments = activity.getFragmentManager();
        waitFor(() -> fragments.findFragmentByTag("NXPBasePlateDialog") != null
                && fragments.findFragmentByTag("NPTermsListDialog") != null && fragments.findFragmentByTag("NPGameInfoDialog") != null);
        // The plate's items are kept so the "My Account" item can be tapped after the session type
        // is set.
        List<TextView> plateItems = printPlate(activity, "NXPBasePlateDialog");
        printPlate(activity, "NPTermsListDialog");
        Dialog gameInfo = ((DialogFragment) fragments.findFragmentByTag("NPGameInfoDialog")).getDialog();
        // The rating-contents figure is the number of child views inside gameGrbInfo, not a text
        // value.
        ExampleGameActivity.print("game info", textOf(gameInfo, R.id.serviceTitle) + ", " + textOf(gameInfo, R.id.ageRating)
                + ", " + ((ViewGroup) gameInfo.findViewById(R.id.gameGrbInfo)).getChildCount() + " rating contents, " + textOf(gameInfo, R.id.companyName));

        NXToySessionManager.getInstance().getSession().setType(4);
        for (TextView item : plateItems) {
            // Matches the exact label, and every matching item is clicked.
            if (item.getText().toString().equals("My Account")) {
                ExampleGameActivity.print("tap", item.getText());
                item.performClick();
            }
        }
        waitFor(() -> fragments.findFragmentByTag("NPUserInfoDialog") != null);
        Dialog account = ((DialogFragment) fragments.findFragmentByTag("NPUserInfoDialog")).getDialog();
        ExampleGameActivity.print("my account", textOf(account, R.id.title) + ": " + textOf(account, R.id.login_text));
    }

    /**
     * The player backs up the game data from the base plate and restores it with the code shown;
     * checks a purchase as an adult and as a minor (whose guardian agreed); and shares through LINE,
     * which is not installed here, so its store page opens.
     */
    private void backUpCheckPurchaseAndShare(ExampleGameActivity activity) throws InterruptedException {
        Dialog plate = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("NXPBasePlateDialog")).getDialog();
        ViewGroup list = plate.findViewById(R.id.plate_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                // Every child of a row is cast to TextView, so a row containing any other view
                // would throw here.
                if (((TextView) row.getChildAt(j)).getText().toString().equals("Back Up Game Data")) {
                    ExampleGameActivity.print("tap", "Back Up Game Data");
                    row.getChildAt(j).performClick();
                }
            }
        }
        waitFor(() -> shownScreen(activity, NPDataBackupDialog.TAG) != null);
        DialogFragment backup = shownScreen(activity, NPDataBackupDialog.TAG);
        // The code shown on the backup screen is read before that screen is closed, because the
        // restore fields need it.
        String code = textOf(backup.getDialog(), R.id.mgToken).toString();
        ExampleGameActivity.print("data backup code", code);
        backup.getDialog().findViewById(R.id.closeBtn).performClick();

        activity.restoreGameData();
        waitFor(() -> shownScreen(activity, NPDataRestoreDialog.TAG) != null);
        Dialog restore = shownScreen(activity, NPDataRestoreDialog.TAG).getDialog();
        // Splits the code on single spaces; four groups fill fields A to D in order, and fewer
        // than four throw ArrayIndexOutOfBoundsException.
        String[] groups = code.split(" ");
        int[] fields = {R.id.dataRestoreInputCodeA, R.id.dataRestoreInputCodeB, R.id.dataRestoreInputCodeC, R.id.dataRestoreInputCodeD};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) restore.findViewById(fields[i])).setText(groups[i]);
        }
        restore.findViewById(R.id.dataRestoreCodeLoginBtn).performClick();
        // The restore confirmation comes first, then the result message; each alert is answered
        // with its positive button before the next is awaited.
        for (String tag : new String[]{"NXPDataRestoreConfirm", "NXPDataBackupRestoreMessage"}) {
            waitFor(() -> shownScreen(activity, tag) != null);
            AlertDialog alert = (AlertDialog) shownScreen(activity, tag).getDialog();
            ExampleGameActivity.print("data restore shows", shadowOf(alert).getMessage());
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // A closed restore screen means the restore flow has finished.
        waitFor(() -> shownScreen(activity, NPDataRestoreDialog.TAG) == null);

        // The buyers are born 30 and 12 years before the current year, on either side of
        // adulthood.
        int year = LocalDate.now().getYear();
        checkPurchase(activity, "an adult", year - 30, 3);
        checkPurchase(activity, "a minor", year - 12, 7);

        activity.share();
        waitFor(() -> shownScreen(activity, NPShareDialog.TAG) != null);
        shownScreen(activity, NPShareDialog.TAG).getDialog().findViewById(R.id.npshare_line_btn).performClick();
        // LINE is not installed, so the started activity's data string is the store page.
        ExampleGameActivity.print("share opened", shadowOf(activity).getNextStartedActivity().getDataString());
        // the push settings below wait for the first alert after these
        ShadowAlertDialog.reset();
    }

    /** The buyer picks the birth month and says yes; a minor's guardian agrees; the purchase is confirmed. */
    private void checkPurchase(ExampleGameActivity activity, String buyer, int year, int month) throws InterruptedException {
        activity.checkPurchase(buyer);
        waitFor(() -> shownScreen(activity, NPSettlementFundDialog.TAG) != null);
        Dialog check = shownScreen(activity, NPSettlementFundDialog.TAG).getDialog();
        // Tapping the birth field opens a picker, which is read as the latest dialog.
        check.findViewById(R.id.etBirthDay).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.npdatepicker_year)).setValue(year);
        ((NumberPicker) picker.findViewById(R.id.npdatepicker_month)).setValue(month);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A single pass lets the picker's answer reach the birth field before it is printed.
        waitFor(() -> true);
        ExampleGameActivity.print("birth month of " + buyer, textOf(check, R.id.etBirthDay));
        check.findViewById(R.id.btnConfirm).performClick();
        // Confirming the check opens an alert, and its positive button answers yes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // a minor is asked for a guardian's consent first; the purchase confirm comes under the same tag
        waitFor(() -> shownScreen(activity, NPSettlementFundConfirmDialog.TAG) != null);
        Dialog next = shownScreen(activity, NPSettlementFundConfirmDialog.TAG).getDialog();
        // Only the guardian consent screen has btnYes, which tells it apart from the purchase
        // confirm screen shown under the same tag.
        if (next.findViewById(R.id.btnYes) != null) {
            ExampleGameActivity.print("guardian consent asked of " + buyer, textOf(next, R.id.title));
            next.findViewById(R.id.btnYes).performClick();
            // The wait ends when the screen under this tag no longer has btnYes, meaning the
            // consent screen has been replaced by the purchase confirm.
            waitFor(() -> shownScreen(activity, NPSettlementFundConfirmDialog.TAG) != null
                    && shownScreen(activity, NPSettlementFundConfirmDialog.TAG).getDialog().findViewById(R.id.btnYes) == null);
            next = shownScreen(activity, NPSettlementFundConfirmDialog.TAG).getDialog();
        }
        ExampleGameActivity.print("purchase confirm for " + buyer, textOf(next, R.id.tvItemName) + ", " + textOf(next, R.id.tvItemPrice));
        next.findViewById(R.id.btnConfirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The check screen closing marks the end of this purchase, so the next checkPurchase
        // starts clean.
        waitFor(() -> shownScreen(activity, NPSettlementFundDialog.TAG) == null);
    }

    /** A plate screen's title and items (the rows of its plate_list). */
    private static List<TextView> printPlate(Activity activity, String tag) {
        Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
        List<TextView> items = new ArrayList<>();
        ViewGroup list = dialog.findViewById(R.id.plate_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                // Rows are flattened in order, so the list holds every item, row by row, left to
                // right.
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
        // Throws if the id is absent from the dialog or is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText();
    }

    /** What the web screen shown under tag loaded, as Robolectric's WebView reports it. */
    private static void printWebPage(Activity activity, String tag) {
        DialogFragment screen = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Both board screens use the same WebView id, so the tag alone picks the screen.
        ShadowWebView webView = shadowOf((WebView) screen.getDialog().findViewById(R.id.npcommon_webview));
        ExampleGameActivity.print(tag + " url", webView.getLastLoadedUrl());
        ExampleGameActivity.print(tag + " headers", webView.getLastAdditionalHttpHeaders());
    }
    /**
     * Identity set of the dialog fragments playUser has already filled in; add returns false for a
     * repeat, so each screen is driven once.
     */
    private final Set<Fragment> seen = new HashSet<>();

    /** The user on the SDK's e-mail screens: types the address or the password, presses the button. */
    private void playUser(Activity activity) {
        // Runs pending transactions so that dialogs committed during the last idle are included.
        activity.getFragmentManager().executePendingTransactions();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // Fragments without a dialog yet are skipped here and not added to seen, so they are
            // retried on a later pass.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null && seen.add(fragment)) {
                View screen = ((DialogFragment) fragment).getDialog().getWindow().getDecorView();
                type(screen, R.id.etEmailInput, "player@example.com");
                type(screen, R.id.etPasswordInput, "secret1");
                // Whichever of these buttons the screen has is pressed, in the order continue,
                // sign up, login.
                for (int button : new int[]{R.id.btContinue, R.id.btSignUp, R.id.btLogin}) {
                    if (screen.findViewById(button) != null) {
                        screen.findViewById(button).performClick();
                    }
                }
            }
        }
    }

    private static void type(View screen, int field, String text) {
        // Types only into fields the screen has; a present field must be an NXEditText or the cast
        // throws.
        if (screen.findViewById(field) != null) {
            ((NXEditText) screen.findViewById(field)).setText(text);
        }
    }
}
