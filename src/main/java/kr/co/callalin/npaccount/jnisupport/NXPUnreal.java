package kr.co.callalin.npaccount.jnisupport;

/**
 * Bridge to an Unreal game. The engine's native library implements it; where that library is not
 * loaded (any other game), a call throws UnsatisfiedLinkError.
 */
public class NXPUnreal {

    public static native void sendMessageToUnreal(String message);
}
