/*
 * Mutable set of display values for a prompt: title, content and button text, a url and package
 * name, colors and an icon. Texts start empty, colors come from Color constants or parsed hex
 * strings, and the icon defaults to a plugin drawable.
 */
package ads.admob;

import android.content.Intent;
import android.graphics.Color;

import com.bestgo.adsplugin.R;

public class AlertDialogParams {
    public String url = "";
    public String packageName = "";
    public boolean cancelable = false;
    public CharSequence title = "";
    public CharSequence content = "";
    public CharSequence buttonLabel = "";
    public int id;
    public int titleColor = Color.WHITE;
    public int contentColor = Color.BLACK;
    public int buttonColor = Color.BLACK;
    public int iconRes = R.drawable.adsplugin_btn_select_all;
    public int iconTint = Color.WHITE;
    public int accentColor = Color.parseColor("#FF4CAF50");
    public int scrimColor = Color.parseColor("#cc000000");
    public boolean showClose = false;
    public Intent intent = new Intent();


}
