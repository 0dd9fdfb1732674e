// Stand-in for the support library's FragmentManager: a thin wrapper over the framework's fragment manager.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return manager.beginTransaction();
    }

    public Fragment findFragmentByTag(String tag) {
        // Throws if the tagged fragment is not this Fragment class.
        return (Fragment) manager.findFragmentByTag(tag);
    }
}
