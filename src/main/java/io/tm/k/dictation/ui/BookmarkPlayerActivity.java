/*
 * Plays saved lyric bookmarks as short clips of YouTube videos, one at a time, with prev/next
 * stepping, an up-next preview, a scrollable bookmark list, a lyric hint toggle and a delete that
 * can be undone. onCreate reads the starting bookmark and shuffle flag, and initView binds the
 * views and starts the player. Once the player reports ready, setControlData wires every control
 * that needs the player, and refreshBookmarkList loads the bookmarks from db and loads the current
 * video. playBookmark moves to whatever currIndex holds; onVideoDuration then seeks to the clip
 * start and onCurrentSecond pauses near the clip end. bookmarkItems, currIndex, currBookmarkItem
 * and deleteItem are shared by all of these paths.
 */
package io.tm.k.dictation.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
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

import java.util.ArrayList;
import java.util.Collections;

import net.crizin.KoreanRomanizer;

public class BookmarkPlayerActivity extends BaseActivity {
    // View variables
    ImageButton finishButton;
    /**
     * Shows the 1-based position and the list size, such as "3/5".
     */
    TextView contentsText;
    TextView currText;
    TextView durationText;
    /**
     * Display only: its touch listener consumes every event, so progress changes only from
     * onCurrentSecond.
     */
    SeekBar seekBar;
    LinearLayout speakButton;
    ImageView speakImage;
    LottieAnimationView speakLottie;
    LinearLayout playButton;
    ImageView playImage;
    LottieAnimationView playLottie;
    LottieAnimationView pauseLottie;
    LinearLayout bookmarkButton;
    ImageView bookmarkImage;
    LottieAnimationView bookmarkOffLottie;
    ImageButton prevButton;
    ImageButton nextButton;
    TouchEventLayout playerLayout;
    YouTubePlayerView player;
    TextView krLyricsText;
    TextView romanizeText;
    TextView enLyricsText;
    ImageButton hintButton;
    LinearLayout upNextButton;
    LinearLayout emptyLayout;
    LinearLayout nextItemLayout;
    TextView nextItemText;
    TextView nextItemRomanizeText;
    TextView nextItemSubText;
    ImageButton nextItemPlayButton;
    ExpandLayout listExpand;
    RecyclerView lv;
    BookmarkAdapter adapter;
    ExpandLayout messageExpand;
    Button cancelButton;
    LinearLayoutManager manager;

    // Data variables
    ArrayList<BookmarkItem> bookmarkItems;
    /**
     * The clip being played; onCurrentSecond and onSeekPlay read its start and duration in
     * milliseconds.
     */
    BookmarkItem currBookmarkItem;
    /**
     * The bookmark marked for deletion while the delete message is shown; null when no delete is
     * pending.
     */
    BookmarkItem deleteItem = null;
    /**
     * Position of currBookmarkItem in bookmarkItems; refreshBookmarkList recomputes it by bookmark
     * id after each reload.
     */
    int currIndex = 0;
    /**
     * True once onVideoDuration has handled the loaded video. Each loadVideo resets it, so the
     * next positive duration report seeks to the clip start again.
     */
    boolean setDuration = false;
    /**
     * Read from the intent; when true, every reload of the list is shuffled.
     */
    boolean shuffle = false;

