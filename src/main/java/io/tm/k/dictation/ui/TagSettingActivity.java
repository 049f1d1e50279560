package io.tm.k.dictation.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.tm.k.dictation.R;
import io.tm.k.dictation.adapter.ReAbstractViewHolder;
import io.tm.k.dictation.adapter.TagsAdapter;
import io.tm.k.dictation.base.BaseActivity;
import io.tm.k.dictation.data.TagItem;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists every stored tag with its show switch and drag handle. A switch change is saved at once,
 * and the order is saved as tag_index when a drag ends. Leaving returns RESULT_OK so the main
 * screen reloads its tags.
 */
public class TagSettingActivity extends BaseActivity {

    RecyclerView lv;
    LinearLayoutManager manager;
    TagsAdapter adapter;
    ArrayList<TagItem> tagItems;
    ItemTouchHelper touchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_setting);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initView();
    }

    @Override
    public void onBackPressed() {
        // Set before finishing, so the back button and the back key both report RESULT_OK.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    private void initView() {

        fv(R.id.button_back).setOnClickListener(v -> onBackPressed());

        // In tag_index order, hidden tags included.
        tagItems = new ArrayList<>();
        tagItems.addAll(db.getTagItems());

        lv = fv(R.id.lv);
        manager = new LinearLayoutManager(this);
        lv.setLayoutManager(manager);

        // item_tag_setting has image_move, so the adapter binds the switch and handle instead of
        // the chip highlight.
        adapter = new TagsAdapter(this, R.layout.item_tag_setting, tagItems, new TagsAdapter.TagsAdapterListener() {
            @Override
            public void OnItemClick(int position, TagItem item) {

            }

            @Override
            public void OnItemLongClick(int position, TagItem item) {

            }

            @Override
            public void onShowSwitchClicked(int position, TagItem item) {
                // The switch has already toggled itself, so the flag follows it.
                item.setTagShow(!item.isTagShow());
                db.insertOrUpdateTagItem(item);
            }

            @Override
            public void onStartDrag(ReAbstractViewHolder holder) {
                // Called for every touch on the handle; startDrag ignores the holder already dragged.
                touchHelper.startDrag(holder);
            }
        });
        lv.setAdapter(adapter);

        touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean isLongPressDragEnabled() {
                // Only the handle starts a drag.
                return false;
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                Collections.swap(tagItems, from, to);
                adapter.notifyItemMoved(from, to);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // The drag is over: the list position becomes each tag's index.
                for (int i = 0; i < tagItems.size(); i++) {
                    TagItem item = tagItems.get(i);
                    item.setTagIndex(i);
                    db.insertOrUpdateTagItem(item);
                }
                // Posted, because clearView can run inside a layout pass. The rebind moves the
                // last-row marker and dividers to their new rows.
                recyclerView.post(() -> adapter.notifyDataSetChanged());
            }
        });
        touchHelper.attachToRecyclerView(lv);
    }
}
