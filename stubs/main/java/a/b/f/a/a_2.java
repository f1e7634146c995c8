package a.b.f.a;

import android.app.Activity;

/**
 * Stand-in for the support library's permission-rationale check, which no registry serves under
 * this name. The platform answers it.
 */
public class a_2 {
    /** Whether the activity should explain the permission before asking for it. */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
