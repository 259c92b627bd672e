/*
 * Common base for the app's fragment-hosting screens; it adds nothing to FragmentActivity yet.
 */
package com.yw.yuntrackxin;

import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {
}
