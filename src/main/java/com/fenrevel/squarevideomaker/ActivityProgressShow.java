/*
 * An empty Activity; the tests expect the export notification to open it.
 */
package com.fenrevel.squarevideomaker;

import android.app.Activity;

public class ActivityProgressShow extends Activity {
}
