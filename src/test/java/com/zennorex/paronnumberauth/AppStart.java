package com.zennorex.paronnumberauth;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start, not a test (mvn test-compile exec:exec@start): runs the number-auth stand-in, starts
 * MainActivity, then MainActivity2, in Robolectric as the launcher starts them, and prints what
 * each first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String PACKAGE = "com.zennorex.paronnumberauth";

    public static void main(String[] args) {
        // JUnitCore runs this class through RobolectricTestRunner, so the Android classes work in
        // a plain main; failures print as traces instead of stopping the run.
        for (Failure failure : new JUnitCore().run(AppStart.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(0); // the activities are never destroyed here, so their polling threads run on
    }

    @Test
    public void start() throws Exception {
        TestSupport.startStandIn();
        for (Class<? extends Activity> type : List.of(MainActivity.class, MainActivity2.class)) {
            // The intent matches the one a launcher sends, so anything the activity reads from
            // getIntent() looks like a normal launch.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(PACKAGE, type.getName());
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            System.out.println("== " + type.getSimpleName() + " ==");
            show(activity.findViewById(android.R.id.content), activity.getResources(), "");
        }
    }

    /** Prints each shown view of the app's layout by its id, with its text, as a tree. */
    private static void show(View view, Resources resources, String indent) {
        // isShown() is false when the view or any ancestor is hidden, so a hidden panel's whole
        // subtree is left out.
        if (!view.isShown()) return;
        // Only the app's own ids are printed; NO_ID is -1, and framework ids such as
        // android.R.id.content belong to another package.
        String line = view.getId() > 0 && PACKAGE.equals(resources.getResourcePackageName(view.getId()))
                ? resources.getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line += (line.isEmpty() ? "" : ": ") + "\"" + ((TextView) view).getText() + "\"";
        }
        // A view with neither an app id nor text prints nothing and adds no indent, so its
        // children appear at its parent's level.
        if (!line.isEmpty()) {
            System.out.println(indent + line);
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), resources, indent);
            }
        }
    }
}
