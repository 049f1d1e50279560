package io.tm.k.dictation.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import io.tm.k.dictation.R;
import io.tm.k.dictation.base.BaseActivity;
import io.tm.k.dictation.common.Common;
import io.tm.k.dictation.ui.fragment.PopupFragment;

/**
 * App settings. Each switch is saved as soon as it changes. The delete and reset buttons open
 * PopupFragment's delete popup, which does the database work itself when confirmed.
 */
public class SettingsActivity extends BaseActivity {

    Switch romanizationSwitch, cardAnimationSwitch, testModeSwitch;
    Button deleteBookmarksButton, resetProgressButton;
    TextView versionText;

    LinearLayout popupLayout;
    PopupFragment popupFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initView();
    }

    private void initView() {

        fv(R.id.button_back).setOnClickListener(v -> finish());

        // Checked from the stored values before the listeners are set, so showing them writes nothing.
        romanizationSwitch = fv(R.id.switch_korean_romanization);
        romanizationSwitch.setChecked(sp.isSettingsKoreanRomanization());
        romanizationSwitch.setOnCheckedChangeListener((button, isChecked) -> sp.setSettingsKoreanRomanization(isChecked));

        cardAnimationSwitch = fv(R.id.switch_card_animation);
        cardAnimationSwitch.setChecked(sp.isSettingsCardAnimation());
        cardAnimationSwitch.setOnCheckedChangeListener((button, isChecked) -> sp.setSettingsCardAnimation(isChecked));

        testModeSwitch = fv(R.id.switch_test_mode);
        testModeSwitch.setChecked(sp.isTestMode());
        testModeSwitch.setOnCheckedChangeListener((button, isChecked) -> sp.setTestMode(isChecked));

        deleteBookmarksButton = fv(R.id.button_delete_all_bookmarks);
        deleteBookmarksButton.setOnClickListener(v -> popupFragment.openDeletePopup(Common.POPUP_MODE_DELETE_BOOKMARKS));

        resetProgressButton = fv(R.id.button_reset_all_progress);
        resetProgressButton.setOnClickListener(v -> popupFragment.openDeletePopup(Common.POPUP_MODE_RESET_PROGRESS));

        versionText = fv(R.id.text_version);
        versionText.setText(app.getVersion());

        // popup
        // Only the delete popup is used here. Its delete button deletes or resets by itself and
        // tells no listener, so none is set.
        popupLayout = fv(R.id.layout_popup);
        popupFragment = new PopupFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.layout_popup, popupFragment);
        ft.commit();
    }
}
