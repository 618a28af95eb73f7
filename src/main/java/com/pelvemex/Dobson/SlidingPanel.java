/*
 * A LinearLayout that loads a fade animation when inflated and sets itself to GONE once that
 * animation ends. It also reads a duration from the panelDuration styleable attribute.
 */
package com.pelvemex.Dobson;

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
	private boolean isOpen = false;

	private int duration = 300;

	/**
	 * Carries one int in the Parcel after the superclass state. writeToParcel and the Parcel
	 * constructor must keep the same order.
	 */
	static class SavedState extends BaseSavedState {
		int state;

		private SavedState(Parcel p) {
			super(p);

			state = p.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(state);
		}

		/**
		 * Lets the framework rebuild a SavedState from a Parcel when view state is restored.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

	}

	private Animation slideAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Falls back to 300 when the attribute is absent.
		duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);

		a.recycle();

		slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		slideAnimation.setAnimationListener(animationListener);
	}

	/**
	 * Only the end callback acts. Making the panel GONE also removes it from layout.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public final void onAnimationStart(Animation anim) {}

		public final void onAnimationRepeat(Animation anim) {}

		public final void onAnimationEnd(Animation anim) {
			setVisibility(View.GONE);
		}
	};

}
