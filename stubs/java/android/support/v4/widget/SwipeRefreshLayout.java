// Stand-in for the support library's SwipeRefreshLayout: a FrameLayout that starts a refresh when the
// user drags down (more than 64dp) while its child is scrolled to the top.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private boolean armed;
    private float downY;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the flag that blocks a new pull; unlike the library, no spinner is shown or
     * hidden.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean fired = track(ev);
        return fired || armed;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // While a pull may still start, keep watching the gesture; still pass the request upwards.
        if (armed && disallow) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            return;
        }
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                armed = isEnabled() && !refreshing && !childCanScrollUp();
                return false;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float threshold = 64 * getResources().getDisplayMetrics().density;
                // Fires during the move that crosses the threshold, whereas the library starts the
                // refresh on release.
                if (armed && ev.getY() - downY > threshold) {
                    armed = false;
                    refreshing = true;
                    if (listener != null) {
                        listener.onRefresh();
                    }
                    return true;
                }
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    armed = false;
                }
                return false;
            case MotionEvent.ACTION_CANCEL:
                armed = false;
                return false;
            default:
                return false;
        }
    }

    private boolean childCanScrollUp() {
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return child != null && child.canScrollVertically(-1);
    }
}
