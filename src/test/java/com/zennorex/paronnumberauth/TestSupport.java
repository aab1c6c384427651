package com.zennorex.paronnumberauth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the number-auth stand-in for the tests and the start, and waits for the activities' replies. */
final class TestSupport {
    /** A number that a screen shows: the stand-in is started with it. */
    static final String CODE = "4821";

    /**
     * A single process serves every test class in the JVM, so members added by one test are still
     * there in later ones.
     */
    private static Process standIn;

    /** Starts stubs/NumberAuthServer.java once, at the port of NUMBER_AUTH_SERVER, and waits until it answers. */
    static synchronized void startStandIn() throws Exception {
        if (standIn != null) return;
        // NUMBER_AUTH_SERVER must be set as host:port. The port comes after the last colon, so a
        // host that contains colons still parses.
        String address = System.getenv("NUMBER_AUTH_SERVER");
        String host = address.substring(0, address.lastIndexOf(':'));
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        // The stub source file runs under this JVM's own java. The arguments after the port are
        // the codes it accepts.
        standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/NumberAuthServer.java", String.valueOf(port), CODE, "3095").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        for (int i = 0; i < 300; i++) {
            try (Socket probe = new Socket(host, port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the number-auth stand-in did not start");
    }

    /** Runs the main looper, its clock too, until the condition holds or 15 s have passed. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // On timeout this returns quietly, and the caller's next assertion is what fails.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The sleep gives the activities' network threads time to reply.
            Thread.sleep(50);
            // idleFor also moves the paused looper's clock forward, so delayed posts run as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Clicks the view and returns the text of the toast that follows. */
    static String toastAfterClick(Activity activity, int viewId) throws InterruptedException {
        // The count is taken before the click, so a toast shown earlier is not mistaken for the
        // reply. If no new toast comes within 15 s, the latest earlier toast (or null) is
        // returned.
        int shown = ShadowToast.shownToastCount();
        activity.findViewById(viewId).performClick();
        await(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    static void type(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    static boolean shown(Activity activity, int viewId) {
        // This checks the view's own visibility only, not whether its parents are shown.
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** Fills MainActivity2's member panel. */
    static void fillMember(Activity activity, String id, String pwd, String nickName) {
        type(activity, R.id.memberBG_Name, "홍길동");
        type(activity, R.id.memberBG_ID, id);
        type(activity, R.id.memberBG_PWD, pwd);
        type(activity, R.id.memberBG_NickName, nickName);
        type(activity, R.id.memberBG_PhoneNumber, "01012345678");
    }

    /** Saves a login in the activity's preferences, as its own login does. */
    static void saveLogin(String prefs, String id, String pwd) {
        // commit() writes at once, so an activity built right after reads the login.
        RuntimeEnvironment.getApplication().getSharedPreferences(prefs, Context.MODE_PRIVATE)
                .edit().putString("ID", id).putString("PWD", pwd).commit();
    }

    /** Joins through MainActivity2's member panel and returns the panel's toast. */
    static String join(String id, String pwd, String nickName) throws InterruptedException {
        // This activity is never destroyed, so its polling thread keeps running.
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        activity.findViewById(R.id.member_show).performClick();
        fillMember(activity, id, pwd, nickName);
        return toastAfterClick(activity, R.id.memberBG_login);
    }
}
