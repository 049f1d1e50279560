/*
 * Runs a dictation drill over a YouTube video. Each stored line of the video is played, then its
 * words appear as shuffled cards that the user taps back into spoken order. Intent extras pick the
 * video and the play mode, and setLyricsData loads the history record and the lines from the
 * database. Most controls are wired in setControlData only once the embedded player reports ready,
 * because they all drive that player instance. Playback progress callbacks build the first line's
 * cards and pause at each line's end, while correct orderings advance the line index, save study
 * progress or test times, and finally open the result fragment.
 */
package io.tm.k.dictation.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import io.tm.k.dictation.R;
import io.tm.k.dictation.adapter.LyricsAdapter;
import io.tm.k.dictation.base.BaseActivity;
import io.tm.k.dictation.base.ExpandLayout;
import io.tm.k.dictation.base.TouchEventLayout;
import io.tm.k.dictation.common.Common;
import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.data.LyricsDataItem;
import io.tm.k.dictation.data.LyricsItem;
import io.tm.k.dictation.data.VideoHistoryItem;
import io.tm.k.dictation.ui.fragment.PopupFragment;
import io.tm.k.dictation.ui.fragment.ResultFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * State lives in fields shared by the view listeners, the player listener and the lambdas bound in
 * setControlData. Before cards are built, currLyricsItem is set from lyricsItems at
 * currLyricsIndex, either by setLyricsData or by the caller.
 */
public class PlayerActivity extends BaseActivity {

    String playId = "";
    /**
     * Mode read from the intent. It decides whether a timer runs or study progress is saved, which
     * navigation buttons show, and which result appears at the end. challengeButtonClicked can
     * switch it to PLAY_MODE_TEST_FIRST during a session.
     */
    int currPlayMode = Common.PLAY_MODE_STUDY_FIRST;
    VideoHistoryItem currVideoItem = null;
    LyricsItem currLyricsItem = null;
    /**
     * Position of the line being drilled in lyricsItems. showCorrect raises it before deciding
     * what comes next, so after the last line is solved it equals lyricsItems.size(). checkButton
     * and finishView read that value as every line being done.
     */
    int currLyricsIndex = 0;

    /**
     * False until cards are first built; onCurrentSecond then builds them once playback reaches
     * the line's start. Only setLyricsItems sets it, and nothing here resets it.
     */
    boolean isSetData = false;
    /**
     * correctIndex is the original word position the next tap must match, reset to 0 for each
     * line. comboCount counts consecutive right taps, drops to 0 on a wrong one, and feeds the
     * badge.
     */
    int correctIndex = 0, comboCount = 0;
    /**
     * pauseRecordTime holds the elapsed test time in milliseconds while the quit popup is open, so
     * the chronometer can resume from it.
     */
    long initRecordTime = 0, pauseRecordTime = 0;
    /**
     * setDuration makes onVideoDuration act only on its first positive report. showHint says
     * whether the English line is shown or replaced by a prompt, and it carries over from line to
     * line.
     */
    boolean setDuration = false, showHint = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // When the mode extra is absent the mode defaults to PLAY_MODE_STUDY_FIRST.
        if (getIntent() != null) {
            currVideoId = getIntent().getStringExtra(Common.INTENT_PLAY_ID);
            currPlayMode = getIntent().getIntExtra(Common.INTENT_PLAY_MODE, Common.PLAY_MODE_STUDY_FIRST);
        }

        // Without a video id nothing can be loaded or played, so the screen closes before any view
        // is set up.
        if (TextUtils.isEmpty(currVideoId)) {
            finish();
            return;
        }

        // Views must exist before setLyricsData, which writes the counter and record labels. The
        // player starts loading inside initView and calls back later.
        initView();
        setLyricsData(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // player is null only when onCreate returned early for a missing id.
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the finish button, so timed modes and unsaved
        // progress still get the quit popup. Until the player is ready it just closes.
        finishButton.callOnClick();
    }

    /**
     * Handles quitting once the player is ready, pausing playback first. In test modes the elapsed
     * time is frozen into pauseRecordTime and the quit-test popup opens. In study modes the popup
     * opens only when lines remain and this session raised the study status above beforeState;
     * otherwise the screen closes.
     */
    private void finishView(YouTubePlayer youtubePlayer) {
        youtubePlayer.pause();

        if (currPlayMode == Common.PLAY_MODE_TEST || currPlayMode == Common.PLAY_MODE_TEST_FIRST) {
            chronometer.stop();
            // Elapsed time is now minus the chronometer base. For example, base 1 000 000 and now
            // 1 042 000 gives 42 000 ms, which onCloseQuitPopup restores.
            pauseRecordTime = SystemClock.elapsedRealtime() - chronometer.getBase();
            popupLayout.setVisibility(View.VISIBLE);

            popupFragment.openQuitPopup(0, Common.POPUP_MODE_QUIT_TEST);
        } else {
            popupLayout.setVisibility(View.VISIBLE);

            if (currLyricsIndex < lyricsItems.size()) {
                // beforeState is the study status at load time, so an unchanged status means there
                // is no new progress to warn about.
                if (beforeState >= currVideoItem.getStudyStatus()) {
                    finish();
                } else {
                    // Counts the lines not yet completed; for example, 10 lines with study status
                    // 6 reports 4.
                    int incompleted = lyricsItems.size() - currVideoItem.getStudyStatus();
                    popupFragment.openQuitPopup(incompleted, Common.POPUP_MODE_QUIT_STUDY);
                }
            } else {
                // An index equal to the line count means every line was solved, so the screen
                // closes without asking.
                finish();
            }
        }
    }

