package a.b.g.a;

import android.app.Activity;

/**
 * Stand-in for the support library's activity base, which no registry serves under this name.
 * The platform's Activity does the work.
 */
public class m extends Activity {
}
