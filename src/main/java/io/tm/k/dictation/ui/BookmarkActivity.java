/*
 * Lists every saved bookmark in one column, flagging the first bookmark met for each video as a
 * header that carries the video's title. A swipe on a row offers delete and play. Delete is
 * deferred: the row leaves the in-memory list, an undo message expands, and its onExpanded
 * callback posts runnable to remove the bookmark from the database 3000 ms later. Cancel drops the
 * pending item and reloads from the database. A new swipe option click or a back press while the
 * message is open commits the pending delete at once.
 */
package io.tm.k.dictation.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;

import io.tm.k.dictation.R;
import io.tm.k.dictation.adapter.BookmarkAdapter;
import io.tm.k.dictation.base.BaseActivity;
import io.tm.k.dictation.base.ExpandLayout;
import io.tm.k.dictation.base.RecyclerTouchListener;
import io.tm.k.dictation.common.Common;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.data.VideoHistoryItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkActivity extends BaseActivity {

    LinearLayout emptyLayout, listLayout;
    LottieAnimationView emptyLottie;

    RecyclerView lv;
    LinearLayoutManager manager;
    BookmarkAdapter adapter;
    ArrayList<BookmarkItem> bookmarkItems;

    Map<String, List<BookmarkItem>> map;
    /**
     * Video ids already met during refreshList, in the order seen; the first bookmark of each id
     * becomes a header.
     */
    ArrayList<String> videoList;

    Button playButton, shuffleButton;

    RecyclerTouchListener touchListener;
    ExpandLayout messageExpand;
    /**
     * Bookmark taken out of the list but still in the database; runnable and the commit paths
     * check it for null, so cancel turns them into no-ops.
     */
    BookmarkItem deleteItem = null;
    Button cancelButton;
    /**
     * Assigned in initView after the click listeners are set, and used to schedule and cancel
     * runnable.
     */
    Handler messageHandler = null;
    // Commits the pending delete once the undo message has been shown long enough
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(deleteItem != null) {
                db.deleteBookmarkItem(deleteItem.getBookmarkId());
                // Reloading from the database keeps the deleted row out and rebuilds the header
                // flags.
                refreshList();
            }
            if(messageExpand.isExpanded()) {
                messageExpand.collapse(true);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate, so edits made in the player
        // appear here.
        refreshList();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back while the undo message shows cancels the timer and deletes right away, with no list
        // refresh.
        if(messageExpand != null && messageExpand.isExpanded()) {
            messageHandler.removeCallbacks(runnable);
            messageExpand.collapse(false);

            if(deleteItem != null) {
                db.deleteBookmarkItem(deleteItem.getBookmarkId());
            }
        }
    }

    private void initView() {

        fv(R.id.button_back).setOnClickListener(v -> onBackPressed());


        emptyLayout = fv(R.id.layout_empty);
        emptyLottie = fv(R.id.lottie_empty_bookmarks);
        emptyLottie.setRepeatCount(1000);

        listLayout = fv(R.id.layout_list);
        playButton = fv(R.id.button_play);
        playButton.setOnClickListener(view -> {
            Intent intent = new Intent(BookmarkActivity.this, BookmarkPlayerActivity.class);
            // Starts the player on the first row in the order refreshList built.
            intent.putExtra(Common.INTENT_BOOKMARK, bookmarkItems.get(0));
            startActivity(intent);
        });

        shuffleButton = fv(R.id.button_shuffle);
        shuffleButton.setOnClickListener(view -> {
            // No start bookmark: the player starts at the first of its shuffled list.
            Intent intent = new Intent(BookmarkActivity.this, BookmarkPlayerActivity.class);
            intent.putExtra("intent_shuffle", true);
            startActivity(intent);
        });

        bookmarkItems = new ArrayList<>();
        map = new HashMap<>();
        videoList = new ArrayList<>();

        // This first load has no header flags; the refreshList in onResume replaces it with the
        // grouped list.
        bookmarkItems.addAll(db.getBookmarkItems());

        lv = fv(R.id.lv);
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);
        lv.setHasFixedSize(false);

        // The adapter shares bookmarkItems, so refreshList and the delete path change this list in
        // place and notify instead of passing a new one.
        adapter = new BookmarkAdapter(this, R.layout.item_bookmark, bookmarkItems, bookmarkAdapterListener);
        adapter.setKoreanRomanization(sp.isSettingsKoreanRomanization());
        lv.setAdapter(adapter);

        touchListener = new RecyclerTouchListener(this, lv);
        touchListener
                .setClickable(new RecyclerTouchListener.OnRowClickListener() {
                    @Override
                    public void onRowClicked(int position) {
                    }

                    @Override
                    public void onIndependentViewClicked(int independentViewID, int position) {
                    }
                })
                .setViewsToFade().setSwipeOptionViews(R.id.button_bookmark, R.id.button_play)
                .setSwipeable(R.id.layout_front, R.id.layout_background, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
                    @Override
                    public void onSwipeOptionClicked(int viewID, int position) {
                        // A pending delete is committed before acting, so at most one row waits
                        // for undo at a time.
                        if(messageExpand != null && messageExpand.isExpanded()) {
                            messageHandler.removeCallbacks(runnable);
                            messageExpand.collapse(false);

                            if(deleteItem != null) {
                                db.deleteBookmarkItem(deleteItem.getBookmarkId());
                            }
                        }

                        if (viewID == R.id.button_bookmark) {
                            deleteItem = bookmarkItems.get(position);
                            // Only the in-memory row goes here; the database delete waits for
                            // runnable or a later commit.
                            bookmarkItems.remove(position);

                            boolean isEmpty = (bookmarkItems == null || bookmarkItems.size() <= 0);
                            emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                            listLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                            if(isEmpty) {
                                emptyLottie.playAnimation();
                            }else {
                                emptyLottie.pauseAnimation();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            if(adapter != null) {
                                // Gives the adapter the removed row's index; refreshList sets it
                                // back to -1.
                                adapter.setDeleteIndex(position);
                            }
                            // Expanding fires onExpanded, which starts the 3-second timer.
                            messageExpand.expand(true);
                        } else if (viewID == R.id.button_play) {
                            Intent intent = new Intent(BookmarkActivity.this, BookmarkPlayerActivity.class);
                            intent.putExtra(Common.INTENT_BOOKMARK, bookmarkItems.get(position));
                            startActivity(intent);
                        }
                    }
                });

        lv.addOnItemTouchListener(touchListener);

        messageExpand = fv(R.id.expand_message);
        messageExpand.setExpandLayoutListener(new ExpandLayout.ExpandLayoutListener() {
            @Override
            public void onExpanded() {
                messageHandler.postDelayed(runnable, 3000);
            }

            @Override
            public void onCollapsed() {

            }
        });

        messageHandler = new Handler();
        // The message starts hidden, so the first delete's expand triggers onExpanded.
        messageExpand.collapse(false);
        cancelButton = fv(R.id.button_cancel);
        cancelButton.setOnClickListener(view -> {
            // Clearing deleteItem first leaves the bookmark in the database, so the reload below
            // brings the row back.
            deleteItem = null;
            refreshList();
            messageExpand.collapse(true);
            messageHandler.removeCallbacks(runnable);
        });
    }

    // ----- List, Classes  ----
    private void refreshList() {

        if(bookmarkItems == null) {
            bookmarkItems = new ArrayList<>();
        }
        bookmarkItems.clear();

        map.clear();
        videoList.clear();
        ArrayList<BookmarkItem> bookmarkItemList = new ArrayList<>();
        bookmarkItemList.addAll(db.getBookmarkItems());

        for(int i = 0; i < bookmarkItemList.size(); i++) {
            BookmarkItem item = bookmarkItemList.get(i);
            String videoId = item.getVideoId();
            if (videoList.indexOf(videoId) < 0) {
                VideoHistoryItem video = db.getVideoHistoryItem(videoId);
                item.setHeader(true);
                item.setVideoTitle(video.getTitle());
                videoList.add(videoId);
            }else {
                item.setHeader(false);
            }
            bookmarkItems.add(item);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // videoList gains an id for every video met, so it is empty exactly when no bookmarks were
        // loaded.
        boolean isEmpty = (videoList == null || videoList.size() <= 0);
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        listLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        if(isEmpty) {
            emptyLottie.playAnimation();
        }else {
            emptyLottie.pauseAnimation();
            if(adapter != null) {
                adapter.setDeleteIndex(-1);
            }
        }
    }

    /**
     * Row taps toggle the hint and save it to the database, so the choice survives a reload; the
     * more button opens the row's swipe options.
     */
    BookmarkAdapter.BookmarkAdapterListener bookmarkAdapterListener = new BookmarkAdapter.BookmarkAdapterListener() {
        @Override
        public void OnItemClick(int position, BookmarkItem item) {
            if(item != null) {
                item.setShowHint(!item.isShowHint());
                // Setting the listed item as well keeps the shown row in step when the two are
                // different objects.
                bookmarkItems.get(position).setShowHint(item.isShowHint());
                db.insertOrUpdateBookmarkItem(item);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void OnItemLongClick(int position, BookmarkItem item) {

        }

        @Override
        public void onMoreButtonClicked(int position, BookmarkItem item) {
            if(touchListener != null) {
                touchListener.openSwipeOptions(position);
            }
        }

        @Override
        public void onBookmarkButtonClicked(int position, BookmarkItem item) {

        }
    };


}
