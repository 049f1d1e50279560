/*
 * Hosts five overlay popups in one layout: list filter, bookmark guide, quit, delete/reset and
 * play mode. Each popup is an ExpandLayout paired with a dim close view, and initView binds every
 * view once and starts every popup collapsed without animation. The public open methods fill a
 * popup's text and visuals, expand it with animation, show its dim view and, for the Lottie
 * popups, start a looping animation; the private close methods reverse those steps.
 * openDeletePopup and openModePopup set currDeleteMode, currVideoItem and currPlayMode, which the
 * click handlers read later, so those open calls must come before their buttons are tapped.
 * Results go out through PopupFragmentListener, the filter choice is saved through sp, and delete
 * or reset runs on db.
 */
package io.tm.k.dictation.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;

import io.tm.k.dictation.R;
import io.tm.k.dictation.base.BaseFragment;
import io.tm.k.dictation.base.ExpandLayout;
import io.tm.k.dictation.common.Common;
import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.VideoHistoryItem;
import io.tm.k.dictation.ui.ListeningPlayerActivity;
import io.tm.k.dictation.ui.PlayerActivity;

public class PopupFragment extends BaseFragment {

    /**
     * Receives close and action results and may be null; every call in this class checks for null
     * before using it.
     */
    PopupFragmentListener listener;

    View modePopupCloseButton;
    ExpandLayout modePopupExpand;
    TextView modeTitleText;
    LinearLayout modeBodyLayout;
    LinearLayout listeningModeLayout;
    LinearLayout studyModeLayout;
    LinearLayout testModeLayout;
    ImageView testModeImage;
    TextView testModeText;
    TextView testModeSubText;
    Button modeCancelButton;

    View filterPopupCloseButton;
    ExpandLayout filterPopupExpand;
    RadioGroup filterRadioGroup;

    View deletePopupCloseButton;
    ExpandLayout deletePopupExpand;
    TextView deleteText;
    TextView deleteSubText;
    LottieAnimationView deleteLottie;
    Button deleteButton;
    Button deleteCancelButton;

    View guideBookmarkCloseButton;
    ExpandLayout guidePopupExpand;
    LottieAnimationView bookmarkLottie;
    Button startButton;
    Button laterButton;

    View quitPopupCloseButton;
    ExpandLayout quitPopupExpand;
    TextView quitText;
    TextView quitSubText;
    LottieAnimationView quitLottie;
    Button quitCancelButton;
    Button quitButton;

    VideoHistoryItem currVideoItem;
    /**
     * The position in this array is the filter value stored through sp: index 0 is all and index 3
     * is test. The stored filter must therefore stay within 0 to 4 for the lookup in initView.
     */
    int[] filterRadioIds = {
            R.id.radio_filter_all, R.id.radio_filter_study, R.id.radio_filter_study_complete, R.id.radio_filter_test, R.id.radio_filter_none,
    };

