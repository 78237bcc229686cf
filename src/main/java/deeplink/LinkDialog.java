/*
 * A dialog whose only content is a text view showing the app's label, built entirely in the
 * constructor.
 */
package deeplink;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

// The deep-link dialog: shows the app's name.
public class LinkDialog extends Dialog {

    public LinkDialog(Context context) {
        super(context);
        TextView text = new TextView(context);
        text.setText(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        setContentView(text);
    }
}
