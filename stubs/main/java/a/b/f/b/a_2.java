package a.b.f.b;

import android.content.Context;

/**
 * Stand-in for the support library's permission check, which no registry serves under this name.
 * The platform answers it.
 */
public class a_2 {
    /** PERMISSION_GRANTED or PERMISSION_DENIED for the permission in this process. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
