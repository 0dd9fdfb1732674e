// Stand-in for the design library's AppBarLayout: a vertical LinearLayout that never collapses,
// so its offset is always 0.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AppBarLayout extends LinearLayout {
    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    public AppBarLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public AppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    // The offset never changes, so a listener is told it once
    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        // Called once during the add here; the library calls it on layout.
        listener.onOffsetChanged(this, 0);
    }

    public void removeOnOffsetChangedListener(OnOffsetChangedListener listener) {
    }
}
