/*
 * Searches a video list handed in by the launching intent and keeps a history of searched keywords
 * in the local database. For a chosen video it opens a study/test mode popup, importing lyrics
 * first when needed. The screen switches between two panes: keyword history (refreshKeyword) and
 * matching videos (refreshResult), each with its own empty-state animation, and showing one pane
 * hides the other. A picked result opens the popup at once when lyrics are stored and no update is
 * flagged. Otherwise it fetches lyrics JSON, from a hosted URL or Firebase Storage, and passes it
 * to initLyricsData, which rewrites lyrics and bookmarks in the background before opening the
 * popup. currKeyword holds the last search so it can be rerun.
 */
package io.tm.k.dictation.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import io.tm.k.dictation.R;
import io.tm.k.dictation.adapter.KeywordAdapter;
import io.tm.k.dictation.adapter.VideoAdapter;
import io.tm.k.dictation.base.BaseActivity;
import io.tm.k.dictation.common.Common;
import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.data.KeywordItem;
import io.tm.k.dictation.data.LyricsItem;
import io.tm.k.dictation.data.VideoHistoryItem;
import io.tm.k.dictation.ui.fragment.PopupFragment;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SearchActivity extends BaseActivity {

    Button requestSongButton, voteSongButton;

    LinearLayout loadingLayout;
    EditText searchEdit;
    ImageButton searchDelButton;
    LinearLayout keywordEmptyLayout;
    LottieAnimationView emptyKeywordLottie;
    LinearLayout keywordLayout;
    RecyclerView keywordLv;
    LinearLayoutManager keywordManager;
    /**
     * Backs keywordAdapter; refreshKeyword clears and refills this same instance so the adapter
     * keeps pointing at the live list.
     */
    ArrayList<KeywordItem> keywordItems;
    KeywordAdapter keywordAdapter;
    RecyclerView tagLv;

    LinearLayout resultEmptyLayout;
    LottieAnimationView emptyResultLottie;
    LinearLayout resultLayout;
    RecyclerView resultLv;
    LinearLayoutManager resultManager;
    /**
     * Backs resultAdapter and is refilled in place by refreshResult, mixing intent items with
     * stored history records.
     */
    ArrayList<VideoHistoryItem> resultItems;
    VideoAdapter resultAdapter;

    /**
     * Empty means no search has run yet; onResume and closeListFilter rerun the search only when
     * this is non-empty.
     */
    String currKeyword = "";

    /**
     * Full, unfiltered list from the intent; refreshResult scans every entry on each search.
     */
    ArrayList<VideoHistoryItem> videoItems;

    private FirebaseAnalytics mFirebaseAnalytics;

    LinearLayout popupLayout;
    PopupFragment popupFragment;
    /**
     * Only closeListFilter reacts; the other callbacks are left empty on this screen.
     */
    PopupFragment.PopupFragmentListener popupFragmentListener = new PopupFragment.PopupFragmentListener() {
        @Override
        public void closeQuitPopup(boolean isQuit) {

        }

        @Override
        public void closeAddPlaylist() {

        }

        @Override
        public void closeListFilter() {
            // Rebuilds the result list for the last keyword once the filter popup closes.
            if (!TextUtils.isEmpty(currKeyword)) {
                refreshResult(currKeyword);
            }
        }

        @Override
        public void closeGuidePopup(boolean isCheckboxChecked) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Locks the screen to portrait regardless of device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (getIntent() != null) {
            videoItems = getIntent().getParcelableArrayListExtra(Common.INTENT_VIDEO_LIST);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // initView wires every view and ends by showing the keyword history pane.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds results on return from another screen, since refreshResult re-reads each
        // match's history record from the database and picks up study status changed meanwhile.
        if (!TextUtils.isEmpty(currKeyword)) {
            refreshResult(currKeyword);
        }
    }


    private void initView() {

        fv(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadingLayout = fv(R.id.layout_loading);

        // search property

        searchEdit = fv(R.id.edit_search);
        // Shows the clear button only while the field holds text.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String keyword = editable.toString();
                boolean isEmpty = TextUtils.isEmpty(keyword);
                searchDelButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            }
        });
        // Handles only the keyboard search action; it returns true in every case so the action is
        // always consumed.
        searchEdit.setOnEditorActionListener((textView, actionId, keyEvent) -> {

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Input is trimmed, so a query of only spaces is treated as empty and ignored.
                String keyword = searchEdit.getText().toString().trim();
                if (TextUtils.isEmpty(keyword)) {
                    return true;
                }

                // New keywords start with count 1 and the current time; an existing record gets
                // its timestamp refreshed before being saved back.
                KeywordItem keywordItem = db.getKeywordItem(keyword);
                if (keywordItem == null) {
                    keywordItem = new KeywordItem().setKeywordKey(keyword).setKeywordAt(System.currentTimeMillis()).setKeywordCount(1);
                } else {
                    keywordItem.setKeywordCount(keywordItem.getKeywordCount());
                    keywordItem.setKeywordAt(System.currentTimeMillis());
                }
                db.insertOrUpdateKeywordItem(keywordItem);

                refreshResult(keyword);

                Util.hideKeyBoard(SearchActivity.this);
            }

            return true;
        });

        searchDelButton = fv(R.id.button_edit_del);
        // Clearing the text fires afterTextChanged, which hides this button again.
        searchDelButton.setOnClickListener(view -> searchEdit.setText(""));


        // keyword property

        keywordEmptyLayout = fv(R.id.layout_empty_keyword);
        // Both keyword panes start hidden; refreshKeyword decides which one to show.
        keywordEmptyLayout.setVisibility(View.GONE);
        emptyKeywordLottie = fv(R.id.lottie_empty_keyword);

        keywordLayout = fv(R.id.layout_keyword);
        keywordLayout.setVisibility(View.GONE);
        keywordLv = fv(R.id.lv_keyword);
        // A grid with one span lays items out as a single-column list.
        keywordManager = new GridLayoutManager(this, 1);
        keywordLv.setLayoutManager(keywordManager);
        keywordItems = new ArrayList<>();
        keywordAdapter = new KeywordAdapter(this, R.layout.item_keyword, keywordItems, new KeywordAdapter.KeywordAdapterListener() {
            @Override
            public void onDeleteButtonClicked(int position, KeywordItem item) {
                // A null item skips the delete but still reloads the history from the database.
                if (item != null) {
                    db.deleteKeywordItem(item.getKeywordKey());
                }
                refreshKeyword();
            }

            @Override
            public void OnItemClick(int position, KeywordItem item) {
                // Tapping a history entry runs the same upsert and search as the keyboard action,
                // then puts the keyword in the field, which also shows the clear button.
                String keyword = item.getKeywordKey();
                if (!TextUtils.isEmpty(keyword)) {
                    KeywordItem keywordItem = db.getKeywordItem(keyword);
                    if (keywordItem == null) {
                        keywordItem = new KeywordItem().setKeywordKey(keyword).setKeywordAt(System.currentTimeMillis()).setKeywordCount(1);
                    } else {
                        keywordItem.setKeywordCount(keywordItem.getKeywordCount());
                        keywordItem.setKeywordAt(System.currentTimeMillis());
                    }
                    db.insertOrUpdateKeywordItem(keywordItem);
                    refreshResult(keyword);
                    searchEdit.setText(keyword);
                    Util.hideKeyBoard(SearchActivity.this);
                }
            }

            @Override
            public void OnItemLongClick(int position, KeywordItem item) {

            }
        });
        keywordLv.setAdapter(keywordAdapter);


        // result property
        resultEmptyLayout = fv(R.id.layout_empty_result);
        // The empty-result pane holds two buttons that open external pages through ACTION_VIEW.
        resultEmptyLayout.setVisibility(View.GONE);
        emptyResultLottie = fv(R.id.lottie_empty_result);
        requestSongButton = fv(R.id.button_request_song);
        requestSongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/SampleRequestDesk"));
                startActivity(viewIntent);
            }
        });
        voteSongButton = fv(R.id.button_vote_song);
        voteSongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/@SampleChannel/community"));
                startActivity(viewIntent);
            }
        });

        resultLayout = fv(R.id.layout_result);
        resultLayout.setVisibility(View.GONE);
        resultLv = fv(R.id.lv_result);
        resultManager = new GridLayoutManager(this, 1);
        resultLv.setLayoutManager(resultManager);
        resultItems = new ArrayList<>();
        resultAdapter = new VideoAdapter(this, R.layout.item_video_list, resultItems, new VideoAdapter.VideoAdapterListener() {

            @Override
            public void onLyricsButtonClicked(int position, VideoHistoryItem item) {
                Intent activityIntent = new Intent(SearchActivity.this, LyricsActivity.class);
                activityIntent.putExtra(Common.INTENT_PLAY_ID, item.getVideoId());
                startActivity(activityIntent);
            }

            @Override
            public void OnItemClick(int position, VideoHistoryItem item) {
                // Stored lyrics are loaded first; a non-empty list is one of the conditions for
                // opening the popup without re-importing.
                ArrayList<LyricsItem> lyricsItems = new ArrayList<>();
                lyricsItems.addAll(db.getLyricsItemsByVideoId(item.getVideoId()));

                // The content event is logged before the lyrics checks, so taps that end in the
                // toast are logged too.
                Bundle eventBundle = new Bundle();
                eventBundle.putString("dictoc_artist", item.getDescription());
                eventBundle.putString("dictoc_title", item.getTitle());
                eventBundle.putString("dictoc_video_id", item.getVideoId());
                eventBundle.putString("dictoc_app_version", app.getVersion());
                eventBundle.putString("dictoc_activity", "SearchActivity");
                mFirebaseAnalytics.logEvent("dictoc_content", eventBundle);

                // Videos without any lyrics lines only show a toast and go no further.
                if (item.getLyricsCount() <= 0) {
                    Toast.makeText(SearchActivity.this, r.s(R.string.message_coming_soon), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Skips the import when sp.isTestMode() is false, lyrics are stored and no update
                // is flagged.
                if (!sp.isTestMode() && lyricsItems.size() > 0 && (item == null || !item.isLyricsNeedUpdate())) {
                    int videoStatus = item.getStatus();
                    // Status maps to mode: STATUS_NONE gives STUDY_FIRST, STUDYING gives STUDY,
                    // STUDYING_FINISHED gives TEST_FIRST, anything else gives TEST. onPostExecute
                    // repeats this mapping, so both must change together.
                    int openMode = Common.PLAY_MODE_STUDY_FIRST;
                    if (videoStatus != VideoHistoryItem.STATUS_NONE) {
                        if (videoStatus == VideoHistoryItem.STATUS_STUDYING) {
                            openMode = Common.PLAY_MODE_STUDY;
                        } else {
                            openMode = videoStatus == VideoHistoryItem.STATUS_STUDYING_FINISHED ? Common.PLAY_MODE_TEST_FIRST : Common.PLAY_MODE_TEST;
                        }
                    }

                    popupFragment.openModePopup(openMode, item);
                    return;
                }
                // A URL with the hosted prefix is passed straight to the task, which downloads it
                // with Jsoup; any other URL is read as a Firebase Storage reference.
                if (item != null && !TextUtils.isEmpty(item.getLyricsUrl())) {
                    String playId = item.getVideoId();
                    if (item.getLyricsUrl().startsWith("https://lyrics.host.example/")) {
                        startLoading();
                        initLyricsData data = new initLyricsData();
                        data.execute(playId, item.getLyricsUrl());
                        return;
                    }

                    // Create a storage reference from our app
                    FirebaseStorage storage = FirebaseStorage.getInstance("gs://YOUR_STORAGE_BUCKET");
                    // getReferenceFromUrl expects a storage URL; getBytes below fails if the file
                    // exceeds the one-megabyte limit.
                    StorageReference storageRef = storage.getReferenceFromUrl(item.getLyricsUrl());

                    final long ONE_MEGABYTE = 1024 * 1024;
                    storageRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                        @Override
                        public void onSuccess(byte[] bytes) {

                            try {
                                // Bytes are decoded with the platform default charset, which is
                                // UTF-8 on Android.
                                String result = new String(bytes);
                                if (!TextUtils.isEmpty(result)) {
                                    // The loading layout appears only once bytes have arrived and
                                    // are non-empty; on failure nothing is shown.
                                    startLoading();
                                    initLyricsData data = new initLyricsData();
                                    data.execute(item.getVideoId(), result);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                        }
                    });
                }
            }

            @Override
            public void OnItemLongClick(int position, VideoHistoryItem videoContent) {

            }
        });
        resultLv.setAdapter(resultAdapter);


        // popup fragment property

        popupLayout = fv(R.id.layout_popup);

        // The popup fragment must be attached before any result tap, since both the click path and
        // onPostExecute call openModePopup on it.
        popupFragment = new PopupFragment();
        popupFragment.setListener(popupFragmentListener);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.layout_popup, popupFragment);
        ft.commit();

        // The screen opens on the keyword history pane.
        refreshKeyword();
    }


    /**
     * Hides the result panes and reloads the keyword history from the database into the adapter's
     * list.
     */
    private void refreshKeyword() {
        resultLayout.setVisibility(View.GONE);
        resultEmptyLayout.setVisibility(View.GONE);

        if (keywordItems == null) {
            keywordItems = new ArrayList<>();
        }
        keywordItems.clear();
        keywordItems.addAll(db.getKeywordItems());
        if (keywordAdapter != null) {
            keywordAdapter.notifyDataSetChanged();
        }

        boolean isEmpty = keywordItems == null || keywordItems.size() <= 0;
        keywordLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        keywordEmptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        if (isEmpty) {
            // Loops the empty-state animation by setting a high repeat count before starting it.
            emptyKeywordLottie.setRepeatCount(10000);
            emptyKeywordLottie.playAnimation();
        }
    }


    /**
     * Records the keyword as currKeyword and logs a search event on every call, including reruns
     * from onResume and the filter popup.
     */
    private void refreshResult(String keyword) {
        currKeyword = keyword;

        Bundle eventBundle = new Bundle();
        eventBundle.putString("dictoc_keyword", keyword);
        eventBundle.putString("dictoc_app_version", app.getVersion());
        mFirebaseAnalytics.logEvent("dictoc_search", eventBundle);

        keywordLayout.setVisibility(View.GONE);
        keywordEmptyLayout.setVisibility(View.GONE);

        if (resultItems == null) {
            resultItems = new ArrayList<>();
        }
        resultItems.clear();
        // the keyword is matched literally, case-insensitive
        String pattern = "(?i).*" + Pattern.quote(keyword) + ".*";
        for (int i = 0; i < videoItems.size(); i++) {
            // A video matches when its title or its description contains the keyword.
            if (videoItems.get(i).getTitle().matches(pattern) || videoItems.get(i).getDescription().matches(pattern)) {
                // A stored history record is preferred so its study status shows; the lyrics URL
                // and duration text are copied over from the intent's item.
                VideoHistoryItem historyItem = db.getVideoHistoryItem(videoItems.get(i).getVideoId());
                if (historyItem == null) {
                    resultItems.add(videoItems.get(i));
                } else {
                    historyItem.setLyricsUrl(videoItems.get(i).getLyricsUrl());
                    historyItem.setDurationText(videoItems.get(i).getDurationText());
                    resultItems.add(historyItem);
                }
            }
        }

        if (resultAdapter != null) {
            resultAdapter.setResultMode(true);
        }

        boolean isEmpty = resultItems == null || resultItems.size() <= 0;
        resultLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        resultEmptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        if (isEmpty) {
            emptyResultLottie.setRepeatCount(10000);
            emptyResultLottie.playAnimation();
        }
    }


    /**
     * The null check covers calls made before initView has assigned the layout.
     */
    private void startLoading() {
        if (loadingLayout == null) {
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void endLoading() {
        if (loadingLayout == null) {
            return;
        }
        // Hides the loading layout only if it is showing; otherwise the call has no effect.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Takes two strings, the video id and a payload that is either lyrics JSON or a hosted URL.
     * doInBackground rewrites the database off the main thread; onPostExecute runs on the main
     * thread and opens the popup.
     */
    class initLyricsData extends AsyncTask<String, Void, VideoHistoryItem> {

        @Override
        protected VideoHistoryItem doInBackground(String... strings) {
            String id = strings[0];

            // The history record is read before parsing and returned even if parsing throws; a
            // null record leaves onPostExecute only hiding the loading layout.
            VideoHistoryItem item = db.getVideoHistoryItem(id);
            try {
                String result = strings[1];
                if (result.startsWith("https://lyrics.host.example/")) {
                    // ignoreContentType lets Jsoup accept a JSON response; doc.text() gives the
                    // body text, which is then parsed as JSON.
                    Document doc = Jsoup.connect(result).ignoreContentType(true).get();
                    result = doc.text();
                }

                JSONObject jsonObject = new JSONObject(result);
                // A missing "events" key throws JSONException; the catch below then keeps the
                // stored lyrics unchanged.
                JSONArray eventArray = jsonObject.getJSONArray("events");
                if (eventArray == null) {
                    return null;
                }

                // Snapshot of stored lines; each new line removes its id match, and whatever is
                // left is deleted after the loop. Example: five stored lines with ids built for
                // indexes 0–4 and three new events leave indexes 3 and 4 to delete.
                ArrayList<LyricsItem> beforeItems = new ArrayList<>();
                beforeItems.addAll(db.getLyricsItemsByVideoId(id));

                for (int i = 0; i < eventArray.length(); i++) {
                    JSONObject o = eventArray.getJSONObject(i);
                    LyricsItem lyricsItem = new LyricsItem(o);
                    // Each new line is written before matching, so a line with an existing id is
                    // updated in place rather than duplicated.
                    lyricsItem.setLyricsId(Util.getLyricsId(id, i));
                    lyricsItem.setVideoId(id);
                    lyricsItem.setIndex(i);
                    db.insertOrUpdateLyricsItem(lyricsItem);

                    int index = -1;
                    for (int j = 0; j < beforeItems.size(); j++) {
                        LyricsItem beforeItem = beforeItems.get(j);
                        // Ids are compared without regard to case.
                        if (beforeItem.getLyricsId().equalsIgnoreCase(lyricsItem.getLyricsId())) {
                            index = j;
                            break;
                        }
                    }
                    if (index >= 0) {
                        beforeItems.remove(index);
                    }
                }

                // lyrics lines that no longer exist are removed
                if (beforeItems.size() > 0) {
                    for (int i = 0; i < beforeItems.size(); i++) {
                        db.deleteLyricsItem(beforeItems.get(i).getLyricsId());
                    }
                }

                // Bookmarks and the just-written lyrics are read first, then all bookmarks for the
                // video are deleted and rebuilt from the overlapping lines.
                ArrayList<BookmarkItem> bookmarkItems = new ArrayList<>();
                bookmarkItems.addAll(db.getBookmarkItemsByVideoId(id));

                ArrayList<LyricsItem> lyricsItems = new ArrayList<>();
                lyricsItems.addAll(db.getLyricsItemsByVideoId(id));

                db.deleteBookmarkItemsByVideoId(id);

                // bookmarks are re-attached to the lyrics lines overlapping their time range
                for (int i = 0; i < bookmarkItems.size(); i++) {
                    BookmarkItem bookmarkItem = bookmarkItems.get(i);
                    // Bounds come from the bookmark before any line rewrites it. Example: start
                    // 1000 and duration 2000 give 1000–3000, so a line at 2500–4000 overlaps.
                    long bookmarkStart = bookmarkItem.getStart();
                    long bookmarkEnd = bookmarkItem.getStart() + bookmarkItem.getDuration();
                    for (int j = 0; j < lyricsItems.size(); j++) {
                        LyricsItem lyricsItem = lyricsItems.get(j);
                        long lyricsStart = lyricsItem.getStart();
                        long lyricsEnd = lyricsItem.getStart() + lyricsItem.getDuration();

                        // The spans share some time: touching ends do not count, and a line that
                        // holds the whole bookmark does.
                        if (lyricsStart < bookmarkEnd && lyricsEnd > bookmarkStart) {
                            bookmarkItem.getEnLyrics().trim().replace("  ", " ");
                            lyricsItem.getEnLyrics().trim().replace("  ", " ");
                            // A bookmark takes the line's id, text and timing and is saved once
                            // per overlapping line. A bookmark that overlaps no line is not
                            // written back.
                            bookmarkItem.setBookmarkId(lyricsItem.getLyricsId());
                            bookmarkItem.setEnLyrics(lyricsItem.getEnLyrics());
                            bookmarkItem.setKrLyrics(lyricsItem.getKrLyrics());
                            bookmarkItem.setDuration(lyricsItem.getDuration());
                            bookmarkItem.setStart(lyricsItem.getStart());
                            db.insertOrUpdateBookmarkItem(bookmarkItem);
                        }
                    }
                }
                // Clears the update flag and recounts lines from the database so the result list
                // and popup see the new state.
                item.setLyricsNeedUpdate(false);
                item.setLyricsCount(db.getLyricsItemsCount(id));
                db.insertOrUpdateVideoHistoryItem(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return item;
        }

        @Override
        protected void onPostExecute(VideoHistoryItem item) {
            super.onPostExecute(item);
            // The loading layout is hidden first, whether or not the import produced an item.
            endLoading();
            if (item == null) {
                return;
            }

            // Uses the same status-to-mode mapping as the result click before opening the popup.
            int openMode = Common.PLAY_MODE_STUDY_FIRST;
            if (item.getStatus() != VideoHistoryItem.STATUS_NONE) {
                if (item.getStatus() == VideoHistoryItem.STATUS_STUDYING) {
                    openMode = Common.PLAY_MODE_STUDY;
                } else {
                    openMode = item.getStatus() == VideoHistoryItem.STATUS_STUDYING_FINISHED ? Common.PLAY_MODE_TEST_FIRST : Common.PLAY_MODE_TEST;
                }
            }

            popupFragment.openModePopup(openMode, item);
        }
    }

}
