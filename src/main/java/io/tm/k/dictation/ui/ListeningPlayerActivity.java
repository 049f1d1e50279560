/*
 * Plays a YouTube video in portrait behind custom controls and steps through the video's timed
 * lyric lines in time with playback, showing the Korean text, an optional romanization, an English
 * line that can be hidden, and a preview of the next line. onCreate reads the video id and history
 * record, builds the views and player in initView, then loads lines through setLyricsList, from
 * the local database or, when they are missing or flagged stale, by fetching JSON in
 * initLyricsData and reloading. The player's onReady wires the buttons in setControlData. After
 * that, onCurrentSecond moves currIndex forward and calls playBookmark, which every manual jump
 * also goes through. Bookmarks toggle against the database in startBookmark, and a result panel
 * fades in once playback reaches the video's duration.
 */
package io.tm.k.dictation.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import io.tm.k.dictation.R;
import io.tm.k.dictation.adapter.BookmarkAdapter;
import io.tm.k.dictation.base.BaseActivity;
import io.tm.k.dictation.base.ExpandLayout;
import io.tm.k.dictation.base.TouchEventLayout;
import io.tm.k.dictation.common.Common;
import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.data.LyricsItem;
import io.tm.k.dictation.data.VideoHistoryItem;
import io.tm.k.dictation.ui.fragment.PopupFragment;
import io.tm.k.dictation.ui.fragment.ResultFragment;

import java.util.ArrayList;

import net.crizin.KoreanRomanizer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Every lyric line is held as a BookmarkItem, so the same objects drive the on-screen text, the
 * list adapter and the bookmark toggle.
 */
public class ListeningPlayerActivity extends BaseActivity {

    YouTubePlayerView player;
    TextView currText;
    TextView durationText;
    TextView contentsText;
    ImageButton prevButton;
    ImageButton nextButton;
    LinearLayout speakButton;
    ImageButton finishButton;
    LinearLayout bookmarkButton;
    LottieAnimationView bookmarkOnLottie;
    LottieAnimationView bookmarkOffLottie;
    LottieAnimationView playLottie;
    LottieAnimationView pauseLottie;
    LottieAnimationView speakLottie;
    TouchEventLayout playerLayout;
    SeekBar seekBar;
    LinearLayout loadingLayout;
    LottieAnimationView loadingLottie;
    ImageView bookmarkImage;
    LinearLayout playButton;
    ImageView playImage;
    ImageView speakImage;

    TextView krLyricsText;
    TextView romanizeText;
    TextView enLyricsText;
    LinearLayout upNextButton;
    ExpandLayout listExpand;
    ExpandLayout messageExpand;
    RecyclerView lv;
    LinearLayoutManager manager;

    LinearLayout nextItemLayout;
    TextView nextItemText;
    TextView nextItemRomanizeText;
    TextView nextItemSubText;
    LinearLayout emptyLayout;
    ImageButton hintButton;
    ImageButton guideNextImageButton;
    TextView guideNextText;
    ImageButton nextItemPlayButton;
    LinearLayout popupLayout;
    PopupFragment popupFragment;
    LinearLayout resultLayout;
    ResultFragment resultFragment;

    BookmarkAdapter adapter;

