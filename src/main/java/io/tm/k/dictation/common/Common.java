/*
 * App-wide constants: service URLs, intent extra keys, and small int codes for list filter, popup
 * mode, play mode and result, which callers compare by value. URL_TEST_LIST is built from
 * URL_TEST_PRE, so changing the prefix moves it too.
 */
package io.tm.k.dictation.common;

public class Common {
    public static final String URL_Y = "https://www.youtube.com";
    public static final String URL_TEST_PRE = "https://dictation.example/";
    public static final String URL_TEST_LIST = URL_TEST_PRE + "app/kpop/api/appTest.json";
    public static final String URL_YOUTUBE_COMMUNITY = "https://www.youtube.com/@example/community";
    public static final String URL_TWITTER_SUGGEST = "https://twitter.com/example";

    public static final String INTENT_VIDEO_LIST = "intent_video_list";
    public static final String INTENT_BOOKMARK = "intent_bookmark";
    public static final String INTENT_PLAY_ID = "intent_play_id";
    public static final String INTENT_PLAY_MODE = "intent_play_mode";

    public static final int LIST_TYPE_BIG = 0;
    public static final int LIST_TYPE_SMALL = 1;

    /**
     * Filter codes run 0 to 4, with LIST_FILTER_NONE last.
     */
    public static final int LIST_FILTER_ALL = 0;
    public static final int LIST_FILTER_STUDY = 1;
    public static final int LIST_FILTER_STUDY_COMPLETE = 2;
    public static final int LIST_FILTER_TEST = 3;
    public static final int LIST_FILTER_NONE = 4;

    /**
     * Popup mode values repeat across pairs (0 and 1 each appear twice), so a mode number only
     * tells modes apart within one popup.
     */
    public static final int POPUP_MODE_DELETE_BOOKMARKS = 0;
    public static final int POPUP_MODE_RESET_PROGRESS = 1;
    public static final int POPUP_MODE_QUIT_STUDY = 0;
    public static final int POPUP_MODE_QUIT_TEST = 1;

    public static final String TAG_NAME_TEST_MODE = "TEST_MODE";
    public static final String TAG_NAME_RECOMMEND = "Recommend";

    /**
     * Play modes run 0 to 4, study values first, then test values.
     */
    public static final int PLAY_MODE_STUDY_FIRST = 0;
    public static final int PLAY_MODE_STUDY = 1;
    public static final int PLAY_MODE_STUDY_COMPLETE = 2;
    public static final int PLAY_MODE_TEST_FIRST = 3;
    public static final int PLAY_MODE_TEST = 4;

    /**
     * Result codes run 0 to 5 and are a separate numbering from the PLAY_MODE values.
     */
    public static final int RESULT_STUDY = 0;
    public static final int RESULT_STUDY_COMPLETE = 1;
    public static final int RESULT_TEST_FIRST = 2;
    public static final int RESULT_TEST_GOOD = 3;
    public static final int RESULT_TEST_FAIL = 4;
    public static final int RESULT_LISTENING = 5;
}
