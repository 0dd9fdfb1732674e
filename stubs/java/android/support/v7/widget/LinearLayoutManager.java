// Stand-in for the support library's LinearLayoutManager: a vertical list, which is what RecyclerView
// (a ListView here) lays out anyway.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
