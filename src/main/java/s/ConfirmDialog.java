/*
 * Dialog built in code with a message and a button below it; the confirm button is public because
 * the dialog gives it no click handler, so the caller decides what it does and whether to dismiss.
 */
package s;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yw.yuntrackxin.R;

/**
 * A dialog that shows a message above a confirm button; the caller wires the button.
 */
public class ConfirmDialog extends Dialog {

    public final Button confirmButton;

    public ConfirmDialog(Context context, int messageId) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        message.setText(messageId);
        // Padding in raw pixels, not density-scaled.
        message.setPadding(32, 32, 32, 32);
        content.addView(message);
        confirmButton = new Button(context);
        confirmButton.setText(R.string.confirm);
        content.addView(confirmButton);
        setContentView(content);
    }
}