    /**
     * Video id from the launching intent; the screen closes at once when it is empty.
     */
    String currVideoId;
    VideoHistoryItem currVideoItem = null;
    /**
     * Index of the shown line in lyricsItems. setListData sets it to -1 to mean the first line has
     * not started yet; playBookmark needs it in 0..size-1 because it indexes the list directly.
     */
    int currIndex = 0;
    /**
     * Becomes true once the player reports a positive duration, so the end-of-video check only
     * runs against a real length.
     */
    boolean setDuration = false;
    /**
     * The line being tracked. Before the first line starts it already points at item 0 while
     * currIndex is still -1. It stays null when no lines were loaded, which makes onCurrentSecond
     * skip all lyric logic.
     */
    BookmarkItem currLyricsItem = null;
    /**
     * Whether the English line is visible; playBookmark reapplies it to every new line.
     */
    boolean showHint = true;
    /**
     * Created once in initView and only cleared and refilled afterwards, so the adapter built in
     * setControlData keeps working on the same list object.
     */
    ArrayList<BookmarkItem> lyricsItems;
    /**
     * Set by playBookmark and cleared when the playhead passes the current line's end; while set,
     * onCurrentSecond will not auto-advance.
     */
    boolean setlyrics = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bookmark_player);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // A missing intent leaves currVideoId null, which the empty check below also treats as a
        // reason to close.
        if (getIntent() != null) {
            currVideoId = getIntent().getStringExtra(Common.INTENT_PLAY_ID);
        }

        if (TextUtils.isEmpty(currVideoId)) {
            finish();
            return;
        }

        // Must be loaded before setLyricsList, which reads its video id, lyrics URL and update
        // flag.
        currVideoItem = db.getVideoHistoryItem(currVideoId);
        initView();
        // Called before the player is ready, so lines may already be listed when setControlData
        // later attaches the adapter.
        setLyricsList(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // player is null only if onCreate closed early before initView ran.
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the finish button's listener: it closes the screen until the player
        // is ready, and setControlData then attaches the one that also pauses.
        finishButton.callOnClick();
    }

    /**
     * Used by the finish button once the player is ready. While the result panel is visible it
     * only pauses and leaves the screen open, so the panel's own buttons decide what happens next.
     */
    private void finishView(YouTubePlayer player) {
        player.pause();

        if (resultLayout.getVisibility() != View.VISIBLE) {
            finish();
        }
    }

    /**
     * Finds and sets up every view, then creates the YouTube player with its listener. The
     * listener is the only source of playback time, duration and play state for the rest of the
     * class.
     */
    private void initView() {
        this.loadingLayout = fv(R.id.layout_loading);
        this.loadingLottie = fv(R.id.lottie_loading);
        // Large repeat count keeps the loading animation cycling for as long as the loading layout
        // stays up.
        this.loadingLottie.setRepeatCount(10000);
        this.finishButton = fv(R.id.button_finish);
        // Plain close until onReady swaps in the listener from setControlData.
        this.finishButton.setOnClickListener(v -> finish());
        this.contentsText = fv(R.id.text_contents);
        this.contentsText.setText("");
        this.currText = fv(R.id.text_curr);
        this.durationText = fv(R.id.text_duration);
        this.seekBar = fv(R.id.seekBar_control);
        // The seek bar only displays progress; touches are swallowed.
        this.seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        this.speakButton = fv(R.id.button_speak);
        this.speakImage = fv(R.id.image_speak);
        this.speakImage.setVisibility(View.VISIBLE);
        this.speakLottie = fv(R.id.lottie_speak);
        this.speakLottie.setVisibility(View.GONE);
        // Disables the speak button for the length of its animation and swaps the static icon for
        // the animation, so a replay cannot be triggered again mid-animation.
        this.speakLottie.addAnimatorListener(new AnimatorListenerAdapter() {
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
        this.playButton = fv(R.id.button_play);
        this.playImage = fv(R.id.image_play);
        // Tag 0 means paused and 1 means playing; it is set here so the play button's cast of the
        // tag works before the first state change arrives.
        this.playImage.setTag(0);
        this.playLottie = fv(R.id.lottie_play);
        this.playLottie.addAnimatorListener(new AnimatorListenerAdapter() {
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
        this.pauseLottie = fv(R.id.lottie_pause);
        this.pauseLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                playLottie.setVisibility(View.GONE);
            }
        });
        this.bookmarkButton = fv(R.id.button_bookmark);
        this.bookmarkImage = fv(R.id.image_bookmark);
        this.bookmarkImage.setVisibility(View.VISIBLE);
        this.bookmarkImage.setImageResource(R.drawable.ic_bookmark_on_blue_24);
        this.bookmarkOnLottie = fv(R.id.lottie_bookmark_on);
        // At the end of the bookmark-on animation the static icon is set to the filled image and
        // shown again. The off animation below does the same with the gray image.
        this.bookmarkOnLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                bookmarkButton.setEnabled(false);
                bookmarkImage.setVisibility(View.GONE);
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
        this.bookmarkOffLottie = fv(R.id.lottie_bookmark_off);
        this.bookmarkOffLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                bookmarkButton.setEnabled(false);
                bookmarkImage.setVisibility(View.GONE);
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
        this.prevButton = fv(R.id.button_prev);
        this.nextButton = fv(R.id.button_next);

        this.guideNextText = fv(R.id.text_guide_no_next);
        this.guideNextText.setText(r.s(R.string.guide_no_next_lyric));
        this.guideNextImageButton = fv(R.id.image_guide_no_next);
        this.guideNextImageButton.setImageResource(R.drawable.ic_music_gray_24);

        this.playerLayout = fv(R.id.layout_player);
        this.player = new YouTubePlayerView(ListeningPlayerActivity.this);
        this.playerLayout.addView(this.player);

        // controls(0) hides YouTube's own controls; playback is driven only through the buttons
        // wired in setControlData.
        IFramePlayerOptions playerOptions = new IFramePlayerOptions.Builder()
                .ivLoadPolicy(0)
                .ccLoadPolicy(0)
                .controls(0)
                .build();
        // Automatic initialization is turned off so initialize can be called here with the custom
        // player options.
        this.player.setEnableAutomaticInitialization(false);
        this.player.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer player) {
                super.onReady(player);
                // Buttons get their listeners only once the player is ready, and until then they
                // do nothing (finish only closes).
                setControlData(player);
                player.loadVideo(currVideoId, 0f);
            }

            @Override
            public void onCurrentSecond(@NonNull YouTubePlayer player, float second) {
                super.onCurrentSecond(player, second);
                // Time is kept in milliseconds everywhere, matching the seek bar's max from
                // onVideoDuration and the lines' start and duration.
                long millis = (long) (second * 1000);
                currText.setText(Util.getTimeString(millis));
                seekBar.setProgress((int) millis);
                // No line yet: the lyrics are still being imported, or there are none.
                if (currLyricsItem == null) return;
                // The line counts as finished 300 ms before its nominal end. Example: start 10000,
                // duration 3000 gives an end threshold of 12700.
                long duration = currLyricsItem.getDuration() - 300;
                if (currIndex == -1 && millis >= currLyricsItem.getStart() - 200 || !setlyrics && millis >= (currLyricsItem.getStart() + duration) && currIndex < lyricsItems.size() - 1) {
                    currIndex++;
                    playBookmark(player, false);
                }

                // playBookmark may just have replaced currLyricsItem, so this compares against the
                // new line's end, which keeps setlyrics set after an advance into a later line.
                if (millis >= (currLyricsItem.getStart() + duration)) {
                    setlyrics = false;
                }

                // Fires on every tick at or past the stored duration, fading in the result panel
                // and passing the video to the result fragment.
                if (setDuration && millis >= currVideoItem.getDuration()) {
                    showResultView();

                    if (resultFragment != null) {
                        resultFragment.showResultView(Common.RESULT_LISTENING, currVideoItem, 0L);
                    }
                }
            }

            @Override
            public void onVideoDuration(@NonNull YouTubePlayer player, float duration) {
                super.onVideoDuration(player, duration);
                // Only the first positive duration is taken. It is stored on currVideoItem in
                // milliseconds so the end check above compares like units.
                if (!setDuration && !(duration <= 0)) {
                    long millis = (long) (duration * 1000);
                    currVideoItem.setDuration(millis);
                    durationText.setText(Util.getTimeString(millis));
                    seekBar.setMax((int) millis);
                    setDuration = true;
                }
            }

            @Override
            public void onStateChange(@NonNull YouTubePlayer player, @NonNull PlayerConstants.PlayerState state) {
                super.onStateChange(player, state);

                if (playImage == null)
                    return;
                // Writes the play state into the icon and the tag that the play button reads to
                // choose between pause and play.
                boolean playing = state == PlayerConstants.PlayerState.PLAYING;
                playImage.setImageResource(playing ? R.drawable.ic_pause_white_36 : R.drawable.ic_play_arrow_white_36);
                playImage.setTag(playing ? 1 : 0);
            }
        }, playerOptions);

        this.krLyricsText = fv(R.id.text_lyrics_kr);
        this.romanizeText = fv(R.id.text_lyrics_kr_romanize);
        this.enLyricsText = fv(R.id.text_lyrics_en);
        this.hintButton = fv(R.id.button_hint);
        // Flips hint visibility for the current line; playBookmark keeps the choice for later
        // lines.
        this.hintButton.setOnClickListener(v -> {
            showHint = !showHint;
            enLyricsText.setVisibility(showHint ? View.VISIBLE : View.GONE);
            hintButton.setImageResource(showHint ? R.drawable.ic_eye_open_blue_24 : R.drawable.ic_eye_close_gray_24);
        });

        this.upNextButton = fv(R.id.layout_up_next);
        // Collapsing the full list brings back the next-line preview only when a later line
        // exists. Expanding hides the preview, since the list already shows every line.
        this.upNextButton.setOnClickListener(v -> {
            if (listExpand != null) {
                if (listExpand.isExpanded()) {
                    listExpand.collapse(true);
                    if (currIndex < lyricsItems.size() - 1) {
                        nextItemLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    listExpand.expand(true);
                    nextItemLayout.setVisibility(View.GONE);
                }
            }
        });

        emptyLayout = fv(R.id.layout_no_next);
        emptyLayout.setVisibility(View.GONE);
        nextItemLayout = fv(R.id.layout_next_item);
        nextItemLayout.setVisibility(View.GONE);
        nextItemText = fv(R.id.text_next_item);
        nextItemRomanizeText = fv(R.id.text_next_item_romanize);
        nextItemSubText = fv(R.id.text_next_item_sub);
        nextItemPlayButton = fv(R.id.button_next_item_play);

        this.listExpand = fv(R.id.expand_list);
        // Starts collapsed with no animation, so the next-line preview is what shows first.
        this.listExpand.collapse(false);
        this.lv = fv(R.id.lv);
        // A one-column grid acts as a vertical list; the field is typed as the linear manager so
        // playBookmark can call scrollToPositionWithOffset.
        this.manager = new GridLayoutManager(this, 1);
        this.lv.setLayoutManager(this.manager);

        // The list is empty here; setListData fills it, either right away from the database or
        // after the fetch task ends.
        this.lyricsItems = new ArrayList<>();

        this.popupLayout = fv(R.id.layout_popup);
        this.popupFragment = new PopupFragment();

        this.resultLayout = fv(R.id.layout_result);
        this.resultLayout.setVisibility(View.GONE);
        this.resultFragment = new ResultFragment();
        // Only the challenge and later buttons act. Challenge picks the play mode from the video's
        // study status: none gives study-first, studying gives study, anything else gives
        // study-complete. It then opens PlayerActivity and closes this screen.
        this.resultFragment.setListener(new ResultFragment.ResultFragmentListener() {
            @Override
            public void onCompleteButtonClicked() {

            }

            @Override
            public void onTryButtonClicked() {

            }

            @Override
            public void onChallengeButtonClicked() {
                int mode = currVideoItem.getStatus() == VideoHistoryItem.STATUS_NONE ? Common.PLAY_MODE_STUDY_FIRST
                        : currVideoItem.getStatus() == VideoHistoryItem.STATUS_STUDYING ? Common.PLAY_MODE_STUDY : Common.PLAY_MODE_STUDY_COMPLETE;
                Intent intent = new Intent(ListeningPlayerActivity.this, PlayerActivity.class);
                intent.putExtra(Common.INTENT_PLAY_ID, currVideoItem.getVideoId());
                intent.putExtra(Common.INTENT_PLAY_MODE, mode);
                startActivity(intent);
                finish();
            }

            @Override
            public void onLaterButtonClicked() {
                finish();
            }
        });
        // The result fragment is attached now, while its layout stays hidden until showResultView.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.layout_result, this.resultFragment);
        ft.commit();
    }

    /**
     * Runs once from onReady and binds every control to the ready player instance. Prev and next
     * rely on their visibility, which playBookmark sets, to keep currIndex inside the list.
     */
    private void setControlData(YouTubePlayer player) {
        this.finishButton.setOnClickListener(v -> {
            finishView(player);
        });
        // Pausing before the jump stops the old line from playing on; playBookmark with seek then
        // moves to the new line's start and resumes.
        this.prevButton.setOnClickListener(v -> {
            player.pause();
            this.currIndex--;
            this.playBookmark(player, true);
        });
        this.nextButton.setOnClickListener(v -> {
            player.pause();
            this.currIndex++;
            this.playBookmark(player, true);
        });
        // The preview's play button jumps to the previewed line, which is always currIndex + 1.
        this.nextItemPlayButton.setOnClickListener(v -> {
            player.pause();
            this.currIndex++;
            this.playBookmark(player, true);
        });
        // Replays the current line from its start; the animation listener in initView blocks the
        // button until the animation ends.
        this.speakButton.setOnClickListener(v -> {
            onSeekPlay(player);

            speakLottie.setVisibility(View.VISIBLE);
            speakLottie.playAnimation();
        });
        // The first bookmark press shows a guide popup and pauses. closeGuidePopup resumes
        // playback and, when the guide is accepted, marks it as seen and toggles the bookmark.
        this.bookmarkButton.setOnClickListener(v -> {
            if (sp.isShowGuideBookmark()) {
                player.pause();
                popupLayout.setVisibility(View.VISIBLE);

                if (popupFragment != null)
                    popupFragment.openGuidePopup();
            } else {
                startBookmark();
            }
        });
        // Reads the tag written by onStateChange instead of asking the player for its state.
        this.playButton.setOnClickListener(v -> {
            if (playImage == null)
                return;
            boolean playing = ((int) playImage.getTag()) == 1;
            if (playing)
                player.pause();
            else
                player.play();
        });

        // Receives the same list object that setListData refills, so rows match the lines shown
        // above.
        adapter = new BookmarkAdapter(ListeningPlayerActivity.this, R.layout.item_bookmark_player, this.lyricsItems, new BookmarkAdapter.BookmarkAdapterListener() {
            @Override
            public void OnItemClick(int position, BookmarkItem item) {
                // A tap on the current row is ignored, so it does not restart the line.
                if (position != currIndex) {
                    currIndex = position;
                    playBookmark(player, true);
                }
            }

            @Override
            public void OnItemLongClick(int position, BookmarkItem item) {

            }

            @Override
            public void onBookmarkButtonClicked(int position, BookmarkItem item) {

            }

            @Override
            public void onMoreButtonClicked(int position, BookmarkItem item) {

            }
        });
        adapter.setKoreanRomanization(sp.isSettingsKoreanRomanization());
        lv.setAdapter(adapter);

        popupFragment.setListener(new PopupFragment.PopupFragmentListener() {
            @Override
            public void closeListFilter() {

            }

            @Override
            public void closeQuitPopup(boolean ok) {

            }

            @Override
            public void closeAddPlaylist() {

            }

            @Override
            public void closeGuidePopup(boolean ok) {
                if (ok) {
                    player.play();
                    sp.setShowGuideBookmark(false);
                    ListeningPlayerActivity.this.startBookmark();
                } else {
                    player.play();
                }
            }
        });
        // The popup fragment is attached only after the player is ready, together with its
        // listener.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.layout_popup, this.popupFragment);
        ft.commit();
    }

    /**
     * Moves to the current line's start, converted from milliseconds to the whole-second value
     * passed to seekTo, and resumes playback. currLyricsItem must be non-null.
     */
    private void onSeekPlay(YouTubePlayer player) {
        player.seekTo(Math.round((currLyricsItem.getStart() + 500) / 1000));
        player.play();
    }

    /**
     * Shows line currIndex: it highlights and scrolls the list, resets the bookmark animations,
     * updates the counter, the prev and next buttons and the next-line preview, then fills the
     * Korean, romanized and English text. With setSeek, playback also jumps to the line, which
     * manual jumps need and auto-advance does not.
     */
    private void playBookmark(YouTubePlayer player, boolean setSeek) {
        this.setlyrics = true;
        // get throws for an index outside 0..size-1, so callers keep currIndex in range.
        this.currLyricsItem = lyricsItems.get(this.currIndex);

        if (currLyricsItem == null)
            return;

        if (adapter != null) {
            adapter.setCurrIndex(this.currIndex);
            manager.scrollToPositionWithOffset(currIndex, 0);
        }

        bookmarkOnLottie.cancelAnimation();
        bookmarkOnLottie.setVisibility(View.GONE);
        bookmarkOffLottie.cancelAnimation();
        bookmarkOffLottie.setVisibility(View.GONE);
        bookmarkButton.setEnabled(true);
        bookmarkImage.setVisibility(View.VISIBLE);

        // One-based counter: index 4 of 12 lines reads 5/12.
        contentsText.setText((currIndex + 1) + "/" + lyricsItems.size());

        // The prev button is hidden on the first line and next on the last, which keeps the prev
        // and next handlers from stepping outside the list.
        prevButton.setVisibility(currIndex == 0 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        speakButton.setVisibility(View.VISIBLE);

        // On the last line the preview is replaced by the no-next message.
        if (currIndex == lyricsItems.size() - 1) {
            nextButton.setVisibility(View.INVISIBLE);
            nextItemLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);

            if (currIndex == 0) {
                prevButton.setVisibility(View.INVISIBLE);
            }

            // The preview appears only while the full list is collapsed, matching the upNextButton
            // toggle.
            if (listExpand != null && !listExpand.isExpanded()) {
                nextItemLayout.setVisibility(View.VISIBLE);
            }

            BookmarkItem item = lyricsItems.get(currIndex + 1);
            nextItemText.setText(item.getKrLyrics());
            // Romanization shows only when the setting is on and the text holds at least one
            // Hangul jamo or syllable; matches needs the whole string, hence the surrounding .*.
            if (sp.isSettingsKoreanRomanization() && item.getKrLyrics().matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")) {
                nextItemRomanizeText.setVisibility(View.VISIBLE);
                try {
                    // A stored romanization is preferred; otherwise the Korean is romanized and
                    // lowercased. Either way it is wrapped in brackets, so "annyeong" becomes
                    // "[annyeong]". If romanizing throws, the row is hidden.
                    String romanize = TextUtils.isEmpty(item.getRmLyrics()) ? "[" + KoreanRomanizer.romanize(item.getKrLyrics()).toLowerCase() + "]" : "[" + item.getRmLyrics() + "]";
                    nextItemRomanizeText.setText(romanize);
                } catch (Exception e) {
                    e.printStackTrace();
                    nextItemRomanizeText.setVisibility(View.GONE);
                }
            } else {
                nextItemRomanizeText.setVisibility(View.GONE);
            }

            nextItemSubText.setText(item.getEnLyrics());
        }

        // Same romanization rules as the preview, applied to the current line.
        krLyricsText.setText(currLyricsItem.getKrLyrics());
        if (sp.isSettingsKoreanRomanization() && currLyricsItem.getKrLyrics().matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")) {
            romanizeText.setVisibility(View.VISIBLE);
            try {
                String romanize = TextUtils.isEmpty(currLyricsItem.getRmLyrics()) ? "[" + KoreanRomanizer.romanize(currLyricsItem.getKrLyrics()).toLowerCase() + "]" : "[" + currLyricsItem.getRmLyrics() + "]";
                romanizeText.setText(romanize);
            } catch (Exception e) {
                e.printStackTrace();
                romanizeText.setVisibility(View.GONE);
            }
        } else {
            romanizeText.setVisibility(View.GONE);
        }

        enLyricsText.setText(currLyricsItem.getEnLyrics());
        hintButton.setVisibility(View.VISIBLE);
        hintButton.setImageResource(showHint ? R.drawable.ic_eye_open_blue_24 : R.drawable.ic_eye_close_gray_24);
        enLyricsText.setVisibility(showHint ? View.VISIBLE : View.GONE);

        this.bookmarkButton.setVisibility(View.VISIBLE);
        // The icon follows the line's bookmarked flag, which setListData loads from the database
        // and startBookmark updates.
        this.bookmarkImage.setImageResource(currLyricsItem.isBookmarked() ? R.drawable.ic_bookmark_on_blue_24 : R.drawable.ic_bookmark_off_gray_24);

        if (setSeek)
            onSeekPlay(player);
    }

    /**
     * With reload, database lines are used when present, when test mode is off and when the video
     * is not flagged for a lyrics update. Otherwise the lyrics are fetched and parsed on a
     * background task, which calls back with reload false to read the refreshed database. A video
     * with no lyrics URL closes the screen.
     */
    private void setLyricsList(boolean reload) {
        ArrayList<LyricsItem> items = new ArrayList<>();
        items.addAll(db.getLyricsItemsByVideoId(currVideoItem.getVideoId()));

        if (reload) {
            // Test mode always re-fetches, even when lines are stored.
            if (!sp.isTestMode() && items.size() > 0) {
                if (currVideoItem == null || !currVideoItem.isLyricsNeedUpdate()) {
                    setListData(items);
                    return;
                }
            }

            if (currVideoItem != null && !TextUtils.isEmpty(currVideoItem.getLyricsUrl())) {
                final String videoId = currVideoItem.getVideoId();

                // URLs with this prefix are handed to the task unchanged, and the task downloads
                // them itself. Any other URL is read from Firebase Storage here and passed on as
                // JSON text.
                if (currVideoItem.getLyricsUrl().startsWith("https://lyrics.example/")) {
                    startLoading();
                    new initLyricsData().execute(videoId, currVideoItem.getLyricsUrl());
                } else {
                    FirebaseStorage storage = FirebaseStorage.getInstance("gs://your-storage-bucket");
                    StorageReference httpsReference = storage.getReferenceFromUrl(currVideoItem.getLyricsUrl());

                    // getBytes fails for files larger than this limit, which ends in the empty
                    // failure handler, so no lines load.
                    final long ONE_MEGABYTE = 1024 * 1024;
                    httpsReference.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {
                            try {
                                // Bytes are decoded with the platform default charset. The loading
                                // overlay is shown only once there is text to parse, which is why
                                // failures here need no endLoading.
                                String json = new String(bytes);
                                if (!TextUtils.isEmpty(json)) {
                                    startLoading();
                                    new initLyricsData().execute(videoId, json);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {

                        }
                    });
                }
            } else {
                // No database lines to use and no URL to fetch from, so nothing can be shown.
                finish();
            }
        } else {
            // Reached after initLyricsData has written the lines, so the database is already
            // current.
            setListData(items);
        }
    }

    private void setListData(ArrayList<LyricsItem> items) {
        if (this.lyricsItems == null)
            this.lyricsItems = new ArrayList<>();

        // Clearing in place, rather than assigning a new list, keeps the adapter and the rest of
        // the class on one list object.
        this.lyricsItems.clear();

        for (int i = 0; i < items.size(); i++) {
            BookmarkItem item = new BookmarkItem(items.get(i));
            item.setBookmarked(db.addedBookmark(item.getBookmarkId()));
            lyricsItems.add(item);
        }

        if (lyricsItems != null && lyricsItems.size() > 0) {
            this.currIndex = -1;
            this.currLyricsItem = this.lyricsItems.get(0);
            String message = "1" + " / " + this.lyricsItems.size();
            this.contentsText.setText(message);

            this.prevButton.setVisibility(View.INVISIBLE);
            this.speakButton.setVisibility(View.INVISIBLE);
            this.bookmarkButton.setVisibility(View.INVISIBLE);
            this.hintButton.setVisibility(View.INVISIBLE);

            if (listExpand != null && !listExpand.isExpanded()) {
                nextItemLayout.setVisibility(View.VISIBLE);
            }

            // Before playback reaches it, the first line is shown in the preview as the upcoming
            // line.
            nextItemText.setText(currLyricsItem.getKrLyrics());
            if (sp.isSettingsKoreanRomanization() && currLyricsItem.getKrLyrics().matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*")) {
                nextItemRomanizeText.setVisibility(View.VISIBLE);
                try {
                    String romanize = TextUtils.isEmpty(currLyricsItem.getRmLyrics()) ? "[" + KoreanRomanizer.romanize(currLyricsItem.getKrLyrics()).toLowerCase() + "]" : "[" + currLyricsItem.getRmLyrics() + "]";
                    nextItemRomanizeText.setText(romanize);
                } catch (Exception e) {
                    e.printStackTrace();
                    nextItemRomanizeText.setVisibility(View.GONE);
                }
            } else {
                nextItemRomanizeText.setVisibility(View.GONE);
            }

            nextItemSubText.setText(currLyricsItem.getEnLyrics());
        }
    }

    /**
     * Toggles the bookmark of the current line. The database decides the direction: an existing
     * row is deleted and the off animation plays, otherwise the line is saved with the current
     * time and the on animation plays. The in-memory flag is updated to match.
     */
    private void startBookmark() {
        int position = currIndex;
        BookmarkItem item = currLyricsItem;
        // currIndex must be 0 or more here; the bookmark button stays hidden until playBookmark
        // has shown a line.
        BookmarkItem bookmarkItem = db.getBookmarkItem(item.getBookmarkId());
        if (bookmarkItem != null) {
            lyricsItems.get(position).setBookmarked(false);
            bookmarkOffLottie.setVisibility(View.VISIBLE);
            bookmarkOffLottie.playAnimation();
            db.deleteBookmarkItem(bookmarkItem.getBookmarkId());
        } else {
            lyricsItems.get(position).setBookmarked(true);
            bookmarkOnLottie.setVisibility(View.VISIBLE);
            bookmarkOnLottie.playAnimation();
            // The save time is stamped on the shared line object before it is written.
            item.setBookmarkAt(System.currentTimeMillis());
            db.insertOrUpdateBookmarkItem(item);
        }
    }

    /**
     * Starts fully transparent and fades to opaque over 1000 ms.
     */
    private void showResultView() {
        resultLayout.setAlpha(0f);
        resultLayout.setVisibility(View.VISIBLE);
        resultLayout.animate().alpha(1f).setDuration(1000);
    }

    private void closeResultView() {
        resultLayout.setVisibility(View.GONE);
    }

    /**
     * Checked for null because the task may finish after the views are gone.
     */
    private void startLoading() {
        if (this.loadingLayout == null)
            return;
        this.loadingLayout.setVisibility(View.VISIBLE);
    }

    private void endLoading() {
        if (this.loadingLayout == null)
            return;
        if (this.loadingLayout.getVisibility() == View.VISIBLE)
            this.loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Background import of one video's lyrics. It takes the video id and either a lyrics URL or
     * JSON text, syncs the lyric rows in the database, moves old bookmarks onto the new lines, and
     * updates the video record. onPostExecute hides loading and reloads the list from the
     * database.
     */
    class initLyricsData extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            // Parameter order is fixed: video id first, then URL or JSON.
            String videoId = strings[0];
            VideoHistoryItem item = db.getVideoHistoryItem(videoId);

            String json = strings[1];

            try {
                // For the URL case, the page is fetched and its text content is parsed as the
                // JSON.
                if (json.startsWith("https://lyrics.example/")) {
                    Document doc = Jsoup.connect(json).ignoreContentType(true).get();
                    json = doc.text();
                }

                // The JSON must hold an events array; each element becomes one line, numbered by
                // its position.
                JSONObject obj = new JSONObject(json);
                JSONArray events = obj.getJSONArray("events");
                if (events == null)
                    return false;

                ArrayList<LyricsItem> lyricsItems = new ArrayList<>();
                lyricsItems.addAll(db.getLyricsItemsByVideoId(videoId));
                for (int i = 0; i < events.length(); i++) {
                    LyricsItem ly = new LyricsItem(events.getJSONObject(i));
                    // The id is built from the video id and event position, so importing again
                    // updates the same rows instead of adding copies.
                    ly.setLyricsId(Util.getLyricsId(videoId, i));
                    ly.setVideoId(videoId);
                    ly.setIndex(i);

                    db.insertOrUpdateLyricsItem(ly);
                    // Each old row whose id matches the new line, ignoring case, is taken off the
                    // stale list; what remains after the loop has no match in the new data.
                    for (int z = 0; z < lyricsItems.size(); z++) {
                        if (lyricsItems.get(z).getLyricsId().equalsIgnoreCase(ly.getLyricsId())) {
                            lyricsItems.remove(z);
                            break;
                        }
                    }
                }

                // Whatever is left was not in the new data: remove the stale lines.
                if (lyricsItems.size() > 0) {
                    for (int i = 0; i < lyricsItems.size(); i++) {
                        db.deleteLyricsItem(lyricsItems.get(i).getLyricsId());
                    }
                }

                // Bookmarks are read before they are deleted below; the list of candidate lines
                // now holds the stale rows already deleted plus every current row.
                ArrayList<BookmarkItem> bookmarkItems = new ArrayList<>();
                bookmarkItems.addAll(db.getBookmarkItemsByVideoId(videoId));

                lyricsItems.addAll(db.getLyricsItemsByVideoId(videoId));
                // All of the video's bookmarks are dropped and only those that overlap a line are
                // written back, so a bookmark that overlaps no line is not restored.
                db.deleteBookmarkItemsByVideoId(videoId);

                // Re-attach old bookmarks to the new lines that overlap them in time.
                for (int i = 0; i < bookmarkItems.size(); i++) {
                    BookmarkItem bookmarkItem = bookmarkItems.get(i);
                    long bookmarkStart = bookmarkItem.getStart();
                    long bookmarkEnd = bookmarkItem.getStart() + bookmarkItem.getDuration();
                    for (int x = 0; x < lyricsItems.size(); x++) {
                        LyricsItem lyricsItem = lyricsItems.get(x);
                        long lyricsStart = lyricsItem.getStart();
                        long lyricsEnd = lyricsItem.getStart() + lyricsItem.getDuration();

                        // The spans share some time: touching ends do not count, and a line that
                        // holds the whole bookmark does.
                        if (lyricsStart < bookmarkEnd && lyricsEnd > bookmarkStart) {
                            String bookmarkEn = bookmarkItem.getEnLyrics().trim().replace("  ", " ");
                            String lyricsEn = lyricsItem.getEnLyrics().trim().replace("  ", " ");

                            bookmarkItem.setBookmarkId(lyricsItem.getLyricsId());
                            bookmarkItem.setEnLyrics(lyricsItem.getEnLyrics());
                            bookmarkItem.setKrLyrics(lyricsItem.getKrLyrics());
                            bookmarkItem.setDuration(lyricsItem.getDuration());
                            bookmarkItem.setStart(lyricsItem.getStart());
                            db.insertOrUpdateBookmarkItem(bookmarkItem);
                        }
                    }
                }
                // The update flag and line count are written to a fresh copy of the record read
                // from the database, not to currVideoItem.
                item.setLyricsNeedUpdate(false);
                item.setLyricsCount(db.getLyricsItemsCount(videoId));
                db.insertOrUpdateVideoHistoryItem(item);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Parse and database errors are only printed; the result is always true and
            // onPostExecute ignores it, so the list reloads from whatever the database holds.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bool) {
            super.onPostExecute(bool);
            endLoading();
            setLyricsList(false);
        }
    }
}
