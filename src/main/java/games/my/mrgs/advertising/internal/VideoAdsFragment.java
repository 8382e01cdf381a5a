/*
 * Plays a video ad in a full-screen dialog with a close button and a progress bar beside it, a
 * mute toggle, and a clickable image view that can be shown once the video view is faded out.
 * setupView wires the VideoView's touch, completion, error and prepared events and every click to
 * VideoAdsController, which calls back into the public methods to change icons, text and
 * visibility. The methods that load drawables return early with a log message when the fragment is
 * not attached, because getResources needs an attached fragment. dismiss always goes through
 * dismissAllowingStateLoss.
 */
package games.my.mrgs.advertising.internal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;

public class VideoAdsFragment extends AdsBaseFragment {
    /**
     * Created in onCreate from the arguments and this fragment; must exist before the dialog and
     * views, which call into it.
     */
    private VideoAdsController controller;
    private VideoView videoView;
    private ImageView imageView;
    private TextView closeButton;
    private ProgressBar closeProgress;
    private ImageButton muteButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        controller = new VideoAdsController(this, bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses go to the controller instead of cancelling the dialog.
        return new Dialog(getActivity(), R.style.NotTranslucentTheme) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = setupView(inflater, container);
        controller.onViewCreated();
        return view;
    }

    @Override
    public void onPause() {
        // Here the controller is called before the superclass, in both onPause and onResume.
        controller.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        controller.onResume();
        super.onResume();
    }

    @Override
    public void dismiss() {
        // Avoids the IllegalStateException plain dismiss throws after the activity has saved its
        // state; the dismissal can then be lost if the state is restored.
        super.dismissAllowingStateLoss();
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.video_ads, container, false);
        videoView = view.findViewById(R.id.video);
        imageView = view.findViewById(R.id.image);
        closeButton = view.findViewById(R.id.close_button);
        closeProgress = view.findViewById(R.id.close_progress);
        muteButton = view.findViewById(R.id.mute_button);

        setupVideoView(videoView);
        setupImageView(imageView);
        setupCloseButton(closeButton, closeProgress);
        setupMuteButton(muteButton);

        // hasFocus is ignored, so the immersive flags are set again on every focus change.
        view.getViewTreeObserver()
                .addOnWindowFocusChangeListener(hasFocus -> setFullScreenMode());

