/*
 * Tints an ImageView's image by turning a ColorStateList into a color filter for the view's
 * current drawable state. Both constructors read the tint from the styleable's first attribute,
 * resolving a color resource reference through AppCompatResources or else taking an inline color,
 * and apply it at once. setImageTint swaps the list and mode at runtime, and drawableStateChanged
 * re-applies the filter when the state changes.
 */
package com.mivorio.dev546104.app966849;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadAttributes(context, attrs, defStyle);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state with no matching entry in the list yields 0, a fully transparent color.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }

    private void loadAttributes(Context context, AttributeSet attrs,
            int defStyle) {
        if (context != null) {
            // A missing color resource is swallowed, so the view is still built, just without a
            // tint.
            try {
                TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                int id = ta.getResourceId(0, 0);
                if (id != 0) {
                    tintList = AppCompatResources.getColorStateList(context, id);
                } else {
                    tintList = ta.getColorStateList(0);
                }
                ta.recycle();

                applyTint();
            } catch (Resources.NotFoundException e) {
            }
        }
    }

    public final void setImageTint(ColorStateList values, PorterDuff.Mode mode) {
        tintList = values;
        tintMode = mode;
        if (tintList != null) {
            int color = tintList.getColorForState(getDrawableState(), 0);
            super.setColorFilter(color, tintMode);
            invalidate();
        } else {
            // A null list removes the filter, but the mode is still stored for later state
            // changes.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A non-stateful list gives one color for every state, so the filter set earlier stays
        // valid.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