    /**
     * Schedules runnable, which does the delayed delete; runnable stays null until setControlData
     * builds it.
     */
    Handler messageHandler = null;
    Runnable runnable = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_player);
        // Keeps the player screen in portrait only.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // If an extra is missing, currBookmarkItem stays null and shuffle stays false, and
        // refreshBookmarkList then picks the first bookmark.
        if (getIntent() != null) {
            currBookmarkItem = getIntent().getParcelableExtra(Common.INTENT_BOOKMARK);
            shuffle = getIntent().getBooleanExtra("intent_shuffle", false);
        }

        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A delete still waiting for its undo delay is done now, without the screen work.
        if (messageHandler != null) messageHandler.removeCallbacks(runnable);
        if (deleteItem != null && messageExpand.isExpanded()) db.deleteBookmarkItem(deleteItem.getBookmarkId());
        if (player != null) player.release();
    }

    @Override
    public void onBackPressed() {
        // Back reuses the finish button's listener: it closes the screen until the player is
        // ready, then also pauses the player.
        finishButton.callOnClick();
    }

    /**
     * Installed as the finish button's listener once the player exists, so leaving the screen
     * stops playback first.
     */
    private void finishView(YouTubePlayer youTubePlayer) {
        youTubePlayer.pause();
        finish();
    }

    /**
     * Binds the views and starts the player. Controls that need a YouTubePlayer are wired later in
     * setControlData.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        finishButton = fv(R.id.button_finish);
        // Provisional listener: until the player is ready it only closes the screen.
        // setControlData replaces it with finishView.
        finishButton.setOnClickListener(v -> finish());

        contentsText = fv(R.id.text_contents);
        contentsText.setText("");

        currText = fv(R.id.text_curr);
        durationText = fv(R.id.text_duration);

        seekBar = fv(R.id.seekBar_control);
        // Returning true from onTouch for every event keeps the user from dragging the bar.
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        speakButton = fv(R.id.button_speak);
        speakImage = fv(R.id.image_speak);
        speakImage.setVisibility(View.VISIBLE);
        speakLottie = fv(R.id.lottie_speak);
        speakLottie.setVisibility(View.GONE);
        // While the speak animation runs, the button is disabled and the static icon is swapped
        // for the animation.
        speakLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                speakButton.setEnabled(false);
                speakImage.setVisibility(View.GONE);
                speakLottie.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                speakButton.setEnabled(true);
                speakImage.setVisibility(View.VISIBLE);
                speakLottie.setVisibility(View.GONE);
            }
        });

        playButton = fv(R.id.button_play);
        playImage = fv(R.id.image_play);
        // The tag is read by the play button and by onSeekPlay; onStateChange keeps it in step
        // with the player state.
        playImage.setTag(0); // 0 : play, 1 : pause
        playLottie = fv(R.id.lottie_play);
        // Each of the play and pause animations hides the other one when it starts, so the two
        // never show together.
        playLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                pauseLottie.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
            }
        });
        pauseLottie = fv(R.id.lottie_pause);
        pauseLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                playLottie.setVisibility(View.GONE);
            }
        });

        bookmarkButton = fv(R.id.button_bookmark);
        // Toggles the pending delete. While the message is shown, a click undoes the delete and
        // restores the "on" icon. Otherwise it animates the icon off, marks the current bookmark
        // and expands the message. Once setControlData has set the expand listener, expanding
        // schedules the delete.
        bookmarkButton.setOnClickListener(v -> {
            if (messageExpand.isExpanded()) {
                deleteItem = null;
                messageExpand.collapse(true);
                messageHandler.removeCallbacks(runnable);
                bookmarkImage.setImageResource(R.drawable.ic_bookmark_on_blue_24);
                bookmarkOffLottie.setVisibility(View.GONE);
                bookmarkImage.setVisibility(View.VISIBLE);
            } else {
                bookmarkOffLottie.setVisibility(View.VISIBLE);
                bookmarkOffLottie.playAnimation();
                deleteItem = currBookmarkItem;
                messageExpand.expand(true);
            }
        });

        bookmarkImage = fv(R.id.image_bookmark);
        bookmarkImage.setVisibility(View.VISIBLE);
        bookmarkImage.setImageResource(R.drawable.ic_bookmark_on_blue_24);
        bookmarkOffLottie = fv(R.id.lottie_bookmark_off);
        // The off animation hides the static icon while it plays, then leaves the gray "off" icon
        // in its place.
        bookmarkOffLottie.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                bookmarkImage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                bookmarkImage.setImageResource(R.drawable.ic_bookmark_off_gray_24);
                bookmarkImage.setVisibility(View.VISIBLE);
                bookmarkOffLottie.setVisibility(View.GONE);
            }
        });

        prevButton = fv(R.id.button_prev);
        nextButton = fv(R.id.button_next);

        playerLayout = fv(R.id.layout_player);

        // The player view is created in code and placed inside playerLayout.
        player = new YouTubePlayerView(BookmarkPlayerActivity.this);
        playerLayout.addView(player);

        // controls(0) hides the player's own controls, so the activity's buttons are the only
        // playback controls.
        IFramePlayerOptions options = new IFramePlayerOptions.Builder().controls(0).ivLoadPolicy(0).ccLoadPolicy(0).build();

        // With automatic initialization off, the player starts only through the initialize call
        // below, which passes these options.
        player.setEnableAutomaticInitialization(false);
        player.initialize(new AbstractYouTubePlayerListener() {

            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                super.onReady(youTubePlayer);

                setControlData(youTubePlayer);

                refreshBookmarkList(youTubePlayer);
            }

            @Override
            public void onCurrentSecond(YouTubePlayer youTubePlayer, float second) {
                super.onCurrentSecond(youTubePlayer, second);
                float millis = second * 1000.0F;
                currText.setText(Util.getTimeString((long) millis));
                seekBar.setProgress((int) millis);

                if (millis >= (currBookmarkItem.getStart() + currBookmarkItem.getDuration() - 200L)) {
                    youTubePlayer.pause();
                }
            }

            @Override
            public void onVideoDuration(YouTubePlayer youTubePlayer, float duration) {
                super.onVideoDuration(youTubePlayer, duration);

                if (setDuration || duration <= 0) return;

                onSeekPlay(youTubePlayer);

                float millis = duration * 1000.0F;
                durationText.setText(Util.getTimeString((long) millis));
                seekBar.setMax((int) millis);
                setDuration = true;
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);

                if (playImage == null) return;

                boolean isPlaying = state == PlayerConstants.PlayerState.PLAYING;
                playImage.setImageResource(isPlaying ? R.drawable.ic_pause_white_36 : R.drawable.ic_play_arrow_white_36);
                playImage.setTag(isPlaying ? 1 : 0);
            }
        }, options);

        krLyricsText = fv(R.id.text_lyrics_kr);
        romanizeText = fv(R.id.text_lyrics_kr_romanize);
        enLyricsText = fv(R.id.text_lyrics_en);

        hintButton = fv(R.id.button_hint);
        // Flips the current item's showHint flag. Visibility and icon use the old value, so a hint
        // that was showing is hidden.
        hintButton.setOnClickListener(v -> {
            boolean isShowHint = currBookmarkItem.isShowHint();
            currBookmarkItem.setShowHint(!isShowHint);
            enLyricsText.setVisibility(isShowHint ? View.GONE : View.VISIBLE);
            hintButton.setImageResource(isShowHint ? R.drawable.ic_eye_close_gray_24 : R.drawable.ic_eye_open_blue_24);
        });

        upNextButton = fv(R.id.layout_up_next);
        // Collapsing the list shows the next-item preview again only if a next item exists,
        // meaning currIndex is not the last index.
        upNextButton.setOnClickListener(v -> {
            if (listExpand != null) {
                if (listExpand.isExpanded()) {
                    listExpand.collapse(true);
                    if (currIndex < bookmarkItems.size() - 1) nextItemLayout.setVisibility(View.VISIBLE);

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

        listExpand = fv(R.id.expand_list);
        listExpand.collapse(false);

        lv = fv(R.id.lv);

        // A one-span grid works as a single-column list. The manager is kept for
        // scrollToPositionWithOffset.
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);

        // This same list object is handed to the adapter in setControlData. refreshBookmarkList
        // clears and refills it in place, so the adapter keeps seeing the current contents.
        bookmarkItems = new ArrayList<>();

        messageExpand = fv(R.id.expand_message);
        // Created on the main thread in onCreate, so the delayed delete runs on the main thread
        // too.
        messageHandler = new Handler();
        messageExpand.collapse(false);
        cancelButton = fv(R.id.button_cancel);
        // Undoes the pending delete the same way the bookmark button does, and removes the
        // scheduled runnable.
        cancelButton.setOnClickListener(v -> {
            deleteItem = null;
            bookmarkImage.setImageResource(R.drawable.ic_bookmark_on_blue_24);
            bookmarkOffLottie.setVisibility(View.GONE);
            bookmarkImage.setVisibility(View.VISIBLE);
            messageExpand.collapse(true);
            messageHandler.removeCallbacks(runnable);
        });
    }

    /**
     * Called once from onReady. It wires every listener that needs the player and builds the
     * adapter and the delayed-delete runnable.
     */
    private void setControlData(YouTubePlayer youTubePlayer) {
        finishButton.setOnClickListener(v -> finishView(youTubePlayer));

        // When the delete message is shown, the delete happens at once instead of after the delay.
        // The step uses the old list before reloading. Example: with A, B, C and B marked at index
        // 1, B is deleted, A becomes current at index 0, and the reload finds A at index 0 of A,
        // C. Elsewhere, prev is hidden at index 0 and next at the last index, which keeps these
        // steps in range.
        prevButton.setOnClickListener(v -> {
            if (messageExpand.isExpanded()) {
                messageHandler.removeCallbacks(runnable);
                bookmarkOffLottie.setVisibility(View.GONE);
                messageExpand.collapse(true);

                if (deleteItem != null) {
                    db.deleteBookmarkItem(deleteItem.getBookmarkId());
                    currIndex -= 1;
                    if (adapter != null) adapter.setCurrIndex(currIndex);
                    currBookmarkItem = bookmarkItems.get(currIndex);
                    refreshBookmarkList(youTubePlayer);
                }

            } else {
                currIndex -= 1;
                playBookmark(youTubePlayer);
            }
        });

        // Same as prev but steps forward. With A, B, C and B marked, C becomes current, and the
        // reload finds it at index 1 of A, C.
        nextButton.setOnClickListener(v -> {
            if (messageExpand.isExpanded()) {
                messageHandler.removeCallbacks(runnable);
                bookmarkOffLottie.setVisibility(View.GONE);
                messageExpand.collapse(true);

                if (deleteItem != null) {
                    db.deleteBookmarkItem(deleteItem.getBookmarkId());
                    currIndex += 1;
                    if (adapter != null) adapter.setCurrIndex(currIndex);
                    currBookmarkItem = bookmarkItems.get(currIndex);
                    refreshBookmarkList(youTubePlayer);
                }
            } else {
                currIndex += 1;
                playBookmark(youTubePlayer);
            }
        });

        // The preview this button sits in is shown only when a next item exists, so the step stays
        // in range.
        nextItemPlayButton.setOnClickListener(v -> {
            currIndex += 1;
            playBookmark(youTubePlayer);
        });

        // Replays the current clip from its start. The animation's listener disables the button
        // until the animation ends.
        speakButton.setOnClickListener(v -> {
            onSeekPlay(youTubePlayer);
            speakLottie.setVisibility(View.VISIBLE);
            speakLottie.playAnimation();
        });

        // Uses the tag that onStateChange keeps: 1 means playing, so the click pauses; anything
        // else plays.
        playButton.setOnClickListener(v -> {
            if (playImage == null) return;
            if ((int) playImage.getTag() == 1) {
                youTubePlayer.pause();
            } else {
                youTubePlayer.play();
            }
        });

        adapter = new BookmarkAdapter(this, R.layout.item_bookmark_player, bookmarkItems, new BookmarkAdapter.BookmarkAdapterListener() {
            @Override
            public void OnItemClick(int index, BookmarkItem bookmarkItem) {
                // A click on the item already playing is ignored, so its clip is not reloaded.
                if (index != currIndex) {
                    currIndex = index;
                    playBookmark(youTubePlayer);
                }
            }

            @Override
            public void OnItemLongClick(int index, BookmarkItem bookmarkItem) {
                // Not used
            }

            @Override
            public void onBookmarkButtonClicked(int index, BookmarkItem bookmarkItem) {
                // Not used
            }

            @Override
            public void onMoreButtonClicked(int index, BookmarkItem bookmarkItem) {
                // Not used
            }
        });
        adapter.setKoreanRomanization(sp.isSettingsKoreanRomanization());
        lv.setAdapter(adapter);

        runnable = new Runnable() {
            @Override
            public void run() {
                // Runs 3 s after the delete message expands, unless cancel, the bookmark button or
                // prev/next removes it first. Deleting the only remaining bookmark closes the
                // screen. Otherwise, if the deleted one is still current, it advances and wraps
                // from the last index to 0, so with 3 items index 2 becomes 0.
                if (deleteItem != null) {
                    db.deleteBookmarkItem(deleteItem.getBookmarkId());
                    if (bookmarkItems.size() <= 1) {
                        finish();

                    } else {
                        // This is a reference comparison. It holds only while currBookmarkItem is
                        // still the same object that was marked for deletion.
                        if (deleteItem == currBookmarkItem) {
                            currIndex = currIndex == bookmarkItems.size() - 1 ? 0 : currIndex + 1;
                            if (adapter != null) adapter.setCurrIndex(currIndex);
                            currBookmarkItem = bookmarkItems.get(currIndex);
                        }
                        refreshBookmarkList(youTubePlayer);
                    }
                }

                if (messageExpand.isExpanded()) {
                    messageExpand.collapse(true);
                }
            }
        };

        messageExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                // Each expansion schedules one run after 3000 ms. Cancel, the bookmark button and
                // prev/next remove it.
                messageHandler.postDelayed(runnable, 3000);
            }

            @Override
            public void onCollapsed() {
                // Not used
            }
        });
    }

    /**
     * Seeks in whole seconds, rounded to the nearest: a start of 12499 ms gives 12999 / 1000 = 12
     * s, and 12500 ms gives 13 s. Playback can therefore begin up to half a second from the
     * bookmark's start. Playback is started only when the tag shows the player is not already
     * playing.
     */
    private void onSeekPlay(YouTubePlayer youTubePlayer) {
        youTubePlayer.seekTo(Math.round((currBookmarkItem.getStart() + 500L) / 1000L));
        if ((int) playImage.getTag() != 1) youTubePlayer.play();
    }

    /**
     * Callers set currIndex first. This makes that item current, then updates the counter, the nav
     * buttons, the next-item preview and the lyrics, and finally loads the video.
     */
    private void playBookmark(YouTubePlayer youTubePlayer) {
        currBookmarkItem = bookmarkItems.get(currIndex);
        // Returns with nothing updated if the list holds null at this index.
        if (currBookmarkItem == null) return;

        if (adapter != null) {
            adapter.setCurrIndex(currIndex);
            manager.scrollToPositionWithOffset(currIndex, 0);
        }
        contentsText.setText((currIndex + 1) + "/" + bookmarkItems.size());
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);

        // At the last index, next is hidden and the "no next" layout replaces the preview. Prev is
        // hidden only at index 0 when more items follow.
        if (currIndex == bookmarkItems.size() - 1) {
            nextButton.setVisibility(View.INVISIBLE);
            nextItemLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            if (currIndex == 0) prevButton.setVisibility(View.INVISIBLE);
            if (listExpand != null && !listExpand.isExpanded()) nextItemLayout.setVisibility(View.VISIBLE);
            BookmarkItem nextItem = bookmarkItems.get(currIndex + 1);
            nextItemText.setText(nextItem.getKrLyrics());
            // True when the lyric contains at least one Hangul letter or syllable. Only then is a
            // romanization line offered.
            boolean isValidKorean = nextItem.getKrLyrics().matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*");
            if (sp.isSettingsKoreanRomanization() && isValidKorean) {
                nextItemRomanizeText.setVisibility(View.VISIBLE);
                try {
                    // A stored romanization is preferred. Otherwise one is generated and
                    // lowercased, and either is shown in brackets. Any failure hides the line.
                    String romanize = TextUtils.isEmpty(nextItem.getRmLyrics()) ? "[" + KoreanRomanizer.romanize(nextItem.getKrLyrics()).toLowerCase() + "]" : "[" + nextItem.getRmLyrics() + "]";
                    nextItemRomanizeText.setText(romanize);
                } catch (Exception e) {
                    e.printStackTrace();
                    nextItemRomanizeText.setVisibility(View.GONE);
                }
            } else {
                nextItemRomanizeText.setVisibility(View.GONE);
            }
            nextItemSubText.setText(nextItem.getEnLyrics());
        }

        krLyricsText.setText(currBookmarkItem.getKrLyrics());
        boolean isValidKorean = currBookmarkItem.getKrLyrics().matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*");
        if (sp.isSettingsKoreanRomanization() && isValidKorean) {
            romanizeText.setVisibility(View.VISIBLE);
            try {
                String romanize = TextUtils.isEmpty(currBookmarkItem.getRmLyrics()) ? "[" + KoreanRomanizer.romanize(currBookmarkItem.getKrLyrics()).toLowerCase() + "]" : "[" + currBookmarkItem.getRmLyrics() + "]";
                romanizeText.setText(romanize);
            } catch (Exception e) {
                e.printStackTrace();
                romanizeText.setVisibility(View.GONE);
            }
        } else {
            romanizeText.setVisibility(View.GONE);
        }
        enLyricsText.setText(currBookmarkItem.getEnLyrics());
        hintButton.setImageResource(currBookmarkItem.isShowHint() ? R.drawable.ic_eye_open_blue_24 : R.drawable.ic_eye_close_gray_24);
        enLyricsText.setVisibility(currBookmarkItem.isShowHint() ? View.VISIBLE : View.GONE);

        // The load is delayed 100 ms. The runnable reads currBookmarkItem when it runs, so a
        // change made within that time loads the newer item. setDuration is cleared so the next
        // duration report seeks to the new clip's start.
        enLyricsText.postDelayed(new Runnable() {
            @Override
            public void run() {
                youTubePlayer.loadVideo(currBookmarkItem.getVideoId(), 0);
                setDuration = false;
            }
        }, 100);
    }

    /**
     * Reloads all bookmarks from db into the shared list, restores the current item and its
     * lyrics, reloads its video, then finds its new index and rebuilds the counter, nav buttons
     * and preview.
     */
    private void refreshBookmarkList(YouTubePlayer youTubePlayer) {
        if (bookmarkItems == null) bookmarkItems = new ArrayList<>();
        bookmarkItems.clear();
        bookmarkItems.addAll(db.getBookmarkItems());
        // Each reload is shuffled anew; the current bookmark is found again by id below. Without
        // one (shuffle play), the first of the list becomes current.
        if (shuffle) Collections.shuffle(bookmarkItems);
        if (currBookmarkItem == null && !bookmarkItems.isEmpty()) currBookmarkItem = bookmarkItems.get(0);

        // Same lyric, hint and delayed video-load steps as playBookmark, but for the item kept
        // across the reload.
        if (currBookmarkItem != null) {
            krLyricsText.setText(currBookmarkItem.getKrLyrics());
            boolean isValidKorean = currBookmarkItem.getKrLyrics().matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*");
            if (sp.isSettingsKoreanRomanization() && isValidKorean) {
                romanizeText.setVisibility(View.VISIBLE);
                try {
                    String romanize = TextUtils.isEmpty(currBookmarkItem.getRmLyrics()) ? "[" + KoreanRomanizer.romanize(currBookmarkItem.getKrLyrics()).toLowerCase() + "]" : "[" + currBookmarkItem.getRmLyrics() + "]";
                    romanizeText.setText(romanize);
                } catch (Exception e) {
                    e.printStackTrace();
                    romanizeText.setVisibility(View.GONE);
                }
            } else {
                romanizeText.setVisibility(View.GONE);
            }
            enLyricsText.setText(currBookmarkItem.getEnLyrics());
            hintButton.setImageResource(currBookmarkItem.isShowHint() ? R.drawable.ic_eye_open_blue_24 : R.drawable.ic_eye_close_gray_24);
            enLyricsText.setVisibility(currBookmarkItem.isShowHint() ? View.VISIBLE : View.GONE);

            enLyricsText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    youTubePlayer.loadVideo(currBookmarkItem.getVideoId(), 0);
                    setDuration = false;
                }
            }, 100);
        }

        // Resets the bookmark icon to "on", clearing any gray "off" icon left by a delete
        // animation.
        bookmarkImage.setVisibility(View.VISIBLE);
        bookmarkImage.setImageResource(R.drawable.ic_bookmark_on_blue_24);

        // Zero or one item counts as empty: the list is hidden, prev and next are removed, and the
        // counter reads "1/1".
        boolean isEmpty = bookmarkItems.size() <= 1;
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        listExpand.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if (!isEmpty) {
            for (int i = 0; i < bookmarkItems.size(); i++) {
                // Ids are compared ignoring case. If no item matches, currIndex keeps its old
                // value.
                if (bookmarkItems.get(i).getBookmarkId().equalsIgnoreCase(currBookmarkItem.getBookmarkId())) {
                    currIndex = i;
                    break;
                }
            }

            contentsText.setText((currIndex + 1) + "/" + bookmarkItems.size());
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);

            if (currIndex == bookmarkItems.size() - 1) {
                nextButton.setVisibility(View.INVISIBLE);
                nextItemLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                if (currIndex == 0) prevButton.setVisibility(View.INVISIBLE);
                if (listExpand != null && !listExpand.isExpanded()) nextItemLayout.setVisibility(View.VISIBLE);
                BookmarkItem nextItem = bookmarkItems.get(currIndex + 1);
                nextItemText.setText(nextItem.getKrLyrics());
                boolean isNextValidKorean = nextItem.getKrLyrics().matches(".*[ㄱ-ㅎㅏ-ㅣ가-힣]+.*");
                if (sp.isSettingsKoreanRomanization() && isNextValidKorean) {
                    nextItemRomanizeText.setVisibility(View.VISIBLE);
                    try {
                        String romanize = TextUtils.isEmpty(nextItem.getRmLyrics()) ? "[" + KoreanRomanizer.romanize(nextItem.getKrLyrics()).toLowerCase() + "]" : "[" + nextItem.getRmLyrics() + "]";
                        nextItemRomanizeText.setText(romanize);
                    } catch (Exception e) {
                        e.printStackTrace();
                        nextItemRomanizeText.setVisibility(View.GONE);
                    }
                } else {
                    nextItemRomanizeText.setVisibility(View.GONE);
                }
                nextItemSubText.setText(nextItem.getEnLyrics());
            }

            // The adapter is null until setControlData runs. Because onReady calls that first, the
            // list highlight and scroll are synced on the first load.
            if (adapter != null) {
                adapter.setCurrIndex(currIndex);
                manager.scrollToPositionWithOffset(currIndex, 0);
            }

        } else {
            nextItemLayout.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            contentsText.setText("1/1");
        }
    }
}