        return view;
    }

    private void setupCloseButton(TextView closeButton, ProgressBar closeProgress) {
        // Starts with the background and visible progress bar; setCloseButtonBackground later
        // switches to the plain close icon.
        setCloseButtonCleanBackground();
        closeButton.setOnClickListener(view -> controller.onCloseButtonClick());

        // Cutout insets exist only from API 28; before that the views keep their layout positions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeButton.setOnApplyWindowInsetsListener((v, insets) -> {
                updatePosition(v, insets);
                return insets;
            });
            closeProgress.setOnApplyWindowInsetsListener((v, insets) -> {
                updatePosition(v, insets);
                return insets;
            });
        }
    }

    private void setupImageView(ImageView imageView) {
        imageView.setOnClickListener(view -> controller.onImageClick());
    }

    private void setupMuteButton(ImageButton muteButton) {
        muteButton.setOnClickListener(view -> controller.onMuteButtonClick());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            muteButton.setOnApplyWindowInsetsListener((v, insets) -> {
                updatePosition(v, insets);
                return insets;
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupVideoView(VideoView videoView) {
        // Only ACTION_DOWN is consumed and forwarded, so each tap gives one onVideoTouch call;
        // other actions return false and are not handled here.
        videoView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                controller.onVideoTouch();
                return true;
            }
            return false;
        });
        // The VideoView's callbacks go straight to the controller; the boolean returned by
        // onVideoError tells VideoView whether the error was handled.
        videoView.setOnCompletionListener(controller::onVideoComplete);
        videoView.setOnErrorListener(controller::onVideoError);
        videoView.setOnPreparedListener(controller::onVideoPrepared);
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    /**
     * The value goes straight to the ProgressBar, so its range is the bar's max from the layout.
     */
    public void setCloseButtonProgress(int progress) {
        closeProgress.setProgress(progress);
    }

    public void setCloseButtonCleanBackground() {
        // Drawables need getResources, which requires the fragment to be attached, so a detached
        // call is logged and ignored.
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for setCloseButtonCleanBackground()");
            return;
        }

        Drawable cleanBackground = VectorDrawableCompat.create(
                getResources(),
                R.drawable.ic_close_back,
                null);

        closeButton.setBackground(cleanBackground);
        closeProgress.setVisibility(View.VISIBLE);
    }

    public void setCloseButtonBackground() {
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for setCloseButtonBackground()");
            return;
        }

        Drawable background = VectorDrawableCompat.create(
                getResources(),
                R.drawable.ic_banner_close,
                null);

        // Clears the text so it isn't drawn over the icon; INVISIBLE keeps the progress bar's
        // space so the button doesn't shift.
        closeButton.setText("");
        closeButton.setBackground(background);
        closeProgress.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the sound-on icon; showMutedButton sets the sound-off icon, and the controller picks
     * which one matches the state.
     */
    public void showUnmutedButton() {
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for showUnmutedButton()");
            return;
        }

        Drawable unmuted = VectorDrawableCompat.create(
                getResources(),
                R.drawable.ic_banner_sound_on,
                null);
        muteButton.setImageDrawable(unmuted);
    }

    public void showMutedButton() {
        if (!isAdded()) {
            MRGSLog.d("VideoAdsFragment not attached to Activity, can't getResources for showMutedButton()");
            return;
        }

        Drawable muted = VectorDrawableCompat.create(
                getResources(),
                R.drawable.ic_banner_sound_off,
                null);
        muteButton.setImageDrawable(muted);
    }

    public void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the button's space in the layout.
     */
    public void hideMuteButton() {
        muteButton.setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void showImageBanner() {
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Fades out over 20 ms, then sets GONE so the view takes no space. Alpha stays 0 afterwards,
     * so setting it VISIBLE again would still not show it.
     */
    public void hideVideoView() {
        videoView.animate()
                .alpha(0f)
                .setDuration(20)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        videoView.setVisibility(View.GONE);
                    }
                });
    }

    // The view tag marks views whose margins were already shifted for the cutout.
    private void updatePosition(View targetView, WindowInsets insets) {
        // Left and right each get the sum of both side insets, so a cutout on one side shifts both
        // margins equally: safeInsetLeft 0 and safeInsetRight 90 add 90 to each. The tag makes the
        // shift happen once per view, and the cast requires a FrameLayout parent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets.getDisplayCutout() != null && (Boolean) targetView.getTag() == null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) targetView.getLayoutParams();

            params.leftMargin += insets.getDisplayCutout().getSafeInsetLeft() + insets.getDisplayCutout().getSafeInsetRight();
            params.rightMargin += insets.getDisplayCutout().getSafeInsetRight() + insets.getDisplayCutout().getSafeInsetLeft();
            params.topMargin += insets.getDisplayCutout().getSafeInsetTop();
            params.bottomMargin += insets.getDisplayCutout().getSafeInsetBottom();

            targetView.setTag(true);
            targetView.setLayoutParams(params);
            targetView.requestLayout();
            insets.consumeDisplayCutout();
        }
    }

    private void setFullScreenMode() {
        // Hides the status and navigation bars; IMMERSIVE_STICKY lets a swipe show them briefly
        // before they hide again.
        getDialog().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    public void showVideoAdFromPath(String pathAds) {
        // Sets the source only; preparation runs asynchronously and ends in the prepared or error
        // listener set in setupVideoView.
        videoView.setVideoPath(pathAds);
    }

    public void showImageAdDrawable(Drawable drawable) {
        // Sets the drawable without changing visibility; showImageBanner makes it visible.
        imageView.setImageDrawable(drawable);
    }
}
