/*
 * Base for the app's plain screens, adding a finish that closes with a chosen transition.
 */
package com.yw.yuntrackxin;

import android.app.Activity;

public class BaseActivity extends Activity {

    /**
     * Finishes the screen with the given transition.
     */
    public void finishWithAnimation(int enterAnim, int exitAnim) {
        // overridePendingTransition takes effect only when called right after finish, so these two
        // must stay in this order.
        finish();
        overridePendingTransition(enterAnim, exitAnim);
    }
}
