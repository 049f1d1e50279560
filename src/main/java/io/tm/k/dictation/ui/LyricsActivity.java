/*
 * Shows every lyric line of one video, found by the play id in the intent, as bookmark rows, and
 * lets the user bookmark or unbookmark each line. On open, stored lines are shown unless none are
 * stored, the video is flagged for a lyrics update, or test mode is on; then the lyrics are
 * fetched either straight from a URL on the lyrics host or through a Firebase Storage file whose
 * contents are that URL or the JSON itself. initLyricsData parses the JSON "events" array in the
 * background, rewrites the stored lines, deletes lines past the new count, moves the video's
 * bookmarks onto new lines by time overlap and clears the update flag. Its onPostExecute then
 * calls refreshList(false), which only shows stored lines, so a fetch never starts another.
 */
package io.tm.k.dictation.ui;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import io.tm.k.dictation.R;
import io.tm.k.dictation.adapter.BookmarkAdapter;
import io.tm.k.dictation.base.BaseActivity;
import io.tm.k.dictation.common.Common;
import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.data.LyricsItem;
import io.tm.k.dictation.data.VideoHistoryItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class LyricsActivity extends BaseActivity {

    LinearLayout emptyLayout, listLayout;
    LottieAnimationView emptyLottie;

    LinearLayout loadingLayout;
    LottieAnimationView loadingLottie;

    RecyclerView lv;
    LinearLayoutManager manager;
    BookmarkAdapter adapter;
    ArrayList<BookmarkItem> bookmarkItems;

    TextView titleText;

    /**
     * History record for the video being shown; without it the activity closes before building
     * views.
     */
    VideoHistoryItem currVideoItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lyrics);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if(getIntent() != null) {
            String playId = getIntent().getStringExtra(Common.INTENT_PLAY_ID);
            if(TextUtils.isEmpty(playId)) {
                finish();
            }
            // The play id is used as the video id for this lookup.
            currVideoItem = db.getVideoHistoryItem(playId);
        }

        if(currVideoItem == null) {
            finish();
            // Returning here keeps initView from reading a null video.
            return;
        }

        initView();
    }


    private void initView() {

        loadingLayout = fv(R.id.layout_loading);
        loadingLottie = fv(R.id.lottie_loading);
        loadingLottie.setRepeatCount(10000);

        fv(R.id.button_back).setOnClickListener(v -> finish());

        titleText = fv(R.id.text_title);
        titleText.setText(currVideoItem.getTitle());

        emptyLayout = fv(R.id.layout_empty);
        emptyLottie = fv(R.id.lottie_empty_bookmarks);
        emptyLottie.setRepeatCount(1000);

        listLayout = fv(R.id.layout_list);

        bookmarkItems = new ArrayList<>();
        // Until setListData replaces them with lyric lines, the rows are this video's saved
        // bookmarks.
        bookmarkItems.addAll(db.getBookmarkItemsByVideoId(currVideoItem.getVideoId()));

        lv = fv(R.id.lv);
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);

        adapter = new BookmarkAdapter(this, R.layout.item_lyrics_bookmark, bookmarkItems, bookmarkAdapterListener);
        adapter.setKoreanRomanization(sp.isSettingsKoreanRomanization());
        lv.setAdapter(adapter);

        refreshList(true);
    }

    // ----- List, Classes  ----
    private void refreshList(boolean init) {

        ArrayList<LyricsItem> lyricsList = new ArrayList<>();
        lyricsList.addAll(db.getLyricsItemsByVideoId(currVideoItem.getVideoId()));

        if(init) {
            if(!sp.isTestMode() && lyricsList.size() > 0 && (currVideoItem == null || !currVideoItem.isLyricsNeedUpdate())
            ) {
                setListData(lyricsList);
            }else {
                // With nothing to fetch from, the activity closes.
                if(currVideoItem == null || TextUtils.isEmpty(currVideoItem.getLyricsUrl())) {
                    finish();
                }else {
                    String id = currVideoItem.getVideoId();
                    // Lyrics host URLs go straight to the task, which downloads them.
                    if(currVideoItem.getLyricsUrl().startsWith("https://lyrics-host.example/")) {
                        startLoading();
                        initLyricsData task = new initLyricsData();
                        task.execute(id, currVideoItem.getLyricsUrl());

                    }else {
                        // Any other URL is read as a Firebase Storage reference.
                        FirebaseStorage storage = FirebaseStorage.getInstance("gs://your-storage-bucket");
                        StorageReference storageRef = storage.getReferenceFromUrl(currVideoItem.getLyricsUrl());
                        // Reads at most 1024*1024 = 1048576 bytes. On failure the stored lines are
                        // shown.
                        storageRef.getBytes(1024*1024).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                            @Override
                            public void onSuccess(byte[] bytes) {
                                try {
                                    // The file contents may be a lyrics host URL or the JSON
                                    // itself, since the task checks the prefix. Empty contents
                                    // start nothing, so the current rows stay as they are.
                                    String lyricsUrl = new String(bytes);
                                    if(!TextUtils.isEmpty(lyricsUrl)) {
                                        startLoading();
                                        initLyricsData task = new initLyricsData();
                                        task.execute(id, lyricsUrl);
                                    }
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                refreshList(false);
                            }
                        });
                    }
                }
            }
        }else {
            setListData(lyricsList);
        }
    }

    /**
     * Wraps each lyric line in a BookmarkItem and marks it bookmarked when the database holds a
     * bookmark with that item's bookmark id.
     */
    private void setListData(ArrayList<LyricsItem> lyricsList) {
        if(bookmarkItems == null) {
            bookmarkItems = new ArrayList<>();
        }
        bookmarkItems.clear();

        for(int i = 0; i < lyricsList.size(); i++) {
            BookmarkItem item = new BookmarkItem(lyricsList.get(i));
            item.setBookmarked(db.addedBookmark(item.getBookmarkId()));
            bookmarkItems.add(item);
        }

        boolean hasRows = (bookmarkItems != null && bookmarkItems.size() > 0);
        emptyLayout.setVisibility(!hasRows ? View.VISIBLE : View.GONE);
        listLayout.setVisibility(!hasRows ? View.GONE : View.VISIBLE);
        if(!hasRows) {
            emptyLottie.playAnimation();
        }else {
            emptyLottie.pauseAnimation();
            if(adapter != null) {
                adapter.setDeleteIndex(-1);
            }
        }
    }

    /**
     * strings[0] is the video id and strings[1] is a lyrics host URL or JSON text; the network and
     * database work runs off the main thread, and onPostExecute runs back on it.
     */
    class initLyricsData extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            String id = strings[0];

            VideoHistoryItem video = db.getVideoHistoryItem(id);

            String lyricsData = strings[1];
            try {
                if(lyricsData.startsWith("https://lyrics-host.example/")) {
                    // ignoreContentType lets Jsoup accept a non-HTML reply such as JSON; the
                    // document's text is then parsed as JSON.
                    Document lyricsDoc = Jsoup.connect(lyricsData)
                            .ignoreContentType(true).get();
                    lyricsData = lyricsDoc.text();
                }

                JSONObject jsonObject = new JSONObject(lyricsData);

                JSONArray jsonArray = jsonObject.getJSONArray("events");

                if (jsonArray == null) {
                    return false;
                }

                ArrayList<LyricsItem> oldLyricsList = new ArrayList<>();
                oldLyricsList.addAll(db.getLyricsItemsByVideoId(id));

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject infoJson = jsonArray.getJSONObject(i);
                    LyricsItem item = new LyricsItem(infoJson);
                    // The id comes from the video id and the event index, so a refetch gives a
                    // line at the same index the same id; insertOrUpdate then overwrites it and
                    // the loop below can match it.
                    item.setLyricsId(Util.getLyricsId(id, i));
                    item.setVideoId(id);
                    item.setIndex(i);

                    db.insertOrUpdateLyricsItem(item);

                    // Each new line strikes its same-id entry from oldLyricsList, so what remains
                    // are lines past the new count. For example, 12 stored and 10 fetched leave
                    // indices 10 and 11, which are deleted below.
                    for(int j = 0; j < oldLyricsList.size(); j++) {
                        LyricsItem oldItem = oldLyricsList.get(j);
                        if(oldItem.getLyricsId().equalsIgnoreCase(item.getLyricsId())) {
                            oldLyricsList.remove(j);
                            break;
                        }
                    }
                }

                if(oldLyricsList.size() > 0) {
                    for(int i = 0; i < oldLyricsList.size(); i++) {
                        db.deleteLyricsItem(oldLyricsList.get(i).getLyricsId());
                    }
                }

                ArrayList<BookmarkItem> oldBookmarkList = new ArrayList<>();
                oldBookmarkList.addAll(db.getBookmarkItemsByVideoId(id));

                ArrayList<LyricsItem> newLyricsList = new ArrayList<>();
                // The candidates are the stale lines just deleted, still held in memory, plus the
                // lines now stored.
                newLyricsList.addAll(oldLyricsList);
                newLyricsList.addAll(db.getLyricsItemsByVideoId(id));

                // All of the video's bookmarks are removed first, and each is written back only
                // when it overlaps a candidate line, taking that line's id, text, start and
                // duration. A bookmark overlapping two lines is written twice, once under each
                // line's id; one overlapping none is not written back.
                db.deleteBookmarkItemsByVideoId(id);
                for(int i = 0; i < oldBookmarkList.size(); i++) {
                    BookmarkItem bookmarkItem =oldBookmarkList.get(i);
                    long bookmarkStart = bookmarkItem.getStart();
                    long bookmarkEnd = bookmarkItem.getStart() + bookmarkItem.getDuration();

                    for(int j = 0; j < newLyricsList.size(); j++) {
                        LyricsItem newLyricsItem = newLyricsList.get(j);
                        long newLyricsStart = newLyricsItem.getStart();
                        long newLyricsEnd = newLyricsItem.getStart() + newLyricsItem.getDuration();

                        // A line matches when it shares some time with the bookmark's span. For
                        // example, a bookmark at 10000 to 12000 matches a line starting at 11500
                        // and one from 9000 to 13000, but not one starting at 12000.
                        if(newLyricsStart < bookmarkEnd && newLyricsEnd > bookmarkStart) {

                            String lyricsString = bookmarkItem.getEnLyrics().trim().replace("  ", " ");
                            String newLyricsString = newLyricsItem.getEnLyrics().trim().replace("  ", " ");

                            bookmarkItem.setBookmarkId(newLyricsItem.getLyricsId());
                            bookmarkItem.setEnLyrics(newLyricsItem.getEnLyrics());
                            bookmarkItem.setKrLyrics(newLyricsItem.getKrLyrics());
                            bookmarkItem.setDuration(newLyricsItem.getDuration());
                            bookmarkItem.setStart(newLyricsItem.getStart());

                            db.insertOrUpdateBookmarkItem(bookmarkItem);
                        }
                    }
                }

                // Clearing the flag makes the next open use the stored lines; the line count is
                // read back from the database.
                video.setLyricsNeedUpdate(false);
                video.setLyricsCount(db.getLyricsItemsCount(id));
                db.insertOrUpdateVideoHistoryItem(video);

            }catch (Exception e) {
                // After an exception the task still returns true, and onPostExecute shows whatever
                // lines are stored.
                e.printStackTrace();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            endLoading();
            refreshList(false);
        }
    }

    /**
     * Unlike the bookmark list, a hint toggle here is not saved; the bookmark button adds or
     * removes the line's bookmark in the database.
     */
    BookmarkAdapter.BookmarkAdapterListener bookmarkAdapterListener = new BookmarkAdapter.BookmarkAdapterListener() {
        @Override
        public void OnItemClick(int position, BookmarkItem item) {
            if(item != null) {
                item.setShowHint(!item.isShowHint());
                bookmarkItems.get(position).setShowHint(item.isShowHint());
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

        }

        @Override
        public void onBookmarkButtonClicked(int position, BookmarkItem item) {
            if(item.isBookmarked()) {
                bookmarkItems.get(position).setBookmarked(false);
                db.deleteBookmarkItem(item.getBookmarkId());
            }else {
                bookmarkItems.get(position).setBookmarked(true);
                // The bookmark time is set just before the save, so it records when the line was
                // bookmarked.
                item.setBookmarkAt(System.currentTimeMillis());
                db.insertOrUpdateBookmarkItem(item);
            }
        }
    };

    private void startLoading() {
        // Returns early when the loading layout has not been found.
        if(loadingLayout == null) {
            return;
        }

        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void endLoading() {
        if(loadingLayout == null) {
            return;
        }
        if(loadingLayout.getVisibility() == View.VISIBLE)
            loadingLayout.setVisibility(View.GONE);
    }
}
