/*
 * Declares an Activity subclass that adds no behaviour to android.app.Activity.
 */
package com.fenrevel.squarevideomaker.mycreations;

import android.app.Activity;

public class ActivityMyCreations extends Activity {
}
