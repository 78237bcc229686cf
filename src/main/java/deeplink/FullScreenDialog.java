/*
 * Keeps one shared holder that shows a link dialog stretched to full width and 2000 pixels high,
 * dismissing any dialog it showed earlier.
 */
package deeplink;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Objects;

public class FullScreenDialog {

    public static FullScreenDialog instance;
    public LinkDialog dialog;

    /**
     * The context is not used.
     */
    public FullScreenDialog(Context context){

    }

    /**
     * Reuses the single instance but builds a new LinkDialog on every call, dismissing and replacing
     * the previous one.
     */
    public static void show(Context context) {

        if(instance == null){
            instance = new FullScreenDialog(context);
        }
        if (instance.dialog != null) {
            instance.dialog.dismiss();
        }
        instance.dialog = new LinkDialog(context);
        instance.configureWindow(context);
    }

    /**
     * Works on the static instance rather than this, so it must run after show() has set
     * instance.dialog.
     */
    public final void configureWindow(Context context) {

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        //set basic params
        layoutParams.copyFrom(Objects.requireNonNull(instance.dialog.getWindow()).getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = 2000;

        instance.dialog.show();
        // Attributes are applied after show(), once the window is displayed.
        instance.dialog.getWindow().setAttributes(layoutParams);
    }

}
