package com.dalvato.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Flips between two views with a two-half rotation around the Y axis. The swap happens while the
 * container is edge-on, at 90 or 270 degrees, so it is never seen.
 */
public class MyViewSwitcher {


	private boolean mShowView1 = false;
	private ViewGroup mMainView=null;
	private ViewSwitcherEvent mViewSwitcherEvent=null;
	
	public static interface ViewSwitcherEvent{
		public void showView(int a_ViewId);
		public void hideView(int a_ViewId);
	}
	
	public boolean isFirstView() {
		return mShowView1;
	}

	

	public MyViewSwitcher(ViewGroup a_MainView, ViewSwitcherEvent a_ViewSwitcherEvent,int a_ScreenVisible) {
		mMainView = a_MainView;
		mViewSwitcherEvent = a_ViewSwitcherEvent;
		// Only 1 selects the first view; any other value means the second.
		if(a_ScreenVisible==1)
			mShowView1 = true;
		mMainView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
	}
	
	public void switchView() {
		if (mShowView1) {
			applyRotation(true, 360, 270);
			mShowView1 = false;
		} else {
			applyRotation(false, 0, 90);
			// The flag changes when the first half starts, so isFirstView reports the target view
			// while the animation is still running.
			mShowView1 = true;
		}
	}
	


	private void applyRotation ( boolean a_Screen1,float start, float end ) {
		// Find the center of the view
		final float centerX = mMainView.getWidth () / 2.0f;
		final float centerY = mMainView.getHeight () / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Rotate3dAnimation rotation =
		new Rotate3dAnimation ( start, end, centerX, centerY, 310.0f, true );
		rotation.setDuration ( 500 );
		// Holds the edge-on pose until SwapViews starts the second half; otherwise the old view
		// would snap back into sight for a frame.
		rotation.setFillAfter ( true );
		rotation.setInterpolator ( new AccelerateInterpolator () );
		rotation.setAnimationListener (new DisplayNextView(a_Screen1));
		mMainView.startAnimation ( rotation );
	}
	/**
	 * Listens for the end of the first half of the animation and then posts
	 * the action that swaps the views.
	 */
	private final class DisplayNextView implements Animation.AnimationListener {
		private final boolean mShowView1;

		private DisplayNextView(boolean a_Screen1) {
		mShowView1 = a_Screen1;
		}
		
	
		public void onAnimationStart(Animation animation) {
		}
	
		public void onAnimationEnd(Animation animation) {
			// Posted so the swap and the new animation start after this callback returns, not
			// inside the ending animation.
			mMainView.post(new SwapViews(mShowView1));
		}
	
		public void onAnimationRepeat(Animation animation) {
		}
	}
	
	/**
	 * Swaps the views while the container is rotated 90 degrees and thus invisible,
	 * then rotates the container back into view.
	 */
	private final class SwapViews implements Runnable {
		private final boolean mShowView1;

		public SwapViews( boolean a_Screen1) {
		mShowView1 = a_Screen1;
		}
		
	
		public void run() {
			final float centerX = mMainView.getWidth() / 2.0f;
			final float centerY = mMainView.getHeight() / 2.0f;
	
			Rotate3dAnimation rotation;
	
			if (mShowView1) {
				mViewSwitcherEvent.hideView(1);
				mViewSwitcherEvent.showView(2);
				rotation = new Rotate3dAnimation( 90, 0, centerX, centerY, 310.0f, false);				
			} else {
				mViewSwitcherEvent.hideView(2);
				mViewSwitcherEvent.showView(1);			
				// 270 and 90 are both edge-on, so jumping from the first half's end to this start
				// is invisible.
				rotation = new Rotate3dAnimation(270, 360, centerX, centerY, 310.0f, false);								
			}
	
			rotation.setDuration(500);
			rotation.setFillAfter(true);
			rotation.setInterpolator(new DecelerateInterpolator());
	
			mMainView.startAnimation(rotation);
		}
	}
	/**
	 * An animation that rotates the view on the Y axis between two specified angles.
	 * This animation also adds a translation on the Z axis (depth) to improve the effect.
	 */
	public static class Rotate3dAnimation extends Animation {
		private final float mFromDegrees;
		private final float mToDegrees;
		private final float mCenterX;
		private final float mCenterY;
		private final float mDepthZ;
		private final boolean mReverse;
		private Camera mCamera;
	
		public Rotate3dAnimation(float fromDegrees, float toDegrees,float centerX, float centerY, float depthZ,boolean reverse) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
			mCenterX = centerX;
			mCenterY = centerY;
			mDepthZ = depthZ;
			mReverse = reverse;
		}
	
		@Override
		public void initialize(int width, int height, int parentWidth,int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			mCamera = new Camera();
		}
	
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			final float fromDegrees = mFromDegrees;
			// Linear in interpolated time; for example, 0 to 90 at time 0.5 gives 45 degrees.
			float degrees = fromDegrees + (mToDegrees - fromDegrees)* interpolatedTime;
	
			final float centerX = mCenterX;
			final float centerY = mCenterY;
			final Camera camera = mCamera;
	
			final Matrix matrix = t.getMatrix();
	
			// Save and restore keep camera changes from piling up across frames.
			camera.save();
			if (mReverse) {
				// The first half pushes the view away from 0 to mDepthZ; the second half brings it
				// back to 0.
				camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
			} else {
				camera.translate(0.0f, 0.0f, mDepthZ * (1.0f - interpolatedTime));
			}
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();
	
			// Moves the pivot from the top-left corner to the centre: shift the centre to the
			// origin, rotate, then shift it back.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
	
	
	
	
	
}
