// Stand-in for the support library's FragmentActivity: only there because Glide names it (its
// with(FragmentActivity) overload); the app's activities don't extend it.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
