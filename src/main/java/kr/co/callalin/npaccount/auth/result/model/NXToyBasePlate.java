package kr.co.callalin.npaccount.auth.result.model;

import java.util.List;
import java.util.Map;

/**
 * One base plate (a menu of the game's service screens): its group, title and items.
 */
public class NXToyBasePlate {
    public int group;
    public String title;
    public List<Item> items;

    /**
     * One menu entry: code (NPPlateCodes) tells what it opens, name is its label, meta holds what
     * the code needs (url, forumId, ...).
     */
    public static class Item {
        public String code;
        public String name;
        public Map<String, Object> meta;
    }
}
