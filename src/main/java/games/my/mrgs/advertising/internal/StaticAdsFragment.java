/*
 * Shows a static image ad in a translucent full-screen dialog and hands back-press, close and
 * image clicks to StaticAdsController, which calls back to set the drawable, show the close button
 * and size the image. Unlike the other ad fragments, the close button and image container are
 * wired up inside the window focus listener rather than at inflation, so their listeners and
 * background are set again on every focus change. positionImageView reads the root's measured
 * size, so it gives a real layout only once the root has been measured.
 */
package games.my.mrgs.advertising.internal;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;

public class StaticAdsFragment extends AdsBaseFragment {
    /**
     * Receives this fragment and the arguments bundle in onCreate; every click and lifecycle event
     * below is forwarded to it.
     */
    private StaticAdsController controller;
    /**
     * Kept as a field because positionImageView reads its measured width and height.
     */
    private FrameLayout rootView;
    private FrameLayout imageContainer;
    private ImageView imageView;
    private ImageButton closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        controller = new StaticAdsController(this, bundle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The translucent theme differs from the other ad fragments.
        return new Dialog(getActivity(), R.style.TranslucentTheme) {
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
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    private View setupView(LayoutInflater inflater, ViewGroup container) {
        // The cast requires the layout's root element to be a FrameLayout.
        rootView = (FrameLayout) inflater.inflate(R.layout.static_ads, container, false);
        imageContainer = rootView.findViewById(R.id.image_container);
        imageView = rootView.findViewById(R.id.image);
        closeButton = rootView.findViewById(R.id.close_button);

        // Runs on both gaining and losing focus; repeating it only replaces the listeners and
        // background with equal ones.
        rootView.getViewTreeObserver()
                .addOnWindowFocusChangeListener(hasFocus -> {
                    setFullScreenMode();
                    setupCloseButton();
                    setupImageContainer();
                });

        return rootView;
    }

    private void setupCloseButton() {
        // There is no countdown state here, so the plain close icon is applied straight away.
        setCloseButtonBackground();
        closeButton.setOnClickListener(view -> controller.onCloseButtonClick());
    }

    private void setupImageContainer() {
        imageContainer.setOnClickListener(view -> controller.onImageClick());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Only from API 28, where display cutouts exist.
            imageContainer.setOnApplyWindowInsetsListener((v, insets) -> {
                updatePosition(v, insets);
                return insets;
            });
        }
    }

    public void setCloseButtonBackground() {
        Drawable background = VectorDrawableCompat.create(
                getResources(),
                R.drawable.ic_banner_close,
                null);

        closeButton.setBackground(background);
    }

    /**
     * There is no matching hide; the button's starting visibility comes from the layout.
     */
    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    // The view tag marks views whose margins were already shifted for the cutout.
    private void updatePosition(View targetView, WindowInsets insets) {
        // Left and right each get the sum of both side insets, so a cutout on one side shrinks
        // both sides equally: safeInsetLeft 0 and safeInsetRight 90 give left and right margins of
        // 90 each. Top and bottom get their own insets. The tag makes it happen once per view.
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

    /**
     * Scales the bitmap to fit inside the root while keeping its aspect ratio, centres it and
     * keeps any earlier margins. For a 1080x1920 root and a 1200x600 bitmap, k = min(0.9, 3.2) =
     * 0.9, giving 1080x540, left margin 0 and top margin (1920-540)/2 = 690.
     */
    public void positionImageView(float bitmapWidth, float bitmapHeight) {
        MRGSLog.d("MRGSAdvertising StaticAdsFragment : w - " + bitmapWidth + " h - " + bitmapHeight);
        // Both are 0 before the root is measured, which makes k 0 and the container 0x0.
        int containerWidth = rootView.getMeasuredWidth();
        int containerHeight = rootView.getMeasuredHeight();

        float k = Math.min((float) containerWidth / bitmapWidth, (float) containerHeight / bitmapHeight);
        int imageViewWidth = (int) (bitmapWidth * k);
        int imageViewHeight = (int) (bitmapHeight * k);

        // New params replace the container's old ones, so the old margins are carried over by hand
        // below.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(imageViewWidth, imageViewHeight);

        FrameLayout.LayoutParams imageContainerLayoutParams = (FrameLayout.LayoutParams) imageContainer.getLayoutParams();

        frameParams.leftMargin = (containerWidth - imageViewWidth) / 2;
        frameParams.topMargin = (containerHeight - imageViewHeight) / 2;

        // Copying the old margins keeps a cutout shift already made by updatePosition; the view's
        // tag is still set, so that shift is not added again.
        frameParams.leftMargin += imageContainerLayoutParams.leftMargin; // left
        frameParams.topMargin += imageContainerLayoutParams.topMargin; // top
        frameParams.rightMargin += imageContainerLayoutParams.rightMargin; // right
        frameParams.bottomMargin += imageContainerLayoutParams.bottomMargin; // bottom

        MRGSLog.d("MRGSAdvertising frameParams : lmargin - " + frameParams.leftMargin + " tmargin - " + frameParams.topMargin);
        imageContainer.setLayoutParams(frameParams);
        imageContainer.requestLayout();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The tag is still set, so this listener only makes a shift on a view that was never
            // shifted.
            imageContainer.setOnApplyWindowInsetsListener((v, insets) -> {
                updatePosition(v, insets);
                return insets;
            });
        }
    }

    private void setFullScreenMode() {
        getDialog().getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /**
     * Only sets the drawable; sizing is done separately by positionImageView.
     */
    public void showImageAdDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
