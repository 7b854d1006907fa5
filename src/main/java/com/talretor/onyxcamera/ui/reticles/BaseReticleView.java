package com.talretor.onyxcamera.ui.reticles;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.talretor.onyxcamera.config.OnyxConfiguration.LayoutPreference;

/**
 * {@link BaseReticleView} is a thin and highly extensible layer around
 * {@link View}.  It gives outside consumers of {@link Reticle}
 * a consistent set of setters and getters to use with the {@link android.view.View}
 * subclass that contains the reticle drawing code.
 */
public abstract class BaseReticleView extends View implements Reticle {

    /**
     * Starts as an empty rect, so getActiveRegion returns non-null until setActiveRegion(null) is
     * called.
     */
    private RectF activeRegion = new RectF();

    private OnDrawCallback onDrawCallback = null;

    private Orientation orientation = Orientation.LEFT;


    /**
     * The constructor always overwrites this default.
     */
    private LayoutPreference layoutPreference = LayoutPreference.UPPER_THIRD;


    protected LayoutPreference getLayoutPreference() {
        return layoutPreference;
    }

    public BaseReticleView(Context context,
                           LayoutPreference layoutPreference) {
        super(context);
        this.layoutPreference = layoutPreference;
    }

    @Override
    public Orientation getOrientation() {
        return orientation;
    }

    @Override
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    @Override
    public RectF getActiveRegion() {
        return activeRegion;
    }

    @Override
    public void setActiveRegion(RectF activeRegion) {
        // Stores the caller's instance, so later changes made by the caller show through here.
        this.activeRegion = activeRegion;
    }

    @Override
    public void setOnDrawCallback(OnDrawCallback onDrawCallback) {
        this.onDrawCallback = onDrawCallback;
    }
    @Override
    public abstract void onAutoCaptureStateChanged(CaptureState state, Activity activity);

    @Override
    public abstract void onDrawReticle(Canvas canvas);

    @Override
    public void onDraw(Canvas canvas) {
        // The subclass draws first. The optional callback runs afterwards, so it sees the finished
        // reticle for this frame.
        onDrawReticle(canvas);

        if (onDrawCallback != null) {
            onDrawCallback.onDraw();
        }
    }
}
