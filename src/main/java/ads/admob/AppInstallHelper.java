package ads.admob;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Tells whether an app is installed and opens an app's page in the app store.
 */
public class AppInstallHelper {

    /**
     * Whether the package is installed. The referrer names the place that asks; the check does
     * not need it.
     */
    public static boolean isAppInstalled(Context context, String packageName, String referrer) {
        try {
            // Flag 0 asks for no extra details, because only whether the package resolves matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the package's store page with the referrer as its utm_source; the web page when no
     * store app is there.
     */
    public static void openAppStore(Context context, String packageName, String referrer) {
        // The referrer is encoded as one parameter value, so its '=' and '&' do not split the
        // outer query.
        String query = "details?id=" + packageName + "&referrer=" + Uri.encode("utm_source=" + referrer);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + query)));
        } catch (ActivityNotFoundException e) {
            // If nothing handles https either, this start throws, because nothing here catches it.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/" + query)));
        }
    }
}
