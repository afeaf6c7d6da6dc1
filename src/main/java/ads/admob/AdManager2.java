/*
 * Singleton held in a public static field; its init and load bodies are empty, so calls have no
 * effect.
 */
package ads.admob;

import android.app.Activity;
import android.content.Context;

public class AdManager2 {

    public static AdManager2 instance = new AdManager2();


    public void init(Activity activity) {

    }

    public void load(Context context, String groupName) {

    }

}
