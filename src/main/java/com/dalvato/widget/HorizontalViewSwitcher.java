package com.dalvato.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.dalvato.app.AppConfig;

/**
 * Full-screen pages side by side, one shown at a time. A horizontal drag moves between
 * them and snaps to the nearest page (or the next one on a fling). The ScrollNotifier
 * hears when a scroll starts and which page it ends on.
 */
public class HorizontalViewSwitcher extends ViewGroup {

	private static final String TAG = "HorizontalViewSwitcher - ";

	/** fling speed (px/s) above which the drag goes to the next page */
	private static final int SNAP_VELOCITY = 600;

	/**
	 * Told when the pages start to move, and on which page they stop.
	 */
	public interface ScrollNotifier {
		void startScroll(int a_Pos);
		void endScroll(int a_Pos);
	}

	private final Scroller mScroller;
	private final int mTouchSlop;

	private ScrollNotifier mScrollNotifier;

	/** page shown, or the page being scrolled to */
	private int mCurrentScreen;

	private VelocityTracker mVelocityTracker;
	private float mDownX;
	private float mDownY;
	private float mLastMotionX;
	private boolean mDragging;

	/** true from the startScroll notification until endScroll is sent */
	private boolean mNotifyEnd;

	public HorizontalViewSwitcher(Context a_Context) {
		super(a_Context);
		this.mScroller = new Scroller(a_Context);
		this.mTouchSlop = ViewConfiguration.get(a_Context).getScaledTouchSlop();
	}

	public void setScrollNotifier(ScrollNotifier a_ScrollNotifier) {
		this.mScrollNotifier = a_ScrollNotifier;
	}

	/**
	 * Removes every page, so they can be added to another parent.
	 */
	public void clear() {
		this.mScroller.forceFinished(true);
		this.removeAllViews();
		this.mCurrentScreen = 0;
		this.mNotifyEnd = false;
		this.scrollTo(0, 0);
	}

	/**
	 * Scrolls to page a_Pos, telling the notifier.
	 */
	public void showCurrentScreen(int a_Pos) {
		this.snapToScreen(a_Pos, true);
	}

	/**
	 * Makes a_View, one of the pages, the page shown.
	 */
	public void setCurrentView(View a_View) {
		final int pos = this.indexOfChild(a_View);
		if (pos < 0) {
			return;
		}
		if (this.getWidth() == 0) {
			// not laid out yet: onLayout scrolls to it
			this.mCurrentScreen = pos;
		} else {
			this.snapToScreen(pos, false);
		}
	}

	private void snapToScreen(int a_Pos, boolean a_Notify) {
		final int pos = Math.max(0, Math.min(a_Pos, this.getChildCount() - 1));
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "snapToScreen " + this.mCurrentScreen + " -> " + pos);

		if (a_Notify && !this.mNotifyEnd) {
			this.notifyStart();
		}
		this.mCurrentScreen = pos;

