package kr.co.callalin.npaccount.jnisupport;

import com.unity3d.player.UnityPlayer;

/**
 * Bridge to a Unity game: the message goes to a game object's method through UnityPlayer.
 */
public class NXPUnity {

    public static void unitySendMessage(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
