/*
 * An empty Activity subclass; it adds nothing to Android's Activity.
 */
package com.fenrevel.squarevideomaker;

import android.app.Activity;

public class ActivityMainLauncher extends Activity {
}
