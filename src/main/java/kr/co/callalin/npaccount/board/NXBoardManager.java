package kr.co.callalin.npaccount.board;

import android.app.Activity;
import android.content.Context;

import kr.co.callalin.toy.android.ui.board.NPWebDialogFullScreen;

/**
 * Opens the web boards for the SDK's managers (a banner's board link).
 */
public class NXBoardManager {

    private static NXBoardManager instance;

    public static NXBoardManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NXBoardManager.class) {
                if (instance == null) {
                    instance = new NXBoardManager();
                }
            }
        }
        return instance;
    }

    /**
     * The page at url in a full-screen web dialog without a title bar.
     */
    public void showWebNotitle(Activity activity, String url) {
        NPWebDialogFullScreen.newInstance(url).showDialog(activity, NPWebDialogFullScreen.TAG);
    }
}
