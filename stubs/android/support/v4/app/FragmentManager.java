// Stand-in for the support library's android.support.v4.app.FragmentManager: wraps the framework FragmentManager
// and maps the framework host fragments it finds back to their support fragments.
package android.support.v4.app;

public class FragmentManager {

    final android.app.FragmentManager mManager;

    FragmentManager(android.app.FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(mManager.beginTransaction());
    }

    public boolean popBackStackImmediate() {
        return mManager.popBackStackImmediate();
    }

    public Fragment findFragmentById(int id) {
        android.app.Fragment fragment = mManager.findFragmentById(id);
        return fragment instanceof Fragment.FragmentHost ? ((Fragment.FragmentHost) fragment).getOwner() : null;
    }

    public Fragment findFragmentByTag(String tag) {
        android.app.Fragment fragment = mManager.findFragmentByTag(tag);
        return fragment instanceof Fragment.FragmentHost ? ((Fragment.FragmentHost) fragment).getOwner() : null;
    }
}
