// Stand-in for the support library's Fragment: the framework's fragment, which the app's screens run on.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
