/*
 * Builds toasts on the application context, so they can be made from code that holds no activity.
 */
package s;

import android.widget.Toast;

import com.yw.yuntrackxin.App;

public class ToastUtils {

    /**
     * @return a short toast of the text, for the caller to show
     */
    public static Toast makeToast(String text) {
        // Only made, not shown: the caller must call show().
        return Toast.makeText(App.getInstance(), text, Toast.LENGTH_SHORT);
    }
}
