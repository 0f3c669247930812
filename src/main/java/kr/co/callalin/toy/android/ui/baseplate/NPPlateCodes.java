/*
 * Holds string constants in two groups: CODE_ values and META_ values. It has no methods or state,
 * so other classes read these fields directly and compare them by value.
 */
package kr.co.callalin.toy.android.ui.baseplate;

/**
 * 플레이트들에서 공통적으로 사용하는 코드들을 정의한다.
 */
public class NPPlateCodes {

    /**
     * CODE_URL and META_URL are both "url", so a plain string comparison cannot tell which group a
     * value belongs to.
     */
    final static public String CODE_URL = "url";
    final static public String CODE_URL_EXTERN = "url_extern";
    final static public String CODE_META = "meta_js";
    final static public String CODE_ACCOUNT = "account";

    final static public String CODE_NOTICE = "notice";
    final static public String CODE_FAQ = "faq";
    final static public String CODE_CUSTOMER_CENTER = "cc";
    final static public String CODE_FORUM = "forum";

    final static public String CODE_GAMEINFO = "gameinfo";
    final static public String CODE_PUSH_SETTING = "push_sms";

    final static public String CODE_TERMS = "terms";

    /**
     * These two values share the "game_data_migration_" prefix and differ only in their last word.
     */
    final static public String CODE_DATA_BACKUP = "game_data_migration_backup";
    final static public String CODE_DATA_RESTORE = "game_data_migration_restore";

    final static public String META_URL = "url";
    final static public String META_QUERY = "query";
    final static public String META_AUTH_TYPE = "auth_type";
    final static public String META_FORUM_ID = "forumId";

    final static public String META_PUSH_LABEL = "push_label";
    final static public String META_PHONE_LABEL = "phone_label";
}
