/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (part of the engine, which is not rebuilt
 * here): UnitySendMessage records each message (game object, method, message) so a run can show
 * what reached the engine.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    private static final List<String[]> sentMessages = new ArrayList<>();

    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
    }

    /** The messages sent so far, oldest first. */
    public static synchronized List<String[]> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }
}
