// Stand-in for the support library's DrawerLayout: a FrameLayout whose child with layout_gravity="start"
// is the drawer panel, shown (brought to front) when opened and hidden (GONE) when closed.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public static final int STATE_IDLE = 0;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    private DrawerListener listener;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View panel = panel();
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /**
     * Opens at once, ignoring gravity, and calls only onDrawerOpened; the library animates,
     * reports slides and state changes, and throws IllegalArgumentException when no drawer has
     * that gravity.
     */
    public void openDrawer(int gravity) {
        View panel = panel();
        if (panel == null || isDrawerOpen(gravity)) {
            return;
        }
        panel.setVisibility(View.VISIBLE);
        panel.bringToFront();
        if (listener != null) {
            listener.onDrawerOpened(panel);
        }
    }

    public void closeDrawer(int gravity) {
        View panel = panel();
        if (panel == null || !isDrawerOpen(gravity)) {
            return;
        }
        panel.setVisibility(View.GONE);
        if (listener != null) {
            listener.onDrawerClosed(panel);
        }
    }

    /**
     * Open only means the panel is VISIBLE, whatever the gravity.
     */
    public boolean isDrawerOpen(int gravity) {
        View panel = panel();
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    private View panel() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams
                    && (((FrameLayout.LayoutParams) lp).gravity
                            & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == Gravity.START) {
                return child;
            }
        }
        return null;
    }
}
