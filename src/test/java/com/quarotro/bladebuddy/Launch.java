package com.quarotro.bladebuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as Android's launcher does, from the manifest's MAIN/LAUNCHER
 * activity, and prints what the screen shows: `mvn -q test -Dtest=Launch`. The screen is tall
 * enough for every row of the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class Launch {

    static Activity launcherActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(activity, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The rows the list shows, one line each: name, value and the checkbox where there is one. */
    static String screen(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.findViewById(android.R.id.list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CheckBox chk = row.findViewById(R.id.checkbox);
            s.append(chk == null ? "    " : chk.isChecked() ? "[x] " : "[ ] ")
                    .append(((TextView) row.findViewById(R.id.toptext)).getText()).append("  ")
                    .append(((TextView) row.findViewById(R.id.bottomtext)).getText()).append('\n');
        }
        return s.toString();
    }

    @Test
    public void start() throws Exception {
        Activity a = launcherActivity();
        System.out.println("== " + a.getTitle() + (a.isFinishing() ? " (closing)" : "") + " ==");
        System.out.print(screen(a));
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
}
