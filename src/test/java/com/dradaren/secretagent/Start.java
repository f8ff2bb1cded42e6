/*
 * Runs under Robolectric as a JUnit test, so the app launches with no device. start() opens
 * ApiServer on the port of the app's own server URL, so the app's requests reach it. It then
 * resolves and builds the launcher activity. print() walks the resulting view tree depth first,
 * writing each visible text and field hint.
 */
package com.dradaren.secretagent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import standin.server.ApiServer;

/** The start (not a test): README runs it by name. Starts the stand-in server, launches the
 *  manifest's launcher activity and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // getPort() gives -1 when the URL in R.string.server names no port, and InetSocketAddress
        // rejects -1, so that URL must carry one.
        ApiServer server = ApiServer.start(new URL(RuntimeEnvironment.getApplication().getString(R.string.server)).getPort());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match and throws when the package declares no launcher activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // holds its content before printing.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        System.out.println("=== " + activity.getTitle() + " (" + type.getSimpleName() + "), server on port " + server.port());
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // Returning here skips the children too, so a hidden container hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText comes first because it is also a TextView; a field with no hint prints [ null
        // ].
        if (view instanceof EditText) {
            System.out.println("[ " + ((EditText) view).getHint() + " ]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
