// Stand-in for androidx.fragment's FragmentActivity (not served here): a plain Activity.
package androidx.fragment.app;

import android.app.Activity;

/**
 * This is a plain Activity with no fragment manager, unlike the androidx class.
 */
public class FragmentActivity extends Activity {
}
