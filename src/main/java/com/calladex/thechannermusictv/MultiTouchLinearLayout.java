/*
 * Lets two fingers drive two different children of a LinearLayout at once. Each touch event first
 * updates which pointer ids fill the primary and secondary slots. It then goes to the primary
 * slot's target child, and a copy goes to the secondary slot's target when that slot is filled.
 * Each slot keeps its own target view from its down event until up, cancel or interception,
 * following the same steps as ViewGroup's single-target dispatch.
 */
package com.calladex.thechannermusictv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class MultiTouchLinearLayout extends LinearLayout {

	private static final int FLAG_DISALLOW_INTERCEPT = 0x80000;

	/**
	 * Reused for hit rectangles so that no down event allocates one.
	 */
	private final Rect mTempRect = new Rect();

	/**
	 * Child that took the slot's down event; null means that slot's events go to this layout
	 * itself.
	 */
	private View mMotionTarget1;
	private View mMotionTarget2;

	private int mGroupFlags = 0;

	/**
	 * Pointer ids, not indexes, held in each slot; -1 marks an empty slot.
	 */
	private int primaryMotionEventId = -1;
	private int secondaryMotionEventId = -1;

	public MultiTouchLinearLayout(Context context) {
		super(context);
	}

	public MultiTouchLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Rewrites the copy's action in place, so the second child sees the second finger's press and
	 * release as a plain down and up.
	 */
	private MotionEvent getEventFromSecondaryClick(MotionEvent inputEvent) {

		switch (inputEvent.getAction()) {
		case MotionEvent.ACTION_POINTER_2_DOWN:
			inputEvent.setAction(MotionEvent.ACTION_DOWN);
			break;
		case MotionEvent.ACTION_POINTER_2_UP:
			inputEvent.setAction(MotionEvent.ACTION_UP);
			break;
		}

		return inputEvent;
	}

	/**
	 * Refills the two slots from the pointers present in this event, keeping an id in its slot
	 * while it stays down.
	 */
	private void getPointerIndexes(MotionEvent inputEvent) {

		// Should always set the first pointer, if it's -1, it will be set again
		// if there is mutliple fingers on the screen at the same time
		// If event is primary is in use, set second event
		// Only process 2 pointers, eat the rest

		if (inputEvent.getPointerCount() == 0) {
			// finger up
			// unset all pointers
			primaryMotionEventId = -1;
			secondaryMotionEventId = -1;
		} else if (inputEvent.getPointerCount() == 1) {
			// The first and second pointers
			// may never change between ACTION_POINTER_1_DOWN and
			// ACTION_POINTER_1_UP.
			int newId = inputEvent.getPointerId(0);
			// When the first finger lifts and the second remains, the second moves into the
			// primary slot along with its target.
			if (secondaryMotionEventId == newId) {
				mMotionTarget1 = mMotionTarget2; // retarget
			}
			primaryMotionEventId = newId;
			secondaryMotionEventId = -1;
		} else {
			// got multiple fingers
			int newId = -1;
			boolean primFound = false;
			boolean secFound = false;
			// Notes whether each tracked id is still present; after the loop newId holds the id at
			// the last index.
			for (int i = 0; i < inputEvent.getPointerCount(); i++) {
				newId = inputEvent.getPointerId(i);
				if (primaryMotionEventId == newId) { // don't re-target
					primFound = true;
				}
				if (secondaryMotionEventId == newId) { // don't re-target
					secFound = true;
				}
			}
			if (!(primFound || secFound)) {
				// both are missing
				// use first pointer
				primaryMotionEventId = 0;
				mMotionTarget1 = null; // re-target it
				secondaryMotionEventId = -1;
				mMotionTarget2 = null; // re-target it
			} else if ((!primFound) && secFound) {
				// put it to the primary slot
				mMotionTarget1 = mMotionTarget2; // retarget
				primaryMotionEventId = secondaryMotionEventId;
				secondaryMotionEventId = -1;
				mMotionTarget2 = null;
			} else if (primFound && (!secFound)) {
				// put the last pointer to the secondary slot
				secondaryMotionEventId = newId;
				mMotionTarget2 = null; // re-target it
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent inputEvent) {

		getPointerIndexes(inputEvent);

		boolean retPrim = false;
		boolean retSec = false;

		// The second finger gets a copy, as dispatching moves every pointer of the event
		MotionEvent secondEvent = MotionEvent.obtain(inputEvent);
		// The first finger lifted before the second ends its own touch
		if (inputEvent.getAction() == MotionEvent.ACTION_POINTER_1_UP) inputEvent.setAction(MotionEvent.ACTION_UP);
		// 0 is the slot number, not a pointer index; dispatchTouchEventTarget maps it to the
		// slot's pointer id.
		retPrim = dispatchTouchEventTarget(inputEvent, 0);

		// Dispatch second motion event even if primary event has been consumed
		if (secondaryMotionEventId != -1) {
			// Only the second finger's own down and up are rewritten; other actions, such as a
			// move, pass as they are.
			MotionEvent ev = getEventFromSecondaryClick(secondEvent);
			retSec = dispatchTouchEventTarget(ev, 1);
		}
		// The copy from obtain must be recycled once both dispatches are done.
		secondEvent.recycle();

		return retPrim || retSec;
	}

	private boolean dispatchTouchEventTarget(MotionEvent ev, int index) {

		int primaryMotionEventId;
		boolean handled = false;

		primaryMotionEventId = this.primaryMotionEventId;

		final int action = ev.getAction();

		// findPointerIndex turns the slot's pointer id into the index at which this event stores
		// that pointer.
		final float xf = ev.getX(ev.findPointerIndex(index == 0 ? primaryMotionEventId : secondaryMotionEventId));
		final float yf = ev.getY(ev.findPointerIndex(index == 0 ? primaryMotionEventId : secondaryMotionEventId));
		// Adding the scroll offset gives content coordinates; for example, x 120 with scrollX 0
		// over a child whose left edge is 100 gives 20 inside that child.
		final float scrolledXFloat = xf + getScrollX();
		final float scrolledYFloat = yf + getScrollY();
		final Rect frame = mTempRect;

		final boolean disallowIntercept = (mGroupFlags & FLAG_DISALLOW_INTERCEPT) != 0;

		if (action == MotionEvent.ACTION_DOWN) {
			if ((index == 0 ? mMotionTarget1 : mMotionTarget2) != null) {
				// this is weird, we got a pen down, but we thought it was
				// already down!
				// work around assuming the mMotionTarget has a stuck finger
				// We need to remove references to any others.
				if (index == 0)
					mMotionTarget1 = null;
				else
					mMotionTarget2 = null;

			}

			// Look for a child under the touch point that takes the event
			if (disallowIntercept || !onInterceptTouchEvent(ev)) {
				ev.setAction(MotionEvent.ACTION_DOWN);
				final int scrolledXInt = (int) scrolledXFloat;
				final int scrolledYInt = (int) scrolledYFloat;
				// Walks children from last to first, so the one added last, drawn on top, gets the
				// first chance.
				for (int i = getChildCount() - 1; i >= 0; i--) {
					final View child = getChildAt(i);

					// Invisible children still take touches while an animation runs on them.
					if ((child.getVisibility() == View.VISIBLE) || child.getAnimation() != null) {
						child.getHitRect(frame);
						if (frame.contains(scrolledXInt, scrolledYInt)) {

							// checking for the scroll target on the second
							// finger's location
							if (child == mMotionTarget1 && (index == 1)) {
								// do not scroll to that target if you touch on
								// it with both fingers
								continue;
							}

							final float xc = scrolledXFloat - child.getLeft();
							final float yc = scrolledYFloat - child.getTop();
							ev.setLocation(xc, yc);
							// The first child that returns true becomes this slot's target, and
							// later events of the gesture go straight to it.
							if (child.dispatchTouchEvent(ev)) {
								// Event handled, we have a target now.
								if (index == 0)
									mMotionTarget1 = child;
								else
									mMotionTarget2 = child;
								return true;
							}
							// The event didn't get handled, try the next view.
							// Don't reset the event's location, it's not
							// necessary here.
						}
					}
				}
			}
		}

		boolean isUpOrCancel = (action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL);

		if (isUpOrCancel) {
			// Note, we've already copied the previous state to our local
			// variable, so this takes effect on the next event
			mGroupFlags &= ~FLAG_DISALLOW_INTERCEPT;
		}

		// Now, we try to send the event to the target view, should it exist
		View target = (index == 0) ? mMotionTarget1 : mMotionTarget2;
		// Reached for a down that no child took and for every event of a slot whose target is
		// null; the location shifted during the child search is reset before the stock handling.
		if (target == null) {
			// We don't have a target, this means we're handling this (down)
			// event.
			ev.setLocation(xf, yf);
			handled = super.dispatchTouchEvent(ev);
		} else if (!disallowIntercept && onInterceptTouchEvent(ev)) {
			// This layout wants to intercept, so cancel the target and
			// forget it.
			final float xc = scrolledXFloat - target.getLeft();
			final float yc = scrolledYFloat - target.getTop();
			// The target is told its gesture ended with a cancel at its own coordinates before the
			// slot forgets it.
			ev.setAction(MotionEvent.ACTION_CANCEL);
			ev.setLocation(xc, yc);
			target.dispatchTouchEvent(ev);

			if (index == 0)
				mMotionTarget1 = null;
			else
				mMotionTarget2 = null;

			handled = true;
		} else {
			// Up or cancel ends the gesture, so drop the target before
			// passing the event on.
			if (isUpOrCancel) {
				if (index == 0)
					mMotionTarget1 = null;
				else
					mMotionTarget2 = null;
			}
			final float xc = scrolledXFloat - target.getLeft();
			final float yc = scrolledYFloat - target.getTop();
			ev.setLocation(xc, yc);
			// The result is whatever the target returns; the target stays set unless the event was
			// up or cancel.
			handled = target.dispatchTouchEvent(ev);
		}
		return handled;
	}
}
