/*
 * Drives NotificationObserverBx through broadcast commands and checks which read intents it fires
 * and which notifications it leaves active. Each test starts from a connected observer holding two
 * conversation notifications, and each notification carries its own read PendingIntent. The test
 * broadcasts one command and runs the main looper so that the receiver and any intents it sends
 * are processed. It then reads back every broadcast the application has sent, in order.
 */
package com.talvovex.bxactions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationObserverBxTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private NotificationObserverBx observer;

    /**
     * Builds a notification whose car-extender unread conversation carries a broadcast read intent
     * with the given action, so sending that read intent shows up in sentActions as this action
     * string.
     */
    private Notification conversation(String read) {
        PendingIntent readIntent = PendingIntent.getBroadcast(context, 0, new Intent(read), 0);
        NotificationCompat.CarExtender.UnreadConversation unread =
                new NotificationCompat.CarExtender.UnreadConversation.Builder("chat")
                        .setReadPendingIntent(readIntent).build();
        return new NotificationCompat.Builder(context).setSmallIcon(R.drawable.notify)
                .extend(new NotificationCompat.CarExtender().setUnreadConversation(unread)).build();
    }

    /**
     * Collects the actions of every broadcast the application has sent, in send order. The command
     * broadcast itself is always first, so every expected list starts with it.
     */
    private List<String> sentActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Before
    public void connect() {
        ServiceController<NotificationObserverBx> controller =
                Robolectric.buildService(NotificationObserverBx.class).create();
        observer = controller.get();
        // The listener is connected before the two notifications are posted. chat.one is added
        // first, and the markLastRead test expects its read.one to be the only read intent sent.
        observer.onListenerConnected();
        shadowOf(observer).addActiveNotification("chat.one", 1, conversation("read.one"));
        shadowOf(observer).addActiveNotification("chat.two", 2, conversation("read.two"));
    }

    @Test
    public void markLastReadSendsTheFirstReadIntentOnly() {
        context.sendBroadcast(new Intent("com.talvovex.bxactions").putExtra("Action", "markLastRead"));
        // The broadcast is delivered on the main looper. Without idling, neither the receiver nor
        // its read intents would run, and only the command would be listed.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("com.talvovex.bxactions", "read.one"), sentActions());
        // markLastRead leaves both notifications active, unlike the two commands that clear.
        assertEquals(2, observer.getActiveNotifications().length);
    }

    @Test
    public void cancelAllMarkSendsEveryReadIntentAndClears() {
        context.sendBroadcast(new Intent("com.talvovex.bxactions").putExtra("Action", "cancelAllMark"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("com.talvovex.bxactions", "read.one", "read.two"), sentActions());
        assertEquals(0, observer.getActiveNotifications().length);
    }

    @Test
    public void clearAllClearsWithoutSending() {
        context.sendBroadcast(new Intent("com.talvovex.bxactions").putExtra("Action", "clearAll"));
        ShadowLooper.idleMainLooper();
        // clearAll empties the list yet sends no read intent, so only the command broadcast
        // appears.
        assertEquals(List.of("com.talvovex.bxactions"), sentActions());
        assertEquals(0, observer.getActiveNotifications().length);
    }
}
