/*
 * A LinearLayout that reads an animationDuration value from its XML attributes, loads a fade
 * animation and gives it that duration. When the fade ends, the panel sets itself to GONE.
 * SavedState carries a visibility int through a Parcel.
 */
package com.mivorio.dev230101.app214460;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {


    /**
     * Animation duration read from the SlidingPanel styled attributes. Default = 300.
     */
    private int animationDuration = 300;

    private boolean hidden = false;

    /**
     * Fade animation loaded from R.anim.fade.
     */
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attr) {
		super(context, attr);

        // A missing attribute leaves the 300 default unchanged.
        TypedArray styledAttrs = context.obtainStyledAttributes(attr, R.styleable.SlidingPanel, 0, 0);
		animationDuration = styledAttrs.getInt(R.styleable.SlidingPanel_animationDuration,animationDuration);
        styledAttrs.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(animationDuration);
        // Field initializers run right after super(), before the rest of the constructor, so
        // animationListener is already non-null here.
        fadeAnimation.setAnimationListener(animationListener);
    }
    /**
     * Hides the view once the animation has finished.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

            // GONE also drops the panel from layout, so the surrounding views close up the space
            // it used.
            setVisibility(View.GONE);

        }
    };


    /**
     * The state written by the superclass comes first and the visibility int follows it.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel in) {
            super(in);

            // Reads must happen in the same order as writeToParcel writes. Here the super state
            // comes first, then visibility.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(visibility);
        }

        /**
         * Parcelable requires this CREATOR to rebuild SavedState instances from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
