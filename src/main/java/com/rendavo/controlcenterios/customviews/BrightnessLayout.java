/*
 * Builds a brightness panel. It inflates its layout, sets a 0–255 seek bar to
 * QuickToggles.getBrightness(), and styles the bar with drawables whose corner radius comes from a
 * stored screen width or from the settings. User actions go to one optional BrightnessListener:
 * taps on the panel background or the scroll view ask to dismiss, the night shift and
 * auto-brightness buttons report clicks, and each progress change reports the new value. Callers
 * place the panel with setLeftMargin or setTopLeftMargins, which switch it between bottom and top
 * alignment.
 */
package com.rendavo.controlcenterios.customviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.QuickToggles;

public class BrightnessLayout extends RelativeLayout{
    /**
     * Share of the screen width used for the corner radius. With a width of 1080 it gives (int)
     * 302.4 = 302, then 302 / 3 = 100 by integer division.
     */
    float widthRatio = 0.28f;
    ImageView imgStatusIndicator, imgNightShift, imgAutoBrightness;
    SeekBar seekBarBrightness;
    BrightnessListener brightnessListener;

    /**
     * initViews must run before setupListeners, because the listeners are attached to the views
     * that initViews looks up.
     */
    public BrightnessLayout(Context context) {
        super(context);
        initViews(context);
        setupListeners();
    }

    private void initViews(Context context) {
        // The layout is inflated with no parent and then added with MATCH_PARENT params, so its
        // root fills this view; the findViewById calls below search that added tree.
        View rootView = View.inflate(context, R.layout.layout_brightness, null);
        RelativeLayout.LayoutParams rootParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(rootView, rootParams);

        imgStatusIndicator = findViewById(R.id.imageView2);
        seekBarBrightness = findViewById(R.id.seekbar_brightness);
        imgNightShift = findViewById(R.id.imageView3);
        imgAutoBrightness = findViewById(R.id.imageView4);

        final QuickToggles quickToggles = new QuickToggles(context);
        ControlCenterSettings settings = ControlCenterSettings.load();

        // With a maximum of 255, progress values passed to the listener run from 0 to 255.
        seekBarBrightness.setMax(255);
        seekBarBrightness.setProgress(quickToggles.getBrightness());


        // When the stored value is 0 or absent, the radius stays at the value from the settings.
        int screenWidth = (Integer) PreferencesStore.getValue("SCREEN_WIDTH", Integer.valueOf(0));
        int radius = settings.getButtonRadius();
        if(screenWidth!=0) {
            // derive the corner radius from the screen width when it is known
            radius = ((int)(screenWidth * widthRatio))/3;
        }
        // Both drawables use the same radius so the fill and the background get matching corners.
        seekBarBrightness.setProgressDrawable(QuickToggles.createSeekBarDrawable(context, settings.getBackgroundButton(), radius));
        seekBarBrightness.setBackground(QuickToggles.createSelectorDrawable(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), radius));


        // This is set once here; later changes have to come through setButtonAutoBrightness.
        imgAutoBrightness.setSelected(quickToggles.isAutoBrightnessOn());
    }

    public ImageView getImgAutoBrightness() {
        return imgAutoBrightness;
    }

    public ImageView getImgStatusIndicator() {
        return imgStatusIndicator;
    }

    public SeekBar getSeekBarBrightness() {
        return seekBarBrightness;
    }

    public void setButtonAutoBrightness(boolean selected) {
        imgAutoBrightness.setSelected(selected);
    }

    public void setButtonNightShift(boolean selected) {
        imgNightShift.setSelected(selected);
    }

    /**
     * Adding ALIGN_PARENT_BOTTOM and removing ALIGN_PARENT_TOP leaves only one vertical anchor.
     * The params are set back on the view so the new rules take effect, and the top margin is left
     * as it was.
     */
    public void setLeftMargin(int marginLeft) {
        LayoutParams layoutParams = (LayoutParams) findViewById(R.id.layout_main).getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.leftMargin = marginLeft;
        findViewById(R.id.layout_main).setLayoutParams(layoutParams);
    }

    public void setOnChangeBrightnessListener(BrightnessListener brightnessListener) {
        this.brightnessListener = brightnessListener;
    }

    private void notifyNightShiftClick() {
        if(brightnessListener!=null) {
            brightnessListener.onNightShiftClicked();
        }
    }

    private void notifyAutoBrightnessClick() {
        if(brightnessListener!=null) {
            brightnessListener.onAutoBrightnessClicked();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        findViewById(R.id.layout_main).setOnClickListener(view -> {
            if(brightnessListener!=null) {
                brightnessListener.onDismiss();
            }
        });

        // The scroll view may be absent from the inflated layout, so its click handler is attached
        // only when it is found.
        if(findViewById(R.id.scrollView)!=null) {
            findViewById(R.id.scrollView).setOnClickListener(view -> {
                if(brightnessListener!=null) {
                    brightnessListener.onDismiss();
                }
            });
        }

        imgNightShift.setOnClickListener(view -> notifyNightShiftClick());
        imgAutoBrightness.setOnClickListener(view -> notifyAutoBrightnessClick());
        // Returning false leaves the event to the seek bar, so dragging still works. This listener
        // only scales the bar to 1.1 on press and back to 1 on release or cancel, over 100 ms
        // each.
        seekBarBrightness.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).setInterpolator(new DecelerateInterpolator());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    view.animate().scaleX(1f).scaleY(1f).setDuration(100).setInterpolator(new DecelerateInterpolator());
                    break;
            }
            return false;
        });
        seekBarBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                if(brightnessListener!=null) {
                    brightnessListener.onBrightnessChanged(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Works like setLeftMargin in reverse: it anchors to the parent top instead of the bottom and
     * sets both margins.
     */
    public void setTopLeftMargins(int topMargin, int leftMargin) {
        LayoutParams layoutParams = (LayoutParams) findViewById(R.id.layout_main).getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.topMargin = topMargin;
        layoutParams.leftMargin = leftMargin;
        findViewById(R.id.layout_main).setLayoutParams(layoutParams);
    }

    public interface BrightnessListener {
        void onNightShiftClicked();
        void onBrightnessChanged(int brightness);
        void onAutoBrightnessClicked();

        void onDismiss();
    }
}
