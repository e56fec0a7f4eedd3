// Stand-in for the support library's FragmentManager: belongs to one FragmentActivity and remembers which
// fragment asked for an activity result or a permission, so the answer goes back to it; not the real library.
package android.support.v4.app;

import android.content.Intent;

import java.util.HashMap;

public class FragmentManager {

    final FragmentActivity mActivity;
    private final HashMap<Integer, Fragment> mWaitingForResult = new HashMap<>();
    private final HashMap<Integer, Fragment> mWaitingForPermissions = new HashMap<>();

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        mWaitingForResult.put(requestCode, fragment);
        mActivity.startActivityForResult(intent, requestCode);
    }

    void requestPermissionsFromFragment(Fragment fragment, String[] permissions, int requestCode) {
        mWaitingForPermissions.put(requestCode, fragment);
        mActivity.requestPermissions(permissions, requestCode);
    }

    boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = mWaitingForResult.remove(requestCode);
        if (fragment == null) {
            return false;
        }
        fragment.onActivityResult(requestCode, resultCode, data);
        return true;
    }

    boolean dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Fragment fragment = mWaitingForPermissions.remove(requestCode);
        if (fragment == null) {
            return false;
        }
        fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        return true;
    }
}