    private void initView() {
        finishButton = fv(R.id.button_finish);
        // This listener only closes the screen; setControlData replaces it with finishView once
        // the player is ready.
        finishButton.setOnClickListener(view -> finish());

        badgeLayout = fv(R.id.layout_badge);
        badgeLayout.setVisibility(View.GONE);

        badgeLottie = fv(R.id.lottie_result_happy);
        badgeLottie.setVisibility(View.GONE);
        // The badge animation view is visible only while the animation plays.
        badgeLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                badgeLottie.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                badgeLottie.setVisibility(View.GONE);
            }
        });

        badgeText = fv(R.id.text_badge);

        recordLayout = fv(R.id.layout_record);
        recordText = fv(R.id.text_test_record);
        chronometer = fv(R.id.chronometer);

        contentsText = fv(R.id.text_contents);
        contentsText.setText("");
        currText = fv(R.id.text_curr);

        durationText = fv(R.id.text_duration);
        seekBar = fv(R.id.seekBar_control);
        // Returning true consumes every touch, which makes the seek bar display-only. Its progress
        // comes from onCurrentSecond and the user cannot drag it.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        speakButton = fv(R.id.button_speak);
        speakImage = fv(R.id.image_speak);
        speakImage.setVisibility(View.VISIBLE);

        speakLottie = fv(R.id.lottie_speak);
        speakLottie.setVisibility(View.GONE);
        // The speak button stays disabled while its animation plays, and the static icon is
        // swapped back in at the end.
        speakLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                speakButton.setEnabled(false);
                speakImage.setVisibility(View.GONE);
                speakLottie.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                speakButton.setEnabled(true);
                speakImage.setVisibility(View.VISIBLE);
                speakLottie.setVisibility(View.GONE);
            }
        });

        playButton = fv(R.id.button_play);
        playImage = fv(R.id.image_play);
        // Tag 0 means paused and 1 means playing. onStateChange keeps it current, and the play
        // button and onSeekPlay read it.
        playImage.setTag(0);

        playLottie = fv(R.id.lottie_play);
        // Starting either the play or the pause animation hides the other one.
        playLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                pauseLottie.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });

        pauseLottie = fv(R.id.lottie_pause);
        pauseLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                playLottie.setVisibility(View.GONE);
            }
        });

        prevButton = fv(R.id.button_prev);
        prevButton.setVisibility(View.INVISIBLE);

        nextButton = fv(R.id.button_next);
        nextButton.setVisibility(View.INVISIBLE);

        bookmarkButton = fv(R.id.button_bookmark);
        bookmarkButton.setVisibility(View.INVISIBLE);
        // While the stored guide flag is set, a tap shows the guide popup instead of bookmarking.
        // The popup's close callback clears the flag and bookmarks the line.
        bookmarkButton.setOnClickListener(view -> {
            if(sp.isShowGuideBookmark()) {
                popupLayout.setVisibility(View.VISIBLE);
                if (popupFragment != null) {
                    popupFragment.openGuidePopup();
                }
            } else {
                startBookmark();
            }
        });

        bookmarkImage = fv(R.id.image_bookmark);
        bookmarkImage.setVisibility(View.VISIBLE);

        bookmarkOnLottie = fv(R.id.lottie_bookmark_on);
        // Both bookmark animations disable the button while they play and leave the matching
        // static icon showing when done.
        bookmarkOnLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                bookmarkButton.setEnabled(false);
                bookmarkImage.setVisibility(View.GONE);
                bookmarkOffLottie.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                bookmarkButton.setEnabled(true);
                bookmarkImage.setImageResource(R.drawable.ic_bookmark_on_blue_24);
                bookmarkImage.setVisibility(View.VISIBLE);
                bookmarkOnLottie.setVisibility(View.GONE);
            }
        });

        bookmarkOffLottie = fv(R.id.lottie_bookmark_off);
        bookmarkOffLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                bookmarkButton.setEnabled(false);
                bookmarkImage.setVisibility(View.GONE);
                bookmarkOnLottie.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                bookmarkButton.setEnabled(true);
                bookmarkImage.setImageResource(R.drawable.ic_bookmark_off_gray_24);
                bookmarkImage.setVisibility(View.VISIBLE);
                bookmarkOffLottie.setVisibility(View.GONE);
            }
        });

        lyricsContentsLayout = fv(R.id.layout_lyrics_contents);
        lyricsItems = new ArrayList<>();

        lyricsLayout = fv(R.id.layout_hint_lyrics);
        lyricsLayout.setEnabled(false);
        // Toggles between the English line and a prompt, updating text colour and eye icon
        // together. The layout is enabled only after setLyricsItems has shown a line.
        lyricsLayout.setOnClickListener(view -> {
            showHint = !showHint;

            lyricsText.setText(showHint ? currLyricsItem.getEnLyrics() : r.s(R.string.guide_show_hint));
            lyricsText.setTextColor(ContextCompat.getColor(this, showHint ? R.color.black_a_100 : R.color.gray_4_a_100));
            lyricsImage.setImageResource(showHint ? R.drawable.ic_eye_open_blue_24 : R.drawable.ic_eye_close_gray_24);
        });

        lyricsText = fv(R.id.text_lyrics);
        lyricsImage = fv(R.id.image_lyrics);

        playerLayout = fv(R.id.layout_player);
        player = new YouTubePlayerView(this);
        playerLayout.addView(player);
        // controls(0) hides the YouTube player's own controls, so playback is driven only by this
        // screen's buttons.
        final IFramePlayerOptions options = new IFramePlayerOptions.Builder()
                .controls(0)
                .ivLoadPolicy(0)
                .ccLoadPolicy(0)
                .build();

        // Automatic initialization is off, so the listener and options are passed in this explicit
        // initialize call.
        player.setEnableAutomaticInitialization(false);
        player.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                super.onReady(youTubePlayer);

                setControlData(youTubePlayer);
                youTubePlayer.loadVideo(currVideoId, 0f);
            }

            @Override
            public void onVideoDuration(@NonNull YouTubePlayer youTubePlayer, float duration) {
                super.onVideoDuration(youTubePlayer, duration);

                if (duration <= 0f) {
                } else {
                    if (setDuration) {

                    } else {
                        // When STUDY mode resumed at a later line, playback jumps to that line's
                        // start.
                        if (currLyricsIndex > 0) {
                            onSeekPlay(youTubePlayer);
                        }

                        // Converts seconds to milliseconds, the unit of the seek bar and the time
                        // labels; for example, 215.4 s becomes 215 400.
                        duration = duration * 1000;
                        // Start time and duration are stored only on the video's first viewing,
                        // when startAt is not yet set.
                        if (currVideoItem.getStartAt() <= 0) {
                            currVideoItem.setStartAt(System.currentTimeMillis());
                            currVideoItem.setDuration((long) duration);
                            db.insertOrUpdateVideoHistoryItem(currVideoItem);
                        }

                        durationText.setText(Util.getTimeString((long) duration));
                        seekBar.setMax((int) duration);

                        setDuration = true;
                    }
                }
            }

            @Override
            public void onCurrentSecond(@NonNull YouTubePlayer youTubePlayer, float current) {
                super.onCurrentSecond(youTubePlayer, current);

                // Converts seconds to milliseconds so the position compares directly with the
                // line's start and duration.
                current = current * 1000;

                currText.setText(Util.getTimeString((long) current));
                seekBar.setProgress((int) current);

                // A video with no stored lines has no line to build cards for.
                if (currLyricsItem == null) {
                    return;
                }

                // The first build of cards waits until playback reaches the line's start. Later
                // lines are built by the check, navigation, retry and correct paths.
                if (!isSetData) {
                    if (current >= currLyricsItem.getStart()) {
                        setLyricsItems();
                    }
                }

                // pause shortly before the current line ends
                long newDuration = currLyricsItem.getDuration() - 300;
                // For example, start 12 000 and duration 3 000 pause at 14 700 ms. This runs on
                // every progress tick past that mark, so play resumed there is paused again until
                // a seek moves back.
                if (current >= (currLyricsItem.getStart() + newDuration)) {
                    youTubePlayer.pause();
                }
            }

            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);

                if (playImage != null) {
                    // Only PLAYING counts as playing; every other state shows the play icon and
                    // sets tag 0.
                    boolean isPlay = state == PlayerConstants.PlayerState.PLAYING;
                    playImage.setImageResource(isPlay ? R.drawable.ic_pause_white_36 : R.drawable.ic_play_arrow_white_36);
                    playImage.setTag(isPlay ? 1 : 0);
                }
            }
        }, options);

        // The flexbox manager lays the word cards out in wrapping rows, centred.
        lv = fv(R.id.lv);
        lyricsDataItems = new ArrayList<>();
        manager = new FlexboxLayoutManager(this);
        manager.setFlexDirection(FlexDirection.ROW); //[ROW][ROW_REVERSE][COLUMN][COLUMN_REVERSE]
        manager.setJustifyContent(JustifyContent.CENTER); //[FLEX_START][FLEX_END][CENTER][SPACE_AROUND][SPACE_BETWEEN]
        lv.setLayoutManager(manager);

        skipButton = fv(R.id.button_skip);
        resultView = fv(R.id.view_dim_result);
        resultView.setVisibility(View.GONE);
        correctExpand = fv(R.id.expand_popup_correct);
        correctExpand.collapse(false);

        correctLottie = fv(R.id.lottie_correct);
        // When the correct animation ends, the check button is pressed in code. That moves on to
        // the line showCorrect already advanced to.
        correctLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                checkButton.callOnClick();
            }
        });

        checkButton = fv(R.id.button_check);

        incorrectExpand = fv(R.id.expand_popup_incorrect);
        incorrectExpand.collapse(false);
        // While the wrong-answer panel is expanded the adapter's play mode is off, and it is
        // switched back on when the panel collapses.
        incorrectExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                if (adapter != null) {
                    adapter.setPlayMode(false);
                }
            }

            @Override
            public void onCollapsed() {
                if (adapter != null) {
                    adapter.setPlayMode(true);
                }
            }
        });

        incorrectLottie = fv(R.id.lottie_incorrect);
        incorrectLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }
        });

        tryButton = fv(R.id.button_try);

        // Both fragments are created here but attached only in setControlData, after their
        // listeners are set.
        popupLayout = fv(R.id.layout_popup);
        popupFragment = new PopupFragment();

        resultLayout = fv(R.id.layout_result);
        resultLayout.setVisibility(View.GONE);
        resultFragment = new ResultFragment();
    }

    private void startBookmark() {
        // The bookmark id combines the video id and the line index, so each line toggles
        // separately.
        BookmarkItem bookmarkItem = db.getBookmarkItem(Util.getBookmarkId(currLyricsItem.getVideoId(), currLyricsIndex));
        // A stored bookmark is deleted behind the off animation. A missing one is created from the
        // current line with a timestamp behind the on animation.
        if (bookmarkItem != null) {
            bookmarkOffLottie.setVisibility(View.VISIBLE);
            bookmarkOffLottie.playAnimation();

            db.deleteBookmarkItem(bookmarkItem.getBookmarkId());
        } else {
            bookmarkOnLottie.setVisibility(View.VISIBLE);
            bookmarkOnLottie.playAnimation();

            BookmarkItem newItem = new BookmarkItem(currLyricsItem);
            newItem.setBookmarkAt(System.currentTimeMillis());
            db.insertOrUpdateBookmarkItem(newItem);
        }
    }

    /**
     * With init true, reloads the history item, beforeState and the lines from the database. With
     * init false (retry or challenge) it keeps them and only reapplies the mode-dependent views
     * and the starting line. Requires the views from initView.
     */
    private void setLyricsData(boolean init) {
        if (init) {
            currVideoItem = db.getVideoHistoryItem(currVideoId);
            // Baseline study status that finishView uses to tell whether this session made
            // progress.
            beforeState = currVideoItem.getStudyStatus();

            if (lyricsItems == null) {
                lyricsItems = new ArrayList<>();
            }

            // The list is cleared before refilling so a reload never duplicates lines.
            lyricsItems.clear();
            lyricsItems.addAll(db.getLyricsItemsByVideoId(currVideoId));
        }

        if (currPlayMode == Common.PLAY_MODE_TEST || currPlayMode == Common.PLAY_MODE_TEST_FIRST) {
            recordLayout.setVisibility(View.VISIBLE);
            badgeLayout.setVisibility(View.GONE);

            if (currPlayMode == Common.PLAY_MODE_TEST) {
                recordText.setVisibility(View.VISIBLE);
                // The best test time, stored in milliseconds as the test status, is formatted for
                // the record label.
                recordText.setText(String.format(r.s(R.string.format_best_record), Util.getTimeString(currVideoItem.getTestStatus())));
            } else {
                recordText.setVisibility(View.GONE);
            }
        } else {
            recordLayout.setVisibility(View.GONE);
        }

        // With no stored lines, currLyricsItem stays null and no starting line is chosen.
        if (lyricsItems != null && lyricsItems.size() > 0) {
            if (currPlayMode == Common.PLAY_MODE_STUDY) {
                // STUDY resumes at the first uncompleted line. A status at or past the end, for
                // example 8 with 8 lines, wraps back to 0.
                currLyricsIndex = currVideoItem.getStudyStatus();
                if (currLyricsIndex >= lyricsItems.size()) {
                    currLyricsIndex = 0;
                }
            } else {
                currLyricsIndex = 0;
            }

            currLyricsItem = lyricsItems.get(currLyricsIndex);

            String contentsString = (currLyricsIndex + 1) + " / " + lyricsItems.size();
            contentsText.setText(contentsString);
        }
    }

    /**
     * Study status at the time the video was loaded; finishView compares against it.
     */
    int beforeState;
    /**
     * Runs once from onReady and binds every control that needs the player: finish, skip, speak,
     * prev, next, play, check and retry, plus the card adapter and both fragments. Until it runs,
     * adapter is null and the finish button only closes the screen.
     */
    private void setControlData(YouTubePlayer youTubePlayer) {
        finishButton.setOnClickListener(view -> {
            finishView(youTubePlayer);
        });

        // Skip and speak both replay the current line from its start.
        skipButton.setOnClickListener(view -> {
            onSeekPlay(youTubePlayer);
        });
        speakButton.setOnClickListener(view -> {
            onSeekPlay(youTubePlayer);
            speakLottie.setVisibility(View.VISIBLE);
            speakLottie.playAnimation();
        });
        // The list scrolls to the top and the line change is posted 50 ms later. Prev moves back
        // only from index 1 or higher, rebuilds the cards and replays that line.
        prevButton.setOnClickListener(view -> {
            if (lv != null) {
                lv.scrollToPosition(0);
                lv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currLyricsIndex > 0) {
                            currLyricsIndex -= 1;
                            currLyricsItem = lyricsItems.get(currLyricsIndex);
                            setLyricsItems();

                            onSeekPlay(youTubePlayer);
                        }
                    }
                }, 50);
            }
        });
        nextButton.setOnClickListener(view -> {
            if (lv != null) {
                lv.scrollToPosition(0);
                lv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The size check keeps a next line to move to. The study status check keeps
                        // it within already-completed lines.
                        if (currLyricsIndex < lyricsItems.size() - 1) {
                            if (sp.isTestMode() || currLyricsIndex < currVideoItem.getStudyStatus()) {
                                currLyricsIndex += 1;
                                currLyricsItem = lyricsItems.get(currLyricsIndex);
                                setLyricsItems();

                                onSeekPlay(youTubePlayer);
                            }
                        }
                    }
                }, 50);
            }
        });
        playButton.setOnClickListener(view -> {
            if (playImage == null) {
                return;
            }

            // The tag set by onStateChange decides whether this tap pauses or plays.
            boolean isPlay = Integer.parseInt(playImage.getTag().toString()) == 1;

            if (isPlay) {
                youTubePlayer.pause();
            } else {
                youTubePlayer.play();
            }
        });
        checkButton.setOnClickListener(view -> {
            // An index below the line count means a next line exists, since showCorrect already
            // advanced it. At the count every line is done and the screen closes.
            if (currLyricsIndex < lyricsItems.size()) {
                resultView.setVisibility(View.GONE);
                correctExpand.collapse(false);
                lyricsContentsLayout.setBackgroundResource(R.drawable.background_top_round_white);

                if (lv != null) {
                    lv.scrollToPosition(0);
                    lv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            currLyricsItem = lyricsItems.get(currLyricsIndex);
                            setLyricsItems();

                            // Seek bar progress is the playback position in milliseconds. If it is
                            // already past the new line's start, playback seeks back to it;
                            // otherwise play resumes and the line arrives on its own.
                            long progress = seekBar.getProgress();
                            if (progress > (int) currLyricsItem.getStart()) {
                                onSeekPlay(youTubePlayer);
                            } else {
                                youTubePlayer.play();
                            }
                        }
                    }, 50);
                }
            } else {
                finish();
            }
        });
        // Retry replays the same line, closes the wrong-answer panel and turns the adapter's play
        // mode back on. The cards already placed are not rebuilt.
        tryButton.setOnClickListener(view -> {
            onSeekPlay(youTubePlayer);

            incorrectExpand.collapse(false);
            resultView.setVisibility(View.GONE);
            lyricsContentsLayout.setBackgroundResource(R.drawable.background_top_round_white);

            if (adapter != null) {
                adapter.setPlayMode(true);
            }
        });

        adapter = new LyricsAdapter(this, R.layout.item_lyrics, lyricsDataItems, new LyricsAdapter.LyricsAdapterListener() {
            @Override
            public void OnItemClick(int position, LyricsDataItem item) {
                // Cards already placed ignore further taps.
                if (!item.isCorrected()) {
                    String realAnswer = "";
                    // realAnswer is the text of the card whose original index equals correctIndex.
                    for (int i = 0; i < lyricsDataItems.size(); i++) {
                        if (lyricsDataItems.get(i).getIndex() == correctIndex) {
                            realAnswer = lyricsDataItems.get(i).getLyrics();
                            break;
                        }
                    }

                    // Matching text also counts, so repeated words are interchangeable. For the
                    // words "go go now" with correctIndex 0, tapping the index-1 "go" is accepted,
                    // and the index-0 "go" is then accepted for slot 1.
                    if (item.getIndex() == correctIndex || item.getLyrics().equalsIgnoreCase(realAnswer)) {
                        correctIndex += 1;
                        comboCount += 1;
                        lyricsDataItems.get(position).setCorrected(true);
                        if (adapter != null) {
                            adapter.setCorrectIndex(sp.isSettingsCardAnimation(), position);
                            if (sp.isSettingsCardAnimation()) {
                                // With card animation on, the tapped card moves to position
                                // adapter.getCorrectCount() - 1, so placed cards gather at the
                                // front of the list.
                                int newPos = adapter.getCorrectCount() - 1;
                                lyricsDataItems.remove(position);
                                lyricsDataItems.add(newPos, item);
                            }

                            // The list is refreshed 250 ms later.
                            lv.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            }, 250);
                        }

                        // correctIndex reaching the card count means every word was placed.
                        if (correctIndex == lyricsDataItems.size()) {
                            showCorrect(youTubePlayer);
                        }
                    } else {
                        comboCount = 0;
                        if (adapter != null) {
                            adapter.setIncorrectIndex(position);
                        }

                        showIncorrect();
                    }

                    // The combo badge is updated only in the study modes.
                    if (currPlayMode == Common.PLAY_MODE_STUDY_FIRST || currPlayMode == Common.PLAY_MODE_STUDY || currPlayMode == Common.PLAY_MODE_STUDY_COMPLETE) {
                        setBadge();
                    }
                }
            }

            @Override
            public void OnItemLongClick(int position, LyricsDataItem item) {

            }
        });
        adapter.setKoreanRomanization(sp.isSettingsKoreanRomanization());
        lv.setAdapter(adapter);

        // Quit-popup results go to onCloseQuitPopup. Accepting the guide clears its flag and
        // bookmarks the line right away.
        popupFragment.setListener(new PopupFragment.PopupFragmentListener() {
            @Override
            public void closeQuitPopup(boolean exit) {
                onCloseQuitPopup(youTubePlayer, exit);
            }

            @Override
            public void closeGuidePopup(boolean bookmark) {
                if(bookmark){
                    sp.setShowGuideBookmark(false);
                    startBookmark();
                }
            }

            @Override
            public void closeAddPlaylist() {

            }

            @Override
            public void closeListFilter() {

            }
        });

        // Each fragment is attached only after its listener is set.
        FragmentTransaction popupTransaction = getSupportFragmentManager().beginTransaction();
        popupTransaction.replace(R.id.layout_popup, popupFragment);
        popupTransaction.commit();

        resultFragment.setListener(new ResultFragment.ResultFragmentListener() {
            @Override
            public void onCompleteButtonClicked() {
                finish();
            }

            @Override
            public void onChallengeButtonClicked() {
                challengeButtonClicked(youTubePlayer);
            }

            @Override
            public void onTryButtonClicked() {
                tryButtonClicked(youTubePlayer);
            }

            @Override
            public void onLaterButtonClicked() {
                finish();
            }
        });

        FragmentTransaction resultTransaction = getSupportFragmentManager().beginTransaction();
        resultTransaction.replace(R.id.layout_result, resultFragment);
        resultTransaction.commit();
    }

    /**
     * Adding 500 to the start in milliseconds and integer-dividing by 1000 rounds to the nearest
     * whole second: 12 600 seeks to 13 and 12 400 to 12. Playback then resumes unless the tag says
     * it is already playing.
     */
    private void onSeekPlay(YouTubePlayer youTubePlayer) {
        long startSecond = (currLyricsItem.getStart() + 500) / 1000;
        youTubePlayer.seekTo(Math.round(startSecond));

        boolean isPlay = Integer.parseInt(playImage.getTag().toString()) == 1;
        if (!isPlay) {
            youTubePlayer.play();
        }
    }

    /**
     * With exit true, test and STUDY_COMPLETE modes close, and other study modes show the study
     * result. With exit false, test modes resume the timer and replay the line, while study modes
     * only hide the popup and leave playback paused.
     */
    private void onCloseQuitPopup(YouTubePlayer youtubePlayer, boolean exit) {
        popupLayout.setVisibility(View.GONE);

        if (exit) {
            if (currPlayMode == Common.PLAY_MODE_TEST_FIRST || currPlayMode == Common.PLAY_MODE_TEST) {
                finish();
            } else if (currPlayMode == Common.PLAY_MODE_STUDY_COMPLETE) {
                finish();
            } else {
                showResultView();
                if (resultFragment != null) {
                    resultFragment.showResultView(Common.RESULT_STUDY, currVideoItem, 0);
                }
            }
        } else {
            if (currPlayMode == Common.PLAY_MODE_TEST_FIRST || currPlayMode == Common.PLAY_MODE_TEST) {
                // The base is moved back by the saved elapsed time so the count carries on, for
                // example continuing from 42 seconds.
                chronometer.setBase(SystemClock.elapsedRealtime() - pauseRecordTime);
                chronometer.start();

                onSeekPlay(youtubePlayer);
            }
        }
    }

    private void challengeButtonClicked(YouTubePlayer youtubePlayer) {
        currPlayMode = Common.PLAY_MODE_TEST_FIRST;
        setLyricsData(false);
        closeResultView();
        onSeekPlay(youtubePlayer);
        setLyricsItems();
    }

    /**
     * Restarts in the current mode; for STUDY the starting line comes from the stored study
     * status.
     */
    private void tryButtonClicked(YouTubePlayer youtubePlayer) {
        setLyricsData(false);
        closeResultView();
        onSeekPlay(youtubePlayer);
        setLyricsItems();
    }

    /**
     * Builds the cards for currLyricsItem. It splits the Korean text on spaces, pairs each word
     * with the romanized word at the same position when one exists, records each word's original
     * position, then shuffles. It also refreshes the hint, counter, bookmark icon and which
     * navigation buttons show.
     */
    private void setLyricsItems() {
        isSetData = true;
        correctIndex = 0;

        String lyricsString = currLyricsItem.getKrLyrics().trim();
        lyricsString = lyricsString.replace("  ", " ");
        String rmString = currLyricsItem.getRmLyrics().trim();
        rmString = rmString.replace("  ", " ");
        String[] splitString = lyricsString.split(" ");

        // Romanized words stay null when the romanized text is empty. If it has fewer words than
        // the Korean text, the later cards get none.
        String[] splitRmString = null;
        if (!TextUtils.isEmpty(rmString)) {
            splitRmString = rmString.split(" ");
        }

        if (lyricsDataItems == null) {
            lyricsDataItems = new ArrayList<>();
        }

        lyricsDataItems.clear();
        for (int i = 0; i < splitString.length; i++) {
            LyricsDataItem item = new LyricsDataItem();
            // The original position is what taps are checked against through correctIndex after
            // the shuffle.
            item.setIndex(i);
            item.setLyrics(splitString[i].trim());
            if (splitRmString != null && i < splitRmString.length) {
                item.setRmLyrics(splitRmString[i].trim());
            }
            item.setCorrected(false);
            lyricsDataItems.add(item);
        }

        Collections.shuffle(lyricsDataItems);
        if (adapter != null) {
            // The adapter is reset with position -1 and no animation before the new cards show.
            adapter.setCorrectIndex(false, -1);
        }

        contentsText.setVisibility(View.VISIBLE);
        lyricsText.setText(showHint ? currLyricsItem.getEnLyrics() : r.s(R.string.guide_show_hint));
        lyricsText.setTextColor(ContextCompat.getColor(this, showHint ? R.color.black_a_100 : R.color.gray_4_a_100));
        lyricsImage.setImageResource(showHint ? R.drawable.ic_eye_open_blue_24 : R.drawable.ic_eye_close_gray_24);
        lyricsLayout.setEnabled(true);

        String contentsString = (currLyricsIndex + 1) + " / " + lyricsItems.size();
        contentsText.setText(contentsString);

        // The bookmark icon reflects the stored state for this line's id.
        boolean isBookmarked = db.addedBookmark(Util.getBookmarkId(currLyricsItem.getVideoId(), currLyricsIndex));
        bookmarkImage.setImageResource(isBookmarked ? R.drawable.ic_bookmark_on_blue_24 : R.drawable.ic_bookmark_off_gray_24);

        // Navigation buttons start hidden and are revealed below by mode and position.
        skipButton.setVisibility(View.GONE);
        bookmarkButton.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.INVISIBLE);

        if (currLyricsIndex == 0) {
            if (currPlayMode == Common.PLAY_MODE_TEST || currPlayMode == Common.PLAY_MODE_TEST_FIRST) {
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
            } else {
                prevButton.setVisibility(View.INVISIBLE);
                if (sp.isTestMode() || currLyricsIndex < currVideoItem.getStudyStatus()) {
                    nextButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.INVISIBLE);
                }
            }
        } else if (currLyricsIndex != lyricsItems.size() - 1) {
            // Middle lines in study modes show prev and, under the same rule, next. The last line
            // keeps both hidden, as do all lines past 0 in test modes.
            if (currPlayMode != Common.PLAY_MODE_TEST && currPlayMode != Common.PLAY_MODE_TEST_FIRST) {
                prevButton.setVisibility(View.VISIBLE);
                if (sp.isTestMode() || currLyricsIndex < currVideoItem.getStudyStatus()) {
                    nextButton.setVisibility(View.VISIBLE);
                } else {
                    nextButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * For example, comboCount 3 fills the badge format with 3; zero hides the badge.
     */
    private void setBadge() {
        if (comboCount > 0) {
            badgeText.setText(String.format(r.s(R.string.format_badge), comboCount));
            badgeLayout.setVisibility(View.VISIBLE);
        } else {
            badgeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called when every card of a line is placed. The index is raised first, so the later checks
     * ask whether a next line exists. Test modes go straight to the next line, or after the last
     * one record the time and show the result. Study modes save progress and show the correct
     * panel, whose animation end advances through checkButton. After the last line they save
     * completion and show the result, except STUDY_COMPLETE, which closes.
     */
    private void showCorrect(YouTubePlayer youtubePlayer) {
        currLyricsIndex += 1;
        if (currPlayMode == Common.PLAY_MODE_TEST_FIRST || currPlayMode == Common.PLAY_MODE_TEST) {
            if (currLyricsIndex < lyricsItems.size()) {
                currLyricsItem = lyricsItems.get(currLyricsIndex);
                setLyricsItems();

                long progress = seekBar.getProgress();
                if (progress > (int) currLyricsItem.getStart()) {
                    onSeekPlay(youtubePlayer);
                } else {
                    youtubePlayer.play();
                }
            } else {
                youtubePlayer.pause();
                chronometer.stop();

                int type = 0;
                long remain = 0;
                if (currPlayMode == Common.PLAY_MODE_TEST_FIRST) {
                    // On a first test the elapsed milliseconds become the record.
                    currVideoItem.setTestStatus(SystemClock.elapsedRealtime() - chronometer.getBase());
                    currVideoItem.setStatus(VideoHistoryItem.STATUS_TESTING);
                    currVideoItem.setHistoryAt(System.currentTimeMillis());
                    db.insertOrUpdateVideoHistoryItem(currVideoItem);
                    type = Common.RESULT_TEST_FIRST;
                } else {
                    // Later tests compare with the stored best. A faster run replaces it and gets
                    // RESULT_TEST_GOOD, with remain holding the old best; otherwise
                    // RESULT_TEST_FAIL with remain holding this run. For example, best 90 000 and
                    // run 80 000 saves 80 000.
                    remain = currVideoItem.getTestStatus();
                    long current = SystemClock.elapsedRealtime() - chronometer.getBase();
                    if (current < remain) {
                        currVideoItem.setTestStatus(current);
                        type = Common.RESULT_TEST_GOOD;
                    } else {
                        type = Common.RESULT_TEST_FAIL;
                        remain = current;
                    }
                    currVideoItem.setStatus(VideoHistoryItem.STATUS_TESTING);
                    currVideoItem.setHistoryAt(System.currentTimeMillis());
                    db.insertOrUpdateVideoHistoryItem(currVideoItem);
                }

                if (resultFragment != null) {
                    resultFragment.showResultView(type, currVideoItem, remain);
                }
                showResultView();
            }
        } else {
            if (currLyricsIndex < lyricsItems.size()) {
                if ((currPlayMode == Common.PLAY_MODE_STUDY_FIRST || currPlayMode == Common.PLAY_MODE_STUDY)) {
                    if (currLyricsIndex > currVideoItem.getStudyStatus()) {
                        currVideoItem.setStatus(VideoHistoryItem.STATUS_STUDYING);
                        currVideoItem.setStudyStatus(currLyricsIndex);
                        currVideoItem.setHistoryAt(System.currentTimeMillis());
                        db.insertOrUpdateVideoHistoryItem(currVideoItem);
                    }
                }
                lyricsContentsLayout.setBackgroundResource(R.drawable.background_top_round_lightgreen);
                resultView.setVisibility(View.VISIBLE);
                correctExpand.expand(true);
                correctLottie.playAnimation();
            } else {
                if (currPlayMode == Common.PLAY_MODE_STUDY_COMPLETE) {
                    finish();
                } else {
                    // Setting the study status to the line count marks every line done.
                    currVideoItem.setStudyStatus(currLyricsIndex);
                    currVideoItem.setStatus(VideoHistoryItem.STATUS_STUDYING_FINISHED);
                    currVideoItem.setHistoryAt(System.currentTimeMillis());
                    db.insertOrUpdateVideoHistoryItem(currVideoItem);

                    youtubePlayer.pause();

                    if (resultFragment != null) {
                        resultFragment.showResultView(Common.RESULT_STUDY_COMPLETE, currVideoItem, 0);
                    }
                    showResultView();
                }
            }
        }
    }

    private void showIncorrect() {
        // Test modes show no wrong-answer panel; only the combo reset and the adapter's wrong mark
        // apply.
        if (currPlayMode != Common.PLAY_MODE_TEST_FIRST && currPlayMode != Common.PLAY_MODE_TEST) {
            lyricsContentsLayout.setBackgroundResource(R.drawable.background_top_round_lightred);
            resultView.setVisibility(View.VISIBLE);
            incorrectExpand.expand(true);
            incorrectLottie.playAnimation();
        }
    }

    private void showResultView() {
        // Fades the result layout in over 1000 ms, starting fully transparent.
        resultLayout.setAlpha(0.0f);
        resultLayout.setVisibility(View.VISIBLE);
        resultLayout.animate()
                .alpha(1f)
                .setDuration(1000);
    }

    private void closeResultView() {
        resultLayout.setVisibility(View.GONE);
    }

    private void vibrator(int time, int stay) {
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        } else {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(time, stay));
            } else {
                vibrator.vibrate(time);
            }
        }
    }

    private String getLyricsData() {
        String json = null;
        try {
            InputStream is = getAssets().open("timedtext.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    FrameLayout badgeLayout, lyricsContentsLayout;
    TextView badgeText, contentsText, currText, durationText, recordText, lyricsText;
    LinearLayout playButton, speakButton, bookmarkButton, lyricsLayout, resultLayout;
    ImageButton finishButton, nextButton, prevButton;
    ImageView playImage, speakImage, bookmarkImage, lyricsImage;
    LottieAnimationView badgeLottie, playLottie, pauseLottie, speakLottie, correctLottie, incorrectLottie, bookmarkOnLottie, bookmarkOffLottie;
    YouTubePlayerView player;
    SeekBar seekBar;
    TouchEventLayout playerLayout;
    RecyclerView lv;
    LyricsAdapter adapter;
    FlexboxLayoutManager manager;
    ExpandLayout correctExpand, incorrectExpand;
    View resultView;
    LinearLayout popupLayout;

    FrameLayout recordLayout;
    Chronometer chronometer;
    Button checkButton, skipButton, tryButton;
    PopupFragment popupFragment;
    ResultFragment resultFragment;

    ArrayList<LyricsDataItem> lyricsDataItems;
    ArrayList<LyricsItem> lyricsItems;
    String currVideoId;

}