		final int dx = pos * this.getWidth() - this.getScrollX();
		this.mScroller.forceFinished(true);
		this.mScroller.startScroll(this.getScrollX(), 0, dx, 0);
		this.invalidate();
	}

	private void notifyStart() {
		this.mNotifyEnd = true;
		if (this.mScrollNotifier != null) {
			this.mScrollNotifier.startScroll(this.mCurrentScreen);
		}
	}

	@Override
	public void computeScroll() {
		if (this.mScroller.computeScrollOffset()) {
			this.scrollTo(this.mScroller.getCurrX(), this.mScroller.getCurrY());
			this.postInvalidate();
		} else if (this.mNotifyEnd && !this.mDragging) {
			this.mNotifyEnd = false;
			if (this.mScrollNotifier != null) {
				this.mScrollNotifier.endScroll(this.mCurrentScreen);
			}
		}
	}

	@Override
	protected void onMeasure(int a_WidthMeasureSpec, int a_HeightMeasureSpec) {
		final int width = MeasureSpec.getSize(a_WidthMeasureSpec);
		final int height = MeasureSpec.getSize(a_HeightMeasureSpec);
		final int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		final int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < this.getChildCount(); i++) {
			this.getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		this.setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean a_Changed, int a_Left, int a_Top, int a_Right, int a_Bottom) {
		final int width = a_Right - a_Left;
		final int height = a_Bottom - a_Top;
		for (int i = 0; i < this.getChildCount(); i++) {
			this.getChildAt(i).layout(i * width, 0, (i + 1) * width, height);
		}
		if (!this.mDragging && this.mScroller.isFinished()) {
			this.scrollTo(this.mCurrentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent a_Event) {
		switch (a_Event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.mDownX = this.mLastMotionX = a_Event.getX();
			this.mDownY = a_Event.getY();
			// a page still moving is caught by the finger
			if (!this.mScroller.isFinished()) {
				this.mScroller.abortAnimation();
				this.startDrag();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			final float dx = Math.abs(a_Event.getX() - this.mDownX);
			if (!this.mDragging && dx > this.mTouchSlop && dx > Math.abs(a_Event.getY() - this.mDownY)) {
				this.mLastMotionX = a_Event.getX();
				this.startDrag();
			}
			break;
		}
		return this.mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent a_Event) {
		if (this.mVelocityTracker == null) {
			this.mVelocityTracker = VelocityTracker.obtain();
		}
		this.mVelocityTracker.addMovement(a_Event);

		final float x = a_Event.getX();
		// ACTION_DOWN always goes through onInterceptTouchEvent first, which keeps its place
		switch (a_Event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (!this.mDragging && Math.abs(x - this.mDownX) > this.mTouchSlop) {
				this.mLastMotionX = x;
				this.startDrag();
			}
			if (this.mDragging) {
				final int maxScroll = Math.max(0, (this.getChildCount() - 1) * this.getWidth());
				final int scrollX = (int) Math.max(0, Math.min(maxScroll, this.getScrollX() + this.mLastMotionX - x));
				this.mLastMotionX = x;
				this.scrollTo(scrollX, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (this.mDragging) {
				this.mVelocityTracker.computeCurrentVelocity(1000);
				final float velocityX = this.mVelocityTracker.getXVelocity();
				final int width = Math.max(1, this.getWidth());
				int pos = (this.getScrollX() + width / 2) / width;
				if (a_Event.getAction() == MotionEvent.ACTION_UP) {
					if (velocityX > SNAP_VELOCITY && this.mCurrentScreen > 0) {
						pos = this.mCurrentScreen - 1;
					} else if (velocityX < -SNAP_VELOCITY && this.mCurrentScreen < this.getChildCount() - 1) {
						pos = this.mCurrentScreen + 1;
					}
				}
				this.mDragging = false;
				this.snapToScreen(pos, true);
			}
			this.mVelocityTracker.recycle();
			this.mVelocityTracker = null;
			break;
		}
		return true;
	}

	private void startDrag() {
		this.mDragging = true;
		if (!this.mNotifyEnd) {
			this.notifyStart();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		final SavedState state = new SavedState(super.onSaveInstanceState());
		state.mCurrentScreen = this.mCurrentScreen;
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable a_State) {
		if (!(a_State instanceof SavedState)) {
			super.onRestoreInstanceState(a_State);
			return;
		}
		final SavedState state = (SavedState) a_State;
		super.onRestoreInstanceState(state.getSuperState());
		this.mScroller.forceFinished(true);
		this.mCurrentScreen = Math.max(0, Math.min(state.mCurrentScreen, this.getChildCount() - 1));
		this.scrollTo(this.mCurrentScreen * this.getWidth(), 0);
	}

	/**
	 * The page shown, kept across a restart of the activity.
	 */
	static class SavedState extends BaseSavedState {

		int mCurrentScreen;

		SavedState(Parcelable a_SuperState) {
			super(a_SuperState);
		}

		private SavedState(Parcel a_In) {
			super(a_In);
			this.mCurrentScreen = a_In.readInt();
		}

		@Override
		public void writeToParcel(Parcel a_Out, int a_Flags) {
			super.writeToParcel(a_Out, a_Flags);
			a_Out.writeInt(this.mCurrentScreen);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel a_In) {
				return new SavedState(a_In);
			}

			public SavedState[] newArray(int a_Size) {
				return new SavedState[a_Size];
			}
		};
	}
}
