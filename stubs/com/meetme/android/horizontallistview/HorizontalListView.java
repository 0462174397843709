// Stand-in for MeetMe's HorizontalListView: the registries reached here serve no build of it that
// runs in this one, so this is a plain AdapterView written from the app's calls. It lays the adapter's views out left to right, scrolls and flings them by touch,
// reuses views that scroll off, follows notifyDataSetChanged and reports taps by adapter position.
// Only the members the app calls.
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayDeque;

/**
 * Lays the adapter's views out left to right at the list's height, keeping firstPosition as the
 * adapter position of child 0 so that child i shows position firstPosition + i. Every touch goes
 * to a GestureDetector: a drag calls scrollChildren directly, and a fling runs a Scroller that
 * flingStep advances one animation frame at a time, passing only the change since the last frame.
 * scrollChildren moves the children, then pulls them back so the first item's left edge and the
 * last item's right edge stay inside the view. It then calls fill, which drops views that left the
 * view into a scrap pool kept per view type and asks the adapter for views that came into sight,
 * reusing pooled ones. A data change only sets a flag, so the next layout rebuilds the children
 * with fresh views from the same first position and left offset. A tap reports the adapter
 * position of the child under its x coordinate.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /** Adapter position of the first child. */
    private int firstPosition;
    private boolean dataChanged;
    /** Views that scrolled off, by view type, for the adapter to reuse. */
    private final SparseArray<ArrayDeque<View>> scrap = new SparseArray<>();
    private final Scroller scroller;
    private int flingX;
    private final GestureDetector gestures;

    private final Runnable flingStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                scrollChildren(x - flingX);
                flingX = x;
                postOnAnimation(this);
            }
        }
    };

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollChildren(Math.round(distanceX));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                flingX = 0;
                scroller.fling(0, 0, Math.round(-velocityX), 0, -1000000, 1000000, 0, 0);
                postOnAnimation(flingStep);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = firstPosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        scrap.clear();
        removeAllViewsInLayout();
        firstPosition = 0;
        requestLayout();
    }

    /** No item is ever selected here. */
    @Override
    public View getSelectedView() {
        return null;
    }

    /** Scrolls so that position is the first item shown. */
    @Override
    public void setSelection(int position) {
        removeAllViewsInLayout();
        firstPosition = position;
        requestLayout();
    }

    /** Without an exact height, the list is as tall as its first item. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
            boolean attached = getChildCount() > 0 && firstPosition == 0;
            View child = attached ? getChildAt(0) : obtain(0);
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = child.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            if (mode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
            if (!attached) {
                recycle(child, 0);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (adapter == null) {
            return;
        }
        int left = getChildCount() > 0 ? getChildAt(0).getLeft() : 0;
        if (dataChanged) {
            // Rebuilt from the same first position and offset, with fresh views.
            dataChanged = false;
            removeAllViewsInLayout();
            scrap.clear();
            firstPosition = Math.max(0, Math.min(firstPosition, adapter.getCount() - 1));
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            place(child, left);
            left = child.getRight();
        }
        if (getChildCount() == 0 && firstPosition < adapter.getCount()) {
            place(add(firstPosition, -1), left);
        }
        scrollChildren(0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestures.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        return true;
    }

    /**
     * Moves the items dx pixels to the left (right when negative), never past the first item's left
     * edge or the last item's right edge, then adds the views that came into sight and recycles
     * those that left it.
     */
    private void scrollChildren(int dx) {
        if (adapter == null) {
            return;
        }
        int count = adapter.getCount();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(-dx);
        }
        fill(count);
        int shift = 0;
        if (getChildCount() > 0) {
            View first = getChildAt(0), last = getChildAt(getChildCount() - 1);
            if (firstPosition + getChildCount() == count && last.getRight() < getWidth()) {
                shift = getWidth() - last.getRight();
            }
            if (firstPosition == 0 && first.getLeft() + shift > 0) {
                shift = -first.getLeft();
            }
        }
        if (shift != 0) {
            scroller.forceFinished(true);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetLeftAndRight(shift);
            }
            fill(count);
        }
        invalidate();
    }

    private void fill(int count) {
        while (getChildCount() > 0 && getChildAt(0).getRight() <= 0) {
            recycle(getChildAt(0), firstPosition++);
            removeViewsInLayout(0, 1);
        }
        while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() >= getWidth()) {
            recycle(getChildAt(getChildCount() - 1), firstPosition + getChildCount() - 1);
            removeViewsInLayout(getChildCount() - 1, 1);
        }
        int right = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : 0;
        while (right < getWidth() && firstPosition + getChildCount() < count) {
            View child = add(firstPosition + getChildCount(), -1);
            place(child, right);
            right = child.getRight();
        }
        while (getChildCount() > 0 && getChildAt(0).getLeft() > 0 && firstPosition > 0) {
            int left = getChildAt(0).getLeft();
            View child = add(--firstPosition, 0);
            place(child, left - child.getMeasuredWidth());
        }
    }

    private View add(int position, int index) {
        View child = obtain(position);
        addViewInLayout(child, index, child.getLayoutParams(), true);
        measureChild(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        return child;
    }

    private View obtain(int position) {
        ArrayDeque<View> views = scrap.get(adapter.getItemViewType(position));
        View child = adapter.getView(position, views == null ? null : views.poll(), this);
        if (child.getLayoutParams() == null) {
            child.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        return child;
    }

    private void recycle(View child, int position) {
        int type = adapter.getItemViewType(position);
        if (scrap.get(type) == null) {
            scrap.put(type, new ArrayDeque<>());
        }
        scrap.get(type).add(child);
    }

    /** Width from the child's own layout width (its content when not fixed), height from the list's. */
    private void measureChild(View child, int parentHeightSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int width = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(width, getChildMeasureSpec(parentHeightSpec, getPaddingTop() + getPaddingBottom(), lp.height));
    }

    private void place(View child, int left) {
        child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
    }
}