    /**
     * Holds the play mode from the last openModePopup. The study click handler may overwrite it
     * before launching the player.
     */
    int currPlayMode = Common.PLAY_MODE_STUDY_FIRST;
    // 0: delete all bookmarks, otherwise: reset all progress
    int currDeleteMode = Common.POPUP_MODE_DELETE_BOOKMARKS;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_popup;
    }

    /**
     * Must run after the layout is inflated, because every fv lookup needs the views.
     * collapse(false) on each ExpandLayout hides it without animation, so no popup shows on first
     * display.
     */
    private void initView() {
        filterPopupCloseButton = fv(R.id.button_dim_popup_filter);
        filterPopupCloseButton.setOnClickListener((v) -> {
            closeFilterPopup();
        });

        filterPopupExpand = fv(R.id.expand_popup_filter);
        filterPopupExpand.collapse(false);

        filterRadioGroup = fv(R.id.radio_group_filter);
        filterRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked id back to its array position and saves that position as the
                // filter, so checking radio_filter_test stores 3. Saving then collapses the popup
                // and notifies the listener.
                for (int i = 0; i < filterRadioIds.length; i++) {
                    if (filterRadioIds[i] == checkedId) {
                        sp.setListFilter(i);

                        closeFilterPopup();
                        if (listener != null) {
                            listener.closeListFilter();
                        }
                    }
                }
            }
        });
        // Restores the saved filter as the checked button. The change listener is already
        // attached, so if this changes the checked button the handler above runs. A saved value
        // outside 0 to 4 throws here.
        filterRadioGroup.check(filterRadioIds[sp.getListFilter()]);

        guideBookmarkCloseButton = fv(R.id.button_dim_popup_guide);
        guideBookmarkCloseButton.setOnClickListener((v) -> {
            closeGuidePopup(false);
        });

        guidePopupExpand = fv(R.id.expand_popup_guide);
        guidePopupExpand.collapse(false);

        bookmarkLottie = fv(R.id.lottie_bookmark);

        startButton = fv(R.id.button_bookmark_start);
        // Only the start button passes true; the later button and the dim view both pass false.
        startButton.setOnClickListener((v) -> {
            closeGuidePopup(true);
        });

        laterButton = fv(R.id.button_bookmark_later);
        laterButton.setOnClickListener((v) -> {
            closeGuidePopup(false);
        });

        quitPopupCloseButton = fv(R.id.button_dim_popup_quit);
        quitPopupCloseButton.setOnClickListener((v) -> {
            closeQuitPopup();
        });

        quitPopupExpand = fv(R.id.expand_popup_quit);
        quitPopupExpand.collapse(false);

        quitText = fv(R.id.text_quit_message);
        quitSubText = fv(R.id.text_quit_message_sub);
        quitLottie = fv(R.id.lottie_quit);

        quitCancelButton = fv(R.id.button_quit_cancel);
        quitCancelButton.setOnClickListener((v) -> {
            closeQuitPopup();
        });

        quitButton = fv(R.id.button_quit);
        // Confirms quitting by reporting true to the listener. Unlike the cancel paths, it does
        // not collapse the popup or stop the animation here.
        quitButton.setOnClickListener((v) -> {
            if (listener != null) {
                listener.closeQuitPopup(true);
            }
        });

        deletePopupCloseButton = fv(R.id.button_dim_popup_delete);
        deletePopupCloseButton.setOnClickListener((v) -> {
            closeDeletePopup();
        });

        deletePopupExpand = fv(R.id.expand_popup_delete);
        deletePopupExpand.collapse(false);

        deleteText = fv(R.id.text_delete_message);
        deleteSubText = fv(R.id.text_delete_message_sub);
        deleteLottie = fv(R.id.lottie_delete);

        deleteButton = fv(R.id.button_delete);
        // Reads the mode set by the last openDeletePopup. The bookmark mode deletes every bookmark
        // and any other value clears play status; in both cases the popup closes without notifying
        // the listener.
        deleteButton.setOnClickListener((v) -> {
            if (currDeleteMode == Common.POPUP_MODE_DELETE_BOOKMARKS) {
                db.deleteAllBookmarkItems();
            } else {
                db.clearPlayStatus();
            }

            closeDeletePopup();
        });

        deleteCancelButton = fv(R.id.button_delete_cancel);
        deleteCancelButton.setOnClickListener((v) -> {
            closeDeletePopup();
        });

        modePopupCloseButton = fv(R.id.button_dim_popup_mode);
        modePopupCloseButton.setOnClickListener((v) -> {
            closeModePopup();
        });

        modePopupExpand = fv(R.id.expand_popup_mode);
        modePopupExpand.collapse(false);

        modeTitleText = fv(R.id.text_mode_title);

        modeBodyLayout = fv(R.id.layout_mode_body);

        listeningModeLayout = fv(R.id.layout_mode_listening);
        // Needs currVideoItem from openModePopup. It opens the listening player for that video id
        // and sends no play mode.
        listeningModeLayout.setOnClickListener((v) -> {
            Intent intent = new Intent(getActivity(), ListeningPlayerActivity.class);
            intent.putExtra(Common.INTENT_PLAY_ID, currVideoItem.getVideoId());
            startActivity(intent);
            closeModePopup();
        });

        studyModeLayout = fv(R.id.layout_mode_study);
        studyModeLayout.setOnClickListener((v) -> {
            Intent intent = new Intent(getActivity(), PlayerActivity.class);
            intent.putExtra(Common.INTENT_PLAY_ID, currVideoItem.getVideoId());
            // Modes 3 and 4 (study complete, tested) are sent as 2 for study. The field itself is
            // overwritten, so it stays 2 until openModePopup sets it again.
            if (currPlayMode == Common.PLAY_MODE_TEST_FIRST || currPlayMode == Common.PLAY_MODE_TEST) {
                currPlayMode = Common.PLAY_MODE_STUDY_COMPLETE;
            }
            intent.putExtra(Common.INTENT_PLAY_MODE, currPlayMode);
            startActivity(intent);
            closeModePopup();
        });

        testModeLayout = fv(R.id.layout_mode_test);
        // Passes currPlayMode unchanged. This row is enabled only when openModePopup received test
        // first or test, so with the popup as opened the mode sent here is one of those two.
        testModeLayout.setOnClickListener((v) -> {
            Intent intent = new Intent(getActivity(), PlayerActivity.class);
            intent.putExtra(Common.INTENT_PLAY_ID, currVideoItem.getVideoId());
            intent.putExtra(Common.INTENT_PLAY_MODE, currPlayMode);
            startActivity(intent);
            closeModePopup();
        });

        testModeImage = fv(R.id.image_mode_test);
        testModeText = fv(R.id.text_mode_test);
        testModeSubText = fv(R.id.text_mode_test_sub);

        modeCancelButton = fv(R.id.button_mode_cancel);
        modeCancelButton.setOnClickListener((v) -> {
            closeModePopup();
        });
    }

    public void setListener(PopupFragmentListener listener) {
        this.listener = listener;
    }

    /**
     * Fills and shows the quit popup, with mode choosing between the study and test strings. Only
     * the study sub-message is formatted, receiving studyStatus; the test sub-message is used as
     * is. The cancel button's label also follows mode.
     */
    public void openQuitPopup(int studyStatus, int mode) {
        String messageText = r.s(mode == Common.POPUP_MODE_QUIT_STUDY ? R.string.message_quit_study : R.string.message_quit_test);
        String subMessageText = r.s(mode == Common.POPUP_MODE_QUIT_STUDY ? R.string.message_quit_study_sub : R.string.message_quit_test_sub);
        String menuText = r.s(mode == Common.POPUP_MODE_QUIT_STUDY ? R.string.menu_quit_study : R.string.menu_quit_test);

        quitText.setText(messageText);

        if (mode == Common.POPUP_MODE_QUIT_STUDY) {
            subMessageText = String.format(subMessageText, studyStatus);
            quitSubText.setText(subMessageText);
        } else {
            quitSubText.setText(subMessageText);
        }

        quitCancelButton.setText(menuText);

        quitPopupExpand.expand(true);
        quitPopupCloseButton.setVisibility(View.VISIBLE);

        // A repeat count of 10000 keeps the animation looping while the popup is open;
        // closeQuitPopup cancels it.
        quitLottie.playAnimation();
        quitLottie.setRepeatCount(10000);
    }

    /**
     * Used by the dim view and the cancel button. It reports false, so the listener can tell a
     * dismissal from the confirm button, which reports true.
     */
    private void closeQuitPopup() {
        quitPopupExpand.collapse(true);
        quitPopupCloseButton.setVisibility(View.GONE);

        quitLottie.cancelAnimation();

        if (listener != null) {
            listener.closeQuitPopup(false);
        }
    }

    public void openGuidePopup() {
        guidePopupExpand.expand(true);
        guideBookmarkCloseButton.setVisibility(View.VISIBLE);

        bookmarkLottie.playAnimation();
        bookmarkLottie.setRepeatCount(10000);
    }

    /**
     * action is true only from the start button. The popup collapses and its animation stops
     * before the listener hears the result.
     */
    private void closeGuidePopup(boolean action) {
        guidePopupExpand.collapse(true);
        guideBookmarkCloseButton.setVisibility(View.GONE);

        bookmarkLottie.cancelAnimation();

        if (listener != null) {
            listener.closeGuidePopup(action);
        }
    }

    public void openFilterPopup() {
        filterPopupExpand.expand(true);
        filterPopupCloseButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shared by the dim view and the radio handler and makes no listener call. The radio handler
     * calls closeListFilter itself, so dismissing through the dim view reports nothing.
     */
    private void closeFilterPopup() {
        filterPopupExpand.collapse(true);
        filterPopupCloseButton.setVisibility(View.GONE);
    }

    /**
     * Stores deleteMode for the delete button's handler, then swaps the message and sub-message
     * between the bookmark and reset strings. Any mode other than the bookmark constant is treated
     * as reset.
     */
    public void openDeletePopup(int deleteMode) {
        currDeleteMode = deleteMode;

        String messageText = r.s(currDeleteMode == Common.POPUP_MODE_DELETE_BOOKMARKS ? R.string.message_delete_all_bookmarks : R.string.message_reset_all_progress);
        String subMessageText = r.s(currDeleteMode == Common.POPUP_MODE_DELETE_BOOKMARKS ? R.string.message_delete_all_bookmarks_sub : R.string.message_reset_all_progress_sub);

        deleteText.setText(messageText);
        deleteSubText.setText(subMessageText);

        deletePopupExpand.expand(true);
        deletePopupCloseButton.setVisibility(View.VISIBLE);

        deleteLottie.playAnimation();
        deleteLottie.setRepeatCount(10000);
    }

    /**
     * Stops the animation started by openDeletePopup. It reports nothing to the listener, whether
     * after a delete or after a cancel.
     */
    private void closeDeletePopup() {
        deletePopupExpand.collapse(true);
        deletePopupCloseButton.setVisibility(View.GONE);

        deleteLottie.cancelAnimation();
    }

    /**
     * Stores item and mode for the row click handlers, then styles the popup by mode. Study first
     * hides the test row. Study shows the row disabled and grey, with a title filled from study
     * status and lyrics count. Test first and test enable the row in green, and the test title
     * shows the item's test status as a time string. Any other mode leaves the title empty, the
     * styling blue and the test row hidden.
     */
    public void openModePopup(int mode, VideoHistoryItem item) {
        currVideoItem = item;
        currPlayMode = mode;

        String titleText = "";
        String testSubText;
        boolean showTestMode = false;
        boolean isTestAvailable = false;

        switch (mode) {
            case Common.PLAY_MODE_STUDY_FIRST:
                titleText = r.s(R.string.message_mode_study_first);
                break;
            case Common.PLAY_MODE_STUDY:
                showTestMode = true;

                titleText = String.format(r.s(R.string.message_mode_study),
                        currVideoItem.getStudyStatus(), currVideoItem.getLyricsCount());
                break;
            case Common.PLAY_MODE_TEST_FIRST:
                isTestAvailable = true;
                showTestMode = true;

                titleText = r.s(R.string.message_mode_test_first);
                break;
            case Common.PLAY_MODE_TEST:
                isTestAvailable = true;
                showTestMode = true;

                titleText = String.format(r.s(R.string.message_mode_test),
                        Util.getTimeString(currVideoItem.getTestStatus()));
                break;
        }

        modeTitleText.setText(titleText);

        // The color follows test availability, not row visibility: study mode shows the test row
        // but keeps the blue panel.
        if (!isTestAvailable) {
            modeTitleText.setBackgroundResource(R.drawable.background_popup_top_blue);
            modeBodyLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.sky_a_100));
        } else {
            modeTitleText.setBackgroundResource(R.drawable.background_popup_top_green);
            modeBodyLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_green_a_100));
        }

        if (!showTestMode) {
            testModeLayout.setVisibility(View.GONE);
        } else {
            testModeLayout.setVisibility(View.VISIBLE);
        }

        // Disabling the row stops its click handler from firing on taps, and the grey ripple, icon
        // and text color mark it as unavailable.
        testModeLayout.setEnabled(isTestAvailable);
        if (isTestAvailable) {
            testModeLayout.setBackgroundResource(R.drawable.ripple_effect_white_round);
            testModeImage.setImageResource(R.drawable.ic_star_time_56);
            testModeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.black_a_100));
        } else {
            testModeLayout.setBackgroundResource(R.drawable.ripple_effect_gray3_round);
            testModeImage.setImageResource(R.drawable.ic_star_time_gray_56);
            testModeText.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_4_a_100));
        }

        testSubText = r.s(isTestAvailable ? R.string.guide_mode_test : R.string.guide_mode_test_disable);
        testModeSubText.setText(testSubText);

        modePopupExpand.expand(true);
        modePopupCloseButton.setVisibility(View.VISIBLE);
    }

    private void closeModePopup() {
        modePopupExpand.collapse(true);
        modePopupCloseButton.setVisibility(View.GONE);
    }

    /**
     * Callbacks implemented by the host. The boolean in closeQuitPopup and closeGuidePopup is true
     * only from the confirm or start button.
     */
    public interface PopupFragmentListener {
        void closeAddPlaylist();

        void closeQuitPopup(boolean action);

        void closeGuidePopup(boolean action);

        void closeListFilter();
    }
}
