/*
 * Shows the end-of-session result screen for one of six result types and forwards its four buttons
 * to ResultFragmentListener. initView binds the views and click handlers once. showResultView then
 * chooses the background color, score text, messages, visible Lottie and visible buttons, and
 * starts all four animations looping. closeResultView stops them again.
 */
package io.tm.k.dictation.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;

import io.tm.k.dictation.R;
import io.tm.k.dictation.base.BaseFragment;
import io.tm.k.dictation.common.Common;
import io.tm.k.dictation.common.Util;
import io.tm.k.dictation.data.VideoHistoryItem;

public class ResultFragment extends BaseFragment {

    /**
     * May be null. Each button handler checks it before calling, so taps before setListener do
     * nothing.
     */
    ResultFragmentListener listener;

    LinearLayout bgLayout;

    ImageView listeningImage;
    LottieAnimationView paperLottie;
    LottieAnimationView sadLottie;
    LottieAnimationView happyLottie;
    LottieAnimationView studyLottie;

    TextView scoreText;
    TextView messageText;
    TextView subMessageText;

    Button completeButton;
    Button challengeButton;
    Button tryButton;
    Button laterButton;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        initView();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_result;
    }

    public void setListener(ResultFragmentListener listener) {
        this.listener = listener;
    }

    private void initView() {
        bgLayout = fv(R.id.layout_result_background);
        listeningImage = fv(R.id.image_finish_listening);
        paperLottie = fv(R.id.lottie_result_paper);
        sadLottie = fv(R.id.lottie_result_sad);
        happyLottie = fv(R.id.lottie_result_happy);
        studyLottie = fv(R.id.lottie_result_study);
        scoreText = fv(R.id.text_result_score);
        messageText = fv(R.id.text_result_message);
        subMessageText = fv(R.id.text_result_message_sub);

        completeButton = fv(R.id.button_complete);
        completeButton.setOnClickListener((v) -> {
            if (listener != null) {
                listener.onCompleteButtonClicked();
            }
        });

        challengeButton = fv(R.id.button_challenge);
        challengeButton.setOnClickListener((v) -> {
            if (listener != null) {
                listener.onChallengeButtonClicked();
            }
        });

        tryButton = fv(R.id.button_try);
        tryButton.setOnClickListener((v) -> {
            if (listener != null) {
                listener.onTryButtonClicked();
            }
        });

        laterButton = fv(R.id.button_later);
        laterButton.setOnClickListener((v) -> {
            if (listener != null) {
                listener.onLaterButtonClicked();
            }
        });
    }

    /**
     * resultType must be one of the six result constants, since only they set colorId to a real
     * color resource. item supplies study status, lyrics count and test status. elapsedTime is
     * read only by the fail and good test outcomes.
     */
    public void showResultView(int resultType, VideoHistoryItem item, long elapsedTime) {
        String score = "";
        String messageText = "";
        String subMessageText = "";

        int colorId = 0;
        boolean listeningMode = false;
        boolean showStudyLottie = false;
        boolean showSadLottie = false;
        boolean showChallengeTestButton = false;

        switch (resultType) {
            case Common.RESULT_STUDY:
                listeningMode = false;
                showStudyLottie = true;
                showSadLottie = false;
                showChallengeTestButton = false;
                colorId = R.color.green_a_100;

                // The score shows progress: a study status of 3 with 10 lyrics gives 3/10.
                score = item.getStudyStatus() + "/" +  item.getLyricsCount();
                messageText = r.s(R.string.message_result_try_study_mode);
                subMessageText = r.s(R.string.message_result_try_study_mode_sub);
                break;
            case Common.RESULT_STUDY_COMPLETE:
                listeningMode = false;
                showStudyLottie = false;
                showSadLottie = false;
                showChallengeTestButton = true;
                colorId = R.color.blue_a_100;

                // Completion puts the lyrics count on both sides, such as 10/10, without reading
                // study status.
                score = item.getLyricsCount() + "/" +  item.getLyricsCount();
                messageText = r.s(R.string.message_result_complete_study_mode);
                subMessageText = r.s(R.string.message_result_complete_study_mode_sub);
                break;
            case Common.RESULT_TEST_FIRST:
                listeningMode = false;
                showStudyLottie = false;
                showSadLottie = false;
                showChallengeTestButton = false;
                colorId = R.color.blue_a_100;

                score = Util.getTimeString(item.getTestStatus());
                messageText = r.s(R.string.message_result_first_test_mode);
                subMessageText = r.s(R.string.message_result_first_test_mode_sub);
                break;
            case Common.RESULT_TEST_FAIL:
                listeningMode = false;
                showStudyLottie = false;
                showSadLottie = true;
                showChallengeTestButton = false;
                colorId = R.color.orange_a_100;

                // On a fail, the large score is this run's time and the message carries the item's
                // test status. The good case below swaps the two.
                score = Util.getTimeString(elapsedTime);
                messageText = String.format(r.s(R.string.message_result_fail_test_mode), Util.getTimeString(item.getTestStatus()));
                subMessageText = r.s(R.string.message_result_fail_test_mode_sub);
                break;
            case Common.RESULT_TEST_GOOD:
                listeningMode = false;
                showStudyLottie = false;
                showSadLottie = false;
                showChallengeTestButton = false;
                colorId = R.color.blue_a_100;

                score = Util.getTimeString(item.getTestStatus());
                messageText = String.format(r.s(R.string.message_result_good_test_mode), Util.getTimeString(elapsedTime));
                subMessageText = r.s(R.string.message_result_good_test_mode_sub);
                break;
            // Sets only the color, texts and listeningMode. The other flags keep their false
            // defaults, and the listening branch below does not read them.
            case Common.RESULT_LISTENING:
                listeningMode = true;
                colorId = R.color.green_a_100;

                score = r.s(R.string.finish);
                messageText = r.s(R.string.message_result_listening_mode);
                subMessageText = r.s(R.string.message_result_listening_mode_sub);
                break;
        }

        bgLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), colorId));

        // All four animations start whether or not they are visible; closeResultView cancels each
        // of them.
        paperLottie.playAnimation();
        paperLottie.setRepeatCount(1000);
        studyLottie.playAnimation();
        studyLottie.setRepeatCount(1000);
        sadLottie.playAnimation();
        sadLottie.setRepeatCount(1000);
        happyLottie.playAnimation();
        happyLottie.setRepeatCount(1000);

        scoreText.setText(score);
        // The score is bold only in listening mode, where it shows the finish string instead of a
        // count or time.
        scoreText.setTypeface(Typeface.create(scoreText.getTypeface(), listeningMode ? Typeface.BOLD : Typeface.NORMAL));

        listeningImage.setVisibility(listeningMode ? View.VISIBLE : View.GONE);

        if (!listeningMode) {
            studyLottie.setVisibility(showStudyLottie ? View.VISIBLE : View.GONE);
            sadLottie.setVisibility(showSadLottie ? View.VISIBLE : View.GONE);
            // The happy animation shows whenever neither the study nor the sad animation does,
            // which covers study complete, first test and good test.
            happyLottie.setVisibility(!showStudyLottie && !showSadLottie ? View.VISIBLE : View.GONE);

            // Buttons come in two pairs: study complete shows challenge and later, and every other
            // non-listening result shows complete and try.
            completeButton.setVisibility(showChallengeTestButton ? View.GONE : View.VISIBLE);
            challengeButton.setText(r.s(R.string.button_challenge_test));
            challengeButton.setVisibility(showChallengeTestButton ? View.VISIBLE : View.GONE);
            tryButton.setVisibility(showChallengeTestButton ? View.GONE : View.VISIBLE);
            laterButton.setVisibility(showChallengeTestButton ? View.VISIBLE : View.GONE);
        }
        else {
            studyLottie.setVisibility(View.GONE);
            sadLottie.setVisibility(View.GONE);
            happyLottie.setVisibility(View.GONE);

            completeButton.setVisibility(View.GONE);

            tryButton.setVisibility(View.GONE);
            // The challenge button is reused here with a study-mode label, so each branch sets its
            // text.
            challengeButton.setText(r.s(R.string.button_challenge_study_mode));
            challengeButton.setVisibility(View.VISIBLE);
            laterButton.setVisibility(View.VISIBLE);
        }

        // The fields need this because locals with the same names shadow them in this method.
        this.messageText.setText(messageText);
        this.subMessageText.setText(subMessageText);
    }

    public void closeResultView() {
        paperLottie.cancelAnimation();
        studyLottie.cancelAnimation();
        sadLottie.cancelAnimation();
        happyLottie.cancelAnimation();
    }

    public interface ResultFragmentListener {
        void onCompleteButtonClicked();

        void onChallengeButtonClicked();

        void onTryButtonClicked();

        void onLaterButtonClicked();
    }
}
