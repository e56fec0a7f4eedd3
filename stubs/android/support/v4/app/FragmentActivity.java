// Stand-in for the support library's FragmentActivity: an Activity with a FragmentManager that hands
// activity results and permission results back to the fragment that asked for them; not the real library.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public class FragmentActivity extends Activity {

    private final FragmentManager mFragmentManager = new FragmentManager(this);

    public FragmentManager getSupportFragmentManager() {
        return mFragmentManager;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mFragmentManager.dispatchActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!mFragmentManager.dispatchRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
