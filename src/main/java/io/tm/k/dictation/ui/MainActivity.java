/*
 * Shows a home screen of song videos grouped by tags, from which a tapped video leads to a study
 * or test mode. On creation it reads the remote tag list once and merges it into the local
 * database. It then shows the visible tags and loads the selected tag's videos in a background
 * task; that task upserts each video row and hands the rows to refreshList, which merges them with
 * stored progress, applies the saved filter and fills two lists that share one backing list.
 * Tapping a video either refetches its lyrics through a second task, which rewrites the stored
 * lines and re-anchors bookmarks, or opens the mode popup directly. startLoading and endLoading
 * bracket each load, and the views are looked up in initView, which onCreate runs before anything
 * else touches them.
 */
package io.tm.k.dictation.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import io.tm.k.dictation.R;
import io.tm.k.dictation.adapter.ReAbstractViewHolder;
import io.tm.k.dictation.adapter.TagsAdapter;
import io.tm.k.dictation.adapter.VideoAdapter;
import io.tm.k.dictation.base.BaseActivity;
import io.tm.k.dictation.common.Common;
import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.BookmarkItem;
import io.tm.k.dictation.data.LyricsItem;
import io.tm.k.dictation.data.TagItem;
import io.tm.k.dictation.data.VideoHistoryItem;
import io.tm.k.dictation.ui.fragment.PopupFragment;
import io.tm.k.dictation.ui.fragment.ResultFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class MainActivity extends BaseActivity {

    /**
     * Loading overlay toggled by startLoading and endLoading; it is null until initView, and both
     * methods check for that.
     */
    LinearLayout     loadingLayout;
    LinearLayout     emptyLayout;
    LinearLayout     filterLayout;
    LottieAnimationView  emptyLottie;
    LottieAnimationView  loadingLottie;
    ImageButton    tagSettingButton;
    ImageButton    searchButton;
    ImageButton    settingsButton;
    LinearLayout     popupLayout;
    ImageButton    bookmarkButton;
    LinearLayout     filterSelLayout;
    TextView     filterText;
    ImageButton    listTypeButton;
    /**
     * Big-card list; at most one of this and listLv is visible, chosen from the saved list type
     * and whether list has rows.
     */
    RecyclerView lv;
    /**
     * Compact list; initView hides it, and refreshList or the list-type button shows it.
     */
    RecyclerView listLv;

    RecyclerView tagLv;
    LinearLayoutManager manager;
    LinearLayoutManager listManager;
    LinearLayoutManager tagManager;
    VideoAdapter adapter;
    VideoAdapter listAdapter;
    /**
     * The filtered rows both adapters display; refreshList clears and refills this one instance,
     * so both adapters stay bound to it and it must not be swapped for a new list.
     */
    ArrayList<VideoHistoryItem> list;
    /**
     * Unfiltered rows from the last tag load; initTagData's onPostExecute replaces its contents,
     * and the search screen receives it.
     */
    ArrayList<VideoHistoryItem> videoItems;
    /**
     * Tags shown in the tag strip, and the same list instance TagsAdapter was built with;
     * refreshTags refills it in place, and getContentItems indexes into it with the adapter's
     * positions.
     */
    ArrayList<TagItem> tagItems;
    PopupFragment  popupFragment;
    ResultFragment resultFragment;
    LinearLayout       resultLayout;
    TagsAdapter  tagsAdapter;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * One listener serves every header button and the filter row, dispatching on the view id.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_search:
                    Intent intent;
                    intent = new Intent(MainActivity.this, SearchActivity.class);
                    // The rows are Parcelable, so the list goes as the parcelable list SearchActivity reads.
                    intent.putParcelableArrayListExtra(Common.INTENT_VIDEO_LIST, videoItems);
                    startActivity(intent);
                    break;
                case R.id.button_settings:
                    intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.button_bookmark:
                    intent = new Intent(MainActivity.this, BookmarkActivity.class);
                    startActivity(intent);
                    break;
                case R.id.button_list_type:
                    // The lists exist only after initView, so a tap before then does nothing.
                    if (lv == null || listLv == null) {
                        return;
                    }

                    int spType = sp.getListType();
                    // The list type toggles between the big cards and the compact list.
                    spType = spType == Common.LIST_TYPE_BIG ? Common.LIST_TYPE_SMALL : Common.LIST_TYPE_BIG;
                    sp.setListType(spType);
                    lv.setVisibility(spType == Common.LIST_TYPE_BIG ? View.VISIBLE : View.GONE);
                    listLv.setVisibility(spType == Common.LIST_TYPE_BIG ? View.GONE : View.VISIBLE);
                    // The button shows the icon of the other type, the one a tap switches to:
                    // while big cards show, it shows the small-list icon.
                    listTypeButton.setImageResource(spType == Common.LIST_TYPE_BIG ? R.drawable.ic_view_list_small_gray_24 : R.drawable.ic_view_list_big_gray_24);
                    break;

                case R.id.layout_sel_filter:
                    if (popupFragment != null) {
                        popupFragment.openFilterPopup();
                    }
                    break;

                case R.id.button_tag_setting:
                    intent = new Intent(MainActivity.this, TagSettingActivity.class);
                    // Opens tag settings through the launcher so that a RESULT_OK return reloads
                    // the tags.
                    mStartForResult.launch(intent);
                    break;

            }
        }
    };

    /**
     * Registered in a field initializer because AndroidX requires launchers to be registered
     * before the activity starts; only RESULT_OK triggers refreshTags, which rereads the stored
     * tags and reloads the selected tag's videos.
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(final ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        refreshTags();
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        initView();

        // The loading view stays up until a tag's content task ends or the tag read fails.
        startLoading();
        getTag();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to this screen and rereads stored rows, so status changes made on
        // other screens show up; on the first resume videoItems is still empty, so the empty view
        // shows until the tag task ends.
        refreshList();
    }

    private void initView() {
        //view
        loadingLayout = fv(R.id.layout_loading);
        loadingLottie = fv(R.id.lottie_loading);
        loadingLottie.setRepeatCount(10000);

        bookmarkButton = fv(R.id.button_bookmark);
        bookmarkButton.setOnClickListener(clickListener);

        searchButton = fv(R.id.button_search);
        searchButton.setOnClickListener(clickListener);

        settingsButton = fv(R.id.button_settings);
        settingsButton.setOnClickListener(clickListener);

        tagSettingButton = fv(R.id.button_tag_setting);
        tagSettingButton.setOnClickListener(clickListener);

        filterLayout     = fv(R.id.layout_filter);
        filterSelLayout  = fv(R.id.layout_sel_filter);
        filterSelLayout.setOnClickListener(clickListener);
        filterText       = fv(R.id.text_filter_type);
        listTypeButton   = fv(R.id.button_list_type);
        listTypeButton.setOnClickListener(clickListener);
        emptyLayout = fv(R.id.layout_empty_video);
        emptyLottie = fv(R.id.lottie_empty);
        emptyLottie.setRepeatCount(1000);

        tagLv = fv(R.id.lv_tag);
        // Tags scroll horizontally in a single row.
        tagManager = new LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL,
                false);
        tagLv.setLayoutManager(tagManager);
        tagItems = new ArrayList<>();
        tagsAdapter = new TagsAdapter(this,
                R.layout.item_tags,
                tagItems,
                new TagsAdapter.TagsAdapterListener() {
                    @Override
                    public void OnItemClick(int index, TagItem item) {
                        // Marks the tapped tag and loads its videos; getContentItems ignores an
                        // index past the end of tagItems.
                        if (tagsAdapter != null) {
                            tagsAdapter.setSelectedIndex(index);
                        }

                        getContentItems(index);
                    }

                    @Override
                    public void OnItemLongClick(int index, TagItem item) {

                    }

                    @Override
                    public void onStartDrag(ReAbstractViewHolder holder) {

                    }

                    @Override
                    public void onShowSwitchClicked(int index, TagItem item) {
                    }
                });

        tagLv.setAdapter(tagsAdapter);

        lv = fv(R.id.lv);
        // A one-column grid, so each card takes a full row.
        manager = new GridLayoutManager(this, 1);
        lv.setLayoutManager(manager);

        videoItems = new ArrayList<>();
        list = new ArrayList<>();
        adapter = new VideoAdapter(this, R.layout.item_video_big, list,
                new VideoAdapter.VideoAdapterListener() {

                    @Override
                    public void onLyricsButtonClicked(int index, VideoHistoryItem item) {
                        Intent lyricsIntent = new Intent(MainActivity.this, LyricsActivity.class);
                        // The lyrics screen receives only the video id.
                        lyricsIntent.putExtra(Common.INTENT_PLAY_ID, item.getVideoId());
                        startActivity(lyricsIntent);
                    }

                    @Override
                    public void OnItemClick(int index, VideoHistoryItem item) {
                        // Lines already stored for this video; an empty result forces a fetch
                        // below.
                        ArrayList<LyricsItem> lyricsItems = new ArrayList<>();
                        lyricsItems.addAll(db.getLyricsItemsByVideoId(item.getVideoId()));

                        Bundle bundle = new Bundle();
                        bundle.putString("dictoc_artist", item.getDescription());
                        bundle.putString("dictoc_title", item.getTitle());
                        bundle.putString("dictoc_video_id", item.getVideoId());
                        bundle.putString("dictoc_app_version", app.getVersion());
                        bundle.putString("dictoc_activity", "MainActivity");
                        // Logs each tap with the video's fields and the activity name; the compact
                        // list's handler sends the same event without the activity name.
                        mFirebaseAnalytics.logEvent("dictoc_content", bundle);

                        // Three cases: a video with no lines only shows a toast; a video that
                        // needs its lines fetched (test mode on, nothing stored, or flagged for
                        // update by initTagData) goes through initLyricsData, which opens the mode
                        // popup when it ends; any other video opens the popup at once.
                        if (item.getLyricsCount() <= 0) {
                            Toast.makeText(MainActivity.this, r.s(R.string.message_coming_soon), Toast.LENGTH_SHORT).show();
                        } else if (sp.isTestMode() || lyricsItems.size() <= 0 || (item != null && item.isLyricsNeedUpdate())) {
                            if (item != null && !TextUtils.isEmpty(item.getLyricsUrl())) {
                                String videoId = item.getVideoId();

                                // A web address is passed on as is and fetched inside the task;
                                // any other URL is treated as a Cloud Storage reference, whose
                                // bytes are downloaded here and passed on as JSON text.
                                if (item.getLyricsUrl().startsWith("https://lyrics.example/")) {
                                    startLoading();
                                    new initLyricsData().execute(videoId, item.getLyricsUrl());
                                } else {
                                    FirebaseStorage storage = FirebaseStorage.getInstance("gs://YOUR_STORAGE_BUCKET");
                                    StorageReference storageRef = storage.getReferenceFromUrl(item.getLyricsUrl());

                                    // Capped at 1,048,576 bytes; on failure the empty handler
                                    // runs, so nothing opens and no message is shown.
                                    final long ONE_MEGABYTE = 1024 * 1024;
                                    storageRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                                        @Override
                                        public void onSuccess(byte[] bytes) {
                                            try {
                                                // Decodes with the platform default charset, which
                                                // is UTF-8 on Android.
                                                String urlContents = new String(bytes);
                                                if (!TextUtils.isEmpty(urlContents)) {
                                                    // The loading view goes up only once the bytes
                                                    // arrive, so nothing is shown while the download
                                                    // itself runs.
                                                    startLoading();
                                                    new initLyricsData().execute(item.getVideoId(), urlContents);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {

                                        }
                                    });
                                }
                            }
                        } else {
                            // Status maps to mode: NONE to STUDY_FIRST, STUDYING to STUDY,
                            // STUDYING_FINISHED to TEST_FIRST, and any other status, such as
                            // TESTING, to TEST; the initial value is always overwritten.
                            int mode = Common.PLAY_MODE_STUDY_FIRST;
                            if (item.getStatus() == VideoHistoryItem.STATUS_NONE) {
                                mode = Common.PLAY_MODE_STUDY_FIRST;
                            } else if (item.getStatus() == VideoHistoryItem.STATUS_STUDYING) {
                                mode = Common.PLAY_MODE_STUDY;
                            } else if (item.getStatus() == VideoHistoryItem.STATUS_STUDYING_FINISHED) {
                                mode = Common.PLAY_MODE_TEST_FIRST;
                            } else {
                                mode = Common.PLAY_MODE_TEST;
                            }
                            popupFragment.openModePopup(mode, item);
                        }
                    }

                    @Override
                    public void OnItemLongClick(int index, VideoHistoryItem item) {

                    }
                });
        lv.setAdapter(adapter);

        listLv = fv(R.id.lv_list);
        listManager = new GridLayoutManager(this, 1);
        listLv.setLayoutManager(listManager);

        // Same handlers as the big list, but with the compact row layout over the same list, so
        // both views hold identical rows.
        listAdapter = new VideoAdapter(this, R.layout.item_video_list, list,
                new VideoAdapter.VideoAdapterListener() {

                    @Override
                    public void onLyricsButtonClicked(int index, VideoHistoryItem item) {
                        Intent lyricsIntent = new Intent(MainActivity.this, LyricsActivity.class);
                        lyricsIntent.putExtra(Common.INTENT_PLAY_ID, item.getVideoId());
                        startActivity(lyricsIntent);
                    }

                    @Override
                    public void OnItemClick(int index, VideoHistoryItem item) {
                        ArrayList<LyricsItem> lyricsItems = new ArrayList<>();
                        lyricsItems.addAll(db.getLyricsItemsByVideoId(item.getVideoId()));

                        Bundle bundle = new Bundle();
                        bundle.putString("dictoc_artist", item.getDescription());
                        bundle.putString("dictoc_title", item.getTitle());
                        bundle.putString("dictoc_video_id", item.getVideoId());
                        bundle.putString("dictoc_app_version", app.getVersion());
                        mFirebaseAnalytics.logEvent("dictoc_content", bundle);

                        if (item.getLyricsCount() <= 0) {
                            Toast.makeText(MainActivity.this, r.s(R.string.message_coming_soon), Toast.LENGTH_SHORT).show();
                        } else if (sp.isTestMode() || lyricsItems.size() <= 0 || (item != null && item.isLyricsNeedUpdate())) {
                            if (item != null && !TextUtils.isEmpty(item.getLyricsUrl())) {
                                String videoId = item.getVideoId();

                                if (item.getLyricsUrl().startsWith("https://lyrics.example/")) {
                                    startLoading();
                                    new initLyricsData().execute(videoId, item.getLyricsUrl());
                                } else {
                                    FirebaseStorage storage = FirebaseStorage.getInstance("gs://YOUR_STORAGE_BUCKET");
                                    StorageReference storageRef = storage.getReferenceFromUrl(item.getLyricsUrl());

                                    final long ONE_MEGABYTE = 1024 * 1024;
                                    storageRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                                        @Override
                                        public void onSuccess(byte[] bytes) {
                                            try {
                                                String urlContents = new String(bytes);
                                                if (!TextUtils.isEmpty(urlContents)) {
                                                    startLoading();
                                                    new initLyricsData().execute(item.getVideoId(), urlContents);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {

                                        }
                                    });
                                }
                            }
                        } else {
                            int mode = Common.PLAY_MODE_STUDY_FIRST;
                            if (item.getStatus() == VideoHistoryItem.STATUS_NONE) {
                                mode = Common.PLAY_MODE_STUDY_FIRST;
                            } else if (item.getStatus() == VideoHistoryItem.STATUS_STUDYING) {
                                mode = Common.PLAY_MODE_STUDY;
                            } else if (item.getStatus() == VideoHistoryItem.STATUS_STUDYING_FINISHED) {
                                mode = Common.PLAY_MODE_TEST_FIRST;
                            } else {
                                mode = Common.PLAY_MODE_TEST;
                            }
                            popupFragment.openModePopup(mode, item);
                        }
                    }

                    @Override
                    public void OnItemLongClick(int index, VideoHistoryItem item) {

                    }
                });
        listLv.setAdapter(listAdapter);
        // Starts hidden; refreshList sets the final visibility from the saved type and the row
        // count.
        listLv.setVisibility(View.GONE);

        //popup
        popupLayout = fv(R.id.layout_popup);
        // Hosts the filter and mode popups that the filter row and the item handlers open.
        popupFragment = new PopupFragment();
        popupFragment.setListener(popupFragmentListener);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.layout_popup, popupFragment);
        // commit is asynchronous, so the fragment attaches on a later main-thread pass; it is
        // called only from user taps and task results after that.
        ft.commit();

        // result popup
        resultLayout = fv(R.id.layout_result);
        // Stays hidden until showResultView fades it in.
        resultLayout.setVisibility(View.GONE);
        resultFragment = new ResultFragment();
        resultFragment.setListener(resultFragmentListener);

        fm = getSupportFragmentManager();
        ft = fm.beginTransaction();
        ft.replace(R.id.layout_result, resultFragment);
        ft.commit();
    }

    private void getTag() {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance("https://YOUR_DATABASE_NAME.firebaseio.com/");
        DatabaseReference databaseRef = firebaseDatabase.getReference();
        // Reads the database once rather than listening for changes, and uses only the kpop child.
        databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Expects that child to be stored as an array of objects; each map becomes one
                // TagItem.
                List<HashMap> values = (List<HashMap>) snapshot.child("kpop").getValue();
                // With no data, loading ends and the tags are left untouched.
                if (values == null) {
                    endLoading();
                    return;
                }

                // A working copy of the stored tags; each matched tag is removed from it, so a
                // stored tag pairs with at most one remote entry, and a second remote entry with
                // the same name gets a fresh tag.
                ArrayList<TagItem> tagItems = new ArrayList<>();
                if (db.getTagItems() != null) {
                    tagItems.addAll(db.getTagItems());
                }
                for (int i=0; i < values.size(); i++) {
                    HashMap value = values.get(i);
                    TagItem tagItem = new TagItem(value);

                    TagItem dbItem = null;
                    for (int k=0; k < tagItems.size(); k++) {
                        TagItem item = tagItems.get(k);
                        // Names match case-insensitively, so a remote "Ballad" and a stored
                        // "ballad" count as one tag.
                        if (item.getTagName().equalsIgnoreCase(tagItem.getTagName())) {
                            dbItem = item;
                            tagItems.remove(k);
                            break;
                        }
                    }

                    if (dbItem == null) {
                        dbItem = new TagItem();
                        // A new tag gets a random id written as 32 upper-case hex digits, the
                        // current time, the stored last index and visibility on.
                        String tagId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                        dbItem.setTagId(tagId);
                        dbItem.setTagName(tagItem.getTagName());
                        dbItem.setTagUrl(tagItem.getTagUrl());
                        dbItem.setTagAt(System.currentTimeMillis());
                        dbItem.setTagIndex(db.getTagLastIndex());
                        dbItem.setTagShow(true);
                    } else {
                        // For a known tag only the URL comes from the server; its id, index and
                        // show flag stay as the user set them.
                        dbItem.setTagUrl(tagItem.getTagUrl());
                    }

                    db.insertOrUpdateTagItem(dbItem);
                }

                // Stored tags missing from the remote list are kept as they are.
                refreshTags();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read hides loading and leaves the tag strip empty.
                endLoading();
            }
        });
    }

    // 태그별 리스트
    private void getContentItems(int index) {
        // An index outside the list is ignored before loading starts.
        if (tagItems != null && tagItems.size() > index) {
            startLoading();

            TagItem item = tagItems.get(index);
            // The test-mode tag has no stored file; initTagData fetches its JSON itself when
            // handed a null source.
            if (item.getTagName().equalsIgnoreCase(Common.TAG_NAME_TEST_MODE)) {
                String name = item.getTagName();
                new initTagData().execute(name, null);
                return;
            }

            if (item != null && !TextUtils.isEmpty(item.getTagUrl())) {
                String name = item.getTagName();

                FirebaseStorage storage = FirebaseStorage.getInstance("gs://YOUR_STORAGE_BUCKET");
                StorageReference storageRef = storage.getReferenceFromUrl(item.getTagUrl());

                // Downloads are capped at 1,048,576 bytes, and a larger file fails the request.
                // A failed or empty download ends in the empty list, as the task gives no items.
                final long ONE_MEGABYTE = 1024 * 1024;
                storageRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        try {
                            String urlContents = new String(bytes);
                            if (!TextUtils.isEmpty(urlContents)) {
                                // Empty content is passed on as no content.
                                new initTagData().execute(name, urlContents);
                            } else {
                                new initTagData().execute(name, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        new initTagData().execute(name, null);
                    }
                });
            }
        }
    }

    private void refreshTags() {
        if (tagItems == null) {
            tagItems = new ArrayList<>();
        }
        // Cleared in place rather than replaced, because TagsAdapter holds this same list.
        tagItems.clear();

        // This local list shadows the field; this.tagItems below refers to the field.
        ArrayList<TagItem> tagItems = new ArrayList<>();
        tagItems.addAll(db.getTagItems());

        for (int i=0; i < tagItems.size(); i++) {
            // A stored test-mode tag shows only in test mode, and a tag the user hid never shows.
            if (sp.isTestMode() || !tagItems.get(i).getTagName().equalsIgnoreCase(Common.TAG_NAME_TEST_MODE)) {
                if (tagItems.get(i).isTagShow()) {
                    this.tagItems.add(tagItems.get(i));
                }
            }
        }

        if (sp.isTestMode()) {
            // 테스트 모드 가장 앞에 추가
            TagItem testTag = new TagItem()
                    .setTagName(Common.TAG_NAME_TEST_MODE)
                    .setTagUrl("https://lyrics.example/app/kpop/api/appTest.json");
            // In test mode a fresh test tag goes to the front, ahead of the stored tags.
            this.tagItems.add(0, testTag);
        }

        // 테스트 모드인 경우 테스트 모드 태그 선택, 아닌 경우 추천리스트 태그 선택
        int index = 0;
        // Example: in normal mode, with the recommend tag third among the visible tags, index
        // becomes 2; with no match it stays 0; in test mode the test tag at the front gives 0.
        if (tagsAdapter != null) {
            for (int i = 0; i < this.tagItems.size(); i ++) {
                String name = this.tagItems.get(i).getTagName();
                if (sp.isTestMode() ? name.equalsIgnoreCase(Common.TAG_NAME_TEST_MODE) : name.equalsIgnoreCase(Common.TAG_NAME_RECOMMEND)) {
                    index = i;
                    break;
                }
            }
            tagsAdapter.setSelectedIndex(index);

            // With no visible tags nothing is loaded.
            if (this.tagItems.size() > index) {
                getContentItems(index);
            }
        }
    }

    private void refreshList() {
        // videoItems is null only before initView has run.
        if (videoItems == null) {
            return;
        }

        if (list == null) {
            list = new ArrayList<>();
        }
        list.clear();

        ArrayList<VideoHistoryItem> dbVideoItems = new ArrayList<>();
        for (int i = 0; i < videoItems.size(); i++) {
            if (videoItems.get(i) == null) {
                continue;
            }

            // A stored row wins because it carries the user's status; only its lyrics URL and
            // duration text are refreshed from the tag load, and rows not yet stored are shown as
            // loaded.
            VideoHistoryItem item = db.getVideoHistoryItem(videoItems.get(i).getVideoId());
            if (item == null) {
                item = videoItems.get(i);
                dbVideoItems.add(item);
            } else {
                // update
                item.setLyricsUrl(videoItems.get(i).getLyricsUrl());
                item.setDurationText(videoItems.get(i).getDurationText());
                dbVideoItems.add(item);
            }
        }

        String filterText = r.s(R.string.radio_filter_all);
        int spFilter = sp.getListFilter();
        int spType = sp.getListType();
        // Every filter other than all keeps rows with exactly one status: STUDY keeps STUDYING,
        // STUDY_COMPLETE keeps STUDYING_FINISHED, TEST keeps TESTING, and any other value keeps
        // NONE; the label text follows the same choice.
        if (spFilter == Common.LIST_FILTER_ALL) {
            list.addAll(dbVideoItems);
        } else {
            for (int i = 0; i < dbVideoItems.size(); i++) {
                VideoHistoryItem item = dbVideoItems.get(i);
                if (spFilter == Common.LIST_FILTER_STUDY) {
                    filterText = r.s(R.string.radio_filter_study);
                    if (item.getStatus() == VideoHistoryItem.STATUS_STUDYING) {
                        list.add(item);
                    }
                } else if (spFilter == Common.LIST_FILTER_STUDY_COMPLETE) {
                    filterText = r.s(R.string.radio_filter_study_complete);
                    if (item.getStatus() == VideoHistoryItem.STATUS_STUDYING_FINISHED) {
                        list.add(item);
                    }
                } else if (spFilter == Common.LIST_FILTER_TEST) {
                    filterText = r.s(R.string.radio_filter_test);
                    if (item.getStatus() == VideoHistoryItem.STATUS_TESTING) {
                        list.add(item);
                    }
                } else {
                    filterText = r.s(R.string.radio_filter_none);
                    if (item.getStatus() == VideoHistoryItem.STATUS_NONE) {
                        list.add(item);
                    }
                }
            }
        }

        // list was created above, so this check really tests for zero rows.
        boolean isEmpty = list == null || list.size() <= 0;
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        filterLayout.setVisibility(View.VISIBLE);
        this.filterText.setText(filterText);
        listTypeButton.setImageResource(spType == Common.LIST_TYPE_BIG ? R.drawable.ic_view_list_small_gray_24 : R.drawable.ic_view_list_big_gray_24);
        // Example: with 3 rows and the small type, lv hides and listLv shows; with 0 rows both
        // hide and the empty animation plays.
        lv.setVisibility(!isEmpty && spType == Common.LIST_TYPE_BIG ? View.VISIBLE : View.GONE);
        listLv.setVisibility(isEmpty || spType == Common.LIST_TYPE_BIG ? View.GONE : View.VISIBLE);

        if (isEmpty) {
            emptyLottie.playAnimation();
        } else {
            emptyLottie.pauseAnimation();
            // Adapters are notified only when there are rows, since both lists are hidden
            // otherwise.
            if (adapter != null) adapter.notifyDataSetChanged();
            if (listAdapter != null) listAdapter.notifyDataSetChanged();
        }
    }

    private void showResultView() {
        resultLayout.setAlpha(0f);
        resultLayout.setVisibility(View.VISIBLE);
        // Fades the overlay from fully transparent to opaque over 1000 ms.
        resultLayout.animate().alpha(1f).setDuration(1000);
    }

    private void closeResultView() {
        resultLayout.setVisibility(View.GONE);
    }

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
        // Hides the overlay only when it is showing, so extra calls have no effect.
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Of these callbacks, only closing the filter popup does anything here: it reruns refreshList,
     * which reads the filter that was just saved.
     */
    PopupFragment.PopupFragmentListener popupFragmentListener = new PopupFragment.PopupFragmentListener() {
        @Override
        public void closeGuidePopup(boolean isDoNot) {

        }

        @Override
        public void closeAddPlaylist() {

        }

        @Override
        public void closeQuitPopup(boolean applyDict) {

        }

        @Override
        public void closeListFilter() {
            refreshList();
        }
    };

    /**
     * Every result button just hides the result overlay.
     */
    ResultFragment.ResultFragmentListener resultFragmentListener = new ResultFragment.ResultFragmentListener() {
        @Override
        public void onCompleteButtonClicked() {
            closeResultView();
        }

        @Override
        public void onChallengeButtonClicked() {
            closeResultView();
        }

        @Override
        public void onTryButtonClicked() {
            closeResultView();
        }

        @Override
        public void onLaterButtonClicked() {
            closeResultView();
        }
    };

    /**
     * Reads the whole tag1.json asset into a string, sizing the buffer from available(), and
     * returns null when the asset can't be opened or read.
     */
    private String getTagData() {
        String json = null;

        try {
            InputStream is = getAssets().open("tag1.json");

            int size = is.available();
            byte[] buffer = new byte[size];

            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return json;
    }

    /**
     * Reads the timedtext.json asset the same way, with null on an IOException.
     */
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
        }

        return json;
    }

    /**
     * Background load of one tag's videos: the parameters are the tag name and its JSON text or
     * null, and the result is the list of stored rows, or null when there is nothing to parse or
     * parsing fails.
     */
    class initTagData extends AsyncTask<String, Void, ArrayList<VideoHistoryItem>> {

        @Override
        protected ArrayList<VideoHistoryItem> doInBackground(String... strings) {
            String tag = strings[0];
            String source = strings[1];

            if (tag == null || TextUtils.isEmpty(tag)) {
                return null;
            }

            // A local list, separate from the activity field of the same name that onPostExecute
            // fills.
            ArrayList<VideoHistoryItem> videoItems = new ArrayList<>();

            // TEST_MODE 인 경우
            if (tag.equalsIgnoreCase(Common.TAG_NAME_TEST_MODE)) {
                source = null;

                try {
                    // text() returns the body text of the fetched page, which here is the raw
                    // JSON.
                    source = Jsoup.connect("https://lyrics.example/app/kpop/api/appTest.json")
                            .ignoreContentType(true).get().text();
                } catch (Exception e) {

                }
            }

            if (source == null || TextUtils.isEmpty(source)) {
                return null;
            }

            try {
                JSONObject json = new JSONObject(source);
                // getJSONArray throws when "videos" is missing, and the catch turns that into a
                // null result.
                JSONArray jsonVideos = json.getJSONArray("videos");
                if (jsonVideos == null) {
                    return null;
                }

                for (int i = 0; i < jsonVideos.length(); i++) {
                    JSONObject jsonItem = jsonVideos.getJSONObject(i);
                    VideoHistoryItem item = new VideoHistoryItem(jsonItem);
                    // Each row records which tag it was loaded under.
                    item.setTag(tag);
                    VideoHistoryItem dbItem = db.getVideoHistoryItem(item.getVideoId());
                    if (dbItem == null) {
                        // A new video is flagged so that its first tap fetches its lines.
                        item.setLyricsNeedUpdate(true);
                        db.insertOrUpdateVideoHistoryItem(item);
                        videoItems.add(item);
                    } else {
                        // Example: a stored version 2 and a remote version 3 raise the flag and
                        // store 3; an equal or lower remote version leaves the flag as it was, so
                        // a pending fetch stays pending.
                        if (dbItem.getLyricsVersion() < item.getLyricsVersion()) {
                            dbItem.setLyricsVersion(item.getLyricsVersion());
                            dbItem.setLyricsNeedUpdate(true);
                        }
                        // Server fields overwrite the stored ones, while the stored status is
                        // kept.
                        dbItem.setLyricsUrl(item.getLyricsUrl());
                        dbItem.setLyricsCount(item.getLyricsCount());
                        dbItem.setDurationText(item.getDurationText());
                        dbItem.setDescription(item.getDescription());
                        db.insertOrUpdateVideoHistoryItem(dbItem);
                        videoItems.add(dbItem);
                    }
                }
                return videoItems;
            } catch (Exception e) {
                // Rows written before a failure stay in the database even though the task returns
                // null.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoHistoryItem> items) {
            super.onPostExecute(items);

            endLoading();

            if (videoItems == null) {
                videoItems = new ArrayList<>();
            }
            // Refilled in place rather than reassigned; a null or empty result leaves it empty, so
            // refreshList shows the empty view.
            videoItems.clear();
            if (items != null && items.size() > 0) {
                videoItems.addAll(items);
            }
            refreshList();
        }
    }

    /**
     * Background sync of one video's lyrics: the parameters are the video id and either a web
     * address or the JSON text. It rewrites the stored lines, re-anchors bookmarks, clears the
     * update flag and returns the stored video row, which onPostExecute uses to open the mode
     * popup.
     */
    class initLyricsData extends AsyncTask<String, Void, VideoHistoryItem> {

        @Override
        protected VideoHistoryItem doInBackground(String... strings) {
            String videoId = strings[0];
            // Read first, so the row is still returned when parsing fails; in that case its update
            // flag stays set.
            VideoHistoryItem videoItem = db.getVideoHistoryItem(videoId);

            String source = strings[1];
            try {
                if (source.startsWith("https://lyrics.example/")) {
                    source = Jsoup.connect(source).ignoreContentType(true).get().text();
                }

                JSONObject json = new JSONObject(source);
                // Each entry of events becomes one stored line, keyed by its position.
                JSONArray jsonEvents = json.getJSONArray("events");
                if (jsonEvents == null) {
                    return null;
                }

                ArrayList<LyricsItem> dbItems = new ArrayList<>();
                dbItems.addAll(db.getLyricsItemsByVideoId(videoId));

                // 업데이트
                for (int i = 0; i < jsonEvents.length(); i++) {
                    JSONObject jsonItem = jsonEvents.getJSONObject(i);
                    LyricsItem item = new LyricsItem(jsonItem);
                    // Ids are built from the video id and the position i, so a re-sync upserts
                    // each line under the id for its position.
                    item.setLyricsId(Util.getLyricsId(videoId, i));
                    item.setVideoId(videoId);
                    item.setIndex(i);
                    db.insertOrUpdateLyricsItem(item);

                    // 리스트에서 업데이트된 item 은 제거
                    int pos = -1;
                    // Whatever stays in dbItems after the loop is a stored line that no new event
                    // matched.
                    for (int k = 0; k < dbItems.size(); k++) {
                        LyricsItem dbItem = dbItems.get(k);
                        if (dbItem.getLyricsId().equalsIgnoreCase(item.getLyricsId())) {
                            pos = k;
                            break;
                        }
                    }
                    if (pos > -1) {
                        dbItems.remove(pos);
                    }
                }

                // not updated items are deleted
                if (dbItems.size() > 0) {
                    // Stored lines whose ids no new event produced are deleted.
                    for (int k = 0; k < dbItems.size(); k++) {
                        db.deleteLyricsItem(dbItems.get(k).getLyricsId());
                    }
                }

                ArrayList<BookmarkItem> bookmarkItems = new ArrayList<>();
                bookmarkItems.addAll(db.getBookmarkItemsByVideoId(videoId));
                // Appends the lines now stored, so the overlap search below runs over them as well
                // as over the entries already in dbItems.
                dbItems.addAll(db.getLyricsItemsByVideoId(videoId));
                // All of the video's bookmarks are deleted, and each is written back only where it
                // overlaps a line, so a bookmark with no overlap is dropped.
                db.deleteBookmarkItemsByVideoId(videoId);

                for (int i = 0; i < bookmarkItems.size(); i++) {
                    BookmarkItem bookmarkItem = bookmarkItems.get(i);

                    long bookmarkStart = bookmarkItem.getStart();
                    // The span is fixed before matching, so later matches still compare against
                    // the bookmark's own span even after the fields below are rewritten.
                    long bookmarkEnd = bookmarkItem.getStart() + bookmarkItem.getDuration();

                    for (int k = 0; k < dbItems.size(); k++) {
                        LyricsItem dbItem = dbItems.get(k);

                        long dbStart = dbItem.getStart();
                        long dbEnd = dbItem.getStart() + dbItem.getDuration();

                        // A line counts as overlapping when the two spans share some time. Example:
                        // a bookmark at 1000 with duration 2000 spans 1000..3000, so lines at
                        // 2500..4000, 500..1200 and 500..4000 match, and one at 3000..4000 that only
                        // touches its end does not.
                        if (dbStart < bookmarkEnd && dbEnd > bookmarkStart) {
                            String enBookmark = bookmarkItem.getEnLyrics();
                            String enLyrics = dbItem.getEnLyrics();
                            enBookmark = enBookmark.trim().replace("  ", " ");
                            enLyrics = enLyrics.trim().replace("  ", " ");

                            // The bookmark takes the matched line's id, text and timing, and is
                            // upserted once per matched line, under that line's id.
                            bookmarkItem.setBookmarkId(dbItem.getLyricsId());
                            bookmarkItem.setEnLyrics(dbItem.getEnLyrics());
                            bookmarkItem.setKrLyrics(dbItem.getKrLyrics());
                            bookmarkItem.setDuration(dbItem.getDuration());
                            bookmarkItem.setStart(dbItem.getStart());

                            db.insertOrUpdateBookmarkItem(bookmarkItem);
                        }
                    }
                }

                // Cleared only after the whole sync succeeds, so a failed sync is retried on the
                // next tap.
                videoItem.setLyricsNeedUpdate(false);
                // The count is read back from the database after the deletions, so it matches the
                // stored lines.
                videoItem.setLyricsCount(db.getLyricsItemsCount(videoId));
                db.insertOrUpdateVideoHistoryItem(videoItem);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return videoItem;
        }

        @Override
        protected void onPostExecute(VideoHistoryItem videoItem) {
            super.onPostExecute(videoItem);

            // Ends the loading view that the item handler started before running this task.
            endLoading();

            // Same status-to-mode mapping as the item handlers.
            int mode = Common.PLAY_MODE_STUDY_FIRST;
            if (videoItem.getStatus() == VideoHistoryItem.STATUS_NONE) {
                mode = Common.PLAY_MODE_STUDY_FIRST;
            } else if (videoItem.getStatus() == VideoHistoryItem.STATUS_STUDYING) {
                mode = Common.PLAY_MODE_STUDY;
            } else if (videoItem.getStatus() == VideoHistoryItem.STATUS_STUDYING_FINISHED) {
                mode = Common.PLAY_MODE_TEST_FIRST;
            } else {
                mode = Common.PLAY_MODE_TEST;
            }
            popupFragment.openModePopup(mode, videoItem);
        }
    }
}
