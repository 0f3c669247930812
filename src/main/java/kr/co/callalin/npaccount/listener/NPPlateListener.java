package kr.co.callalin.npaccount.listener;

/**
 * The game's part of a base plate: an item of code meta_js is the game's own, and its meta goes to
 * the game as JSON.
 */
public interface NPPlateListener {
    void onMetaItemClick(String meta);
}
