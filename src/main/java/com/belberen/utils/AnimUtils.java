/*
 * Plays the app's view animations, loaded from resources, each with an optional start delay.
 * Entering animations make the view visible first. Fade-out and push-down store their view in a
 * static field, and the matching static listener sets that view to GONE when the animation ends
 * and then clears the field. Each field holds a single view, the one from the latest call.
 */
package com.belberen.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;

import com.belberen.base.R;

public class AnimUtils
{
	public static final long ZOOMIN_DURATION = 300;
	public static final long ZOOMOUT_DURATION = 300;
	public static final long FADEIN_DURATION = 300;
	public static final long FADEOUT_DURATION = 300;
	public static final long PUSHUP_DURATION = 800;
	public static final long PUSHDOWN_DURATION = 800;

	/**
	 * These are written by the start methods and read by the end listeners, which run on the
	 * thread that draws the view.
	 */
	private static View mFadeOutView;
	private static View mPushDownView;

	private static final AnimationListener fadeOut_listener = new AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// The view is hidden only after the animation ends, so it stays on screen while it
			// fades. Clearing the field drops the reference.
			if( mFadeOutView != null ) { mFadeOutView.setVisibility(View.GONE); mFadeOutView = null; }
		}
	};

	private static final AnimationListener pushDown_listener = new AnimationListener()
	{
		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation)
		{
			if( mPushDownView != null ) { mPushDownView.setVisibility(View.GONE); mPushDownView = null; }
		}
	};

	public static void startZoomIn(View v, long delay)
	{
		// The view is made visible before the animation starts so that a hidden view can zoom in.
		// No duration is set here, so the animation resource decides it.
		v.setVisibility(View.VISIBLE);

		Animation zoomIn = AnimationUtils.loadAnimation(v.getContext(), R.anim.zoom_enter);
		zoomIn.setStartOffset(delay);
		v.startAnimation(zoomIn);
	}

	public static void startZoomOut(View v, long delay)
	{
		// This view is not hidden when the zoom ends. The overload below takes a listener through
		// which the caller can react to the end.
		v.setVisibility(View.VISIBLE);

		Animation zoomOut = AnimationUtils.loadAnimation(v.getContext(), R.anim.zoom_exit);
		zoomOut.setStartOffset(delay);
		v.startAnimation(zoomOut);
	}

	public static void startZoomOut(View v, long delay, AnimationListener listener)
	{
		v.setVisibility(View.VISIBLE);

		Animation zoomOut = AnimationUtils.loadAnimation(v.getContext(), R.anim.zoom_exit);
		zoomOut.setStartOffset(delay);
		zoomOut.setAnimationListener(listener);
		v.startAnimation(zoomOut);
	}

	public static void startFadeIn(View v, long delay)
	{
		v.setVisibility(View.VISIBLE);

		Animation fadeIn = AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in);
		// A duration set in code overrides any duration given in the resource.
		fadeIn.setDuration(FADEIN_DURATION);
		fadeIn.setStartOffset(delay);
		v.startAnimation(fadeIn);
	}

	public static void startFadeOut(View v, long delay)
	{
		// The view is stored before the animation starts so that fadeOut_listener can find it when
		// the animation ends.
		mFadeOutView = v;

		Animation fadeOut = AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_out);
		fadeOut.setDuration(FADEOUT_DURATION);
		fadeOut.setAnimationListener(fadeOut_listener);
		fadeOut.setStartOffset(delay);
		v.startAnimation(fadeOut);
	}

	public static void startPushUp(View v, long delay)
	{
		v.setVisibility(View.VISIBLE);

		Animation pushUp = AnimationUtils.loadAnimation(v.getContext(), R.anim.push_up);
		pushUp.setDuration(PUSHUP_DURATION);
		pushUp.setStartOffset(delay);
		// Push-up decelerates into place and push-down accelerates away. The from-top variants use
		// the opposite interpolators.
		pushUp.setInterpolator(AnimationUtils.loadInterpolator(v.getContext(), android.R.anim.decelerate_interpolator));
		v.startAnimation(pushUp);
	}

	public static void startPushDown(View v, long delay)
	{
		// This is the view that pushDown_listener hides once the animation ends.
		mPushDownView = v;

		Animation pushDown = AnimationUtils.loadAnimation(v.getContext(), R.anim.push_down);
		pushDown.setDuration(PUSHDOWN_DURATION);
		pushDown.setStartOffset(delay);
		pushDown.setInterpolator(AnimationUtils.loadInterpolator(v.getContext(), android.R.anim.accelerate_interpolator));
		pushDown.setAnimationListener(pushDown_listener);
		v.startAnimation(pushDown);
	}

	public static void startPushUpFromTop(View v, long delay)
	{
		v.setVisibility(View.VISIBLE);

		Animation pushUp = AnimationUtils.loadAnimation(v.getContext(), R.anim.push_up_from_top);
		pushUp.setDuration(PUSHUP_DURATION);
		pushUp.setStartOffset(delay);
		pushUp.setInterpolator(AnimationUtils.loadInterpolator(v.getContext(), android.R.anim.accelerate_interpolator));
		v.startAnimation(pushUp);
	}

	public static void startPushDownFromTop(View v, long delay)
	{
		mPushDownView = v;

		Animation pushDown = AnimationUtils.loadAnimation(v.getContext(), R.anim.push_down_from_top);
		pushDown.setDuration(PUSHDOWN_DURATION);
		pushDown.setStartOffset(delay);
		pushDown.setInterpolator(AnimationUtils.loadInterpolator(v.getContext(), android.R.anim.decelerate_interpolator));
		v.startAnimation(pushDown);
	}

}
