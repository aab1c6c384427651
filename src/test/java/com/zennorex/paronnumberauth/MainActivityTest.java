/*
 * Drives MainActivity in Robolectric: its tab bar, home welcome, login, number login, web tabs,
 * the video page's hand-off to a viewer and the back key. Logins and number checks go to the
 * number-auth server that TestSupport starts. Members are joined through MainActivity2, and
 * because both screens talk to that same server, MainActivity can then log them in while keeping
 * its own login in PREFS. Pages are never fetched: tests read the last URL each WebView shadow
 * recorded, and finishPage calls the page's WebViewClient and JavaScript interface by hand.
 */
package com.zennorex.paronnumberauth;

import static com.zennorex.paronnumberauth.TestSupport.CODE;
import static com.zennorex.paronnumberauth.TestSupport.await;
import static com.zennorex.paronnumberauth.TestSupport.join;
import static com.zennorex.paronnumberauth.TestSupport.saveLogin;
import static com.zennorex.paronnumberauth.TestSupport.shown;
import static com.zennorex.paronnumberauth.TestSupport.text;
import static com.zennorex.paronnumberauth.TestSupport.toastAfterClick;
import static com.zennorex.paronnumberauth.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * MainActivity's own preferences file for ID and PWD, separate from MainActivity2's.
     */
    private static final String PREFS = "ZennoRexNumberAuth";
    /**
     * What the homepage tab loads, and what the score and video tabs fall back to without a saved
     * login.
     */
    private static final String HOME_SITE = "http://www.home-site.example/";
    /**
     * A shot page address; only after a page like this one finishes does the activity open the
     * video it is handed.
     */
    private static final String SHOT_PAGE = "http://www.member-site.example/mypage/shot/read.asp?shno=12";
    /**
     * The source that finishPage puts in the handed-over HTML; the viewer intent must carry it.
     */
    private static final String VIDEO = "http://www.member-site.example/shot/12.mp4";

    @Before
    public void startStandIn() throws Exception {
        TestSupport.startStandIn();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Robolectric's WebView shadow records the URL last passed to loadUrl.
     */
    private static String loadedUrl(MainActivity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    /** Plays the video page's part: the shot page finishes and hands its video HTML to the "Android" interface. */
    private static void finishPage(MainActivity activity, String url) {
        WebView page = activity.findViewById(R.id.web_video_view);
        // Calls the client the activity set on the video WebView as if the page at url had
        // finished loading.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // The activity registered this object under the name Android.
        MainActivity.MyJavascriptInterface android = (MainActivity.MyJavascriptInterface) shadowOf(page).getJavascriptInterface("Android");
        // the page's script calls the interface on the WebView's bridge thread, not the UI thread
        FutureTask<Void> script = new FutureTask<>(() -> android.getHtml("\n<source src=\"" + VIDEO + "\" type=\"video/mp4\">\n"), null);
        new Thread(script).start();
        try {
            // get() waits for getHtml to return and rethrows anything it threw, which becomes a
            // test failure.
            script.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Runs work queued on the main looper, so the viewer start and the replay panel are in
        // place before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(MainActivity activity) {
        // Only the key-down event is sent; the activity reacts without a key-up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startsOnHomeAskingForLoginOrWelcomingTheSavedOne() throws Exception {
        MainActivity activity = start();
        assertTrue(shown(activity, R.id.home_view));
        assertFalse(shown(activity, R.id.login_view));
        // With no saved login the info text asks for an ID and password.
        assertTrue(text(activity, R.id.home_view_infoText).startsWith("아이디와 패스워드를 등록해주세요."));
        assertEquals("로그인", text(activity, R.id.home_view_textView));

        saveLogin(PREFS, "kim", "pw");
        activity = start();
        Spanned info = (Spanned) ((TextView) activity.findViewById(R.id.home_view_infoText)).getText();
        assertTrue(info.toString().startsWith("kim님 환영합니다."));
        // The first colour span covers the id: it ends at 3, the length of kim, so only the name
        // is drawn in rgb(50, 165, 253).
        ForegroundColorSpan span = info.getSpans(0, info.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.rgb(50, 165, 253), span.getForegroundColor());
        assertEquals(3, info.getSpanEnd(span));
        // With a saved login the home button's label changes too.
        assertEquals("숫자 로그인", text(activity, R.id.home_view_textView));

        // Destroying the activity must also end its polling thread within the 5 s join.
        ActivityController<MainActivity> recreated = Robolectric.buildActivity(MainActivity.class).setup();
        Thread polling = recreated.get().thread;
        recreated.destroy();
        polling.join(5000);
        assertFalse("polling ends with the activity", polling.isAlive());
    }

    @Test
    public void tabBarSwitchesThePanelAndMarksTheSelectedTab() {
        // Parallel arrays indexed by tab: the button, its panel, and the drawable it shows when
        // selected and when not.
        int[] tabs = {R.id.bottom_home, R.id.bottom_login, R.id.bottom_join, R.id.bottom_web, R.id.bottom_web_score, R.id.bottom_web_video};
        int[] panels = {R.id.home_view, R.id.login_view, R.id.join_view, R.id.web_view, R.id.web_score_view, R.id.web_video_view};
        int[] selected = {R.drawable.bottom_home_sel, R.drawable.bottom_login_sel, R.drawable.bottom_join_sel,
                R.drawable.bottom_web_sel, R.drawable.bottom_web_score_sel, R.drawable.bottom_web_video_sel};
        int[] normal = {R.drawable.bottom_home_xml, R.drawable.bottom_login_xml, R.drawable.bottom_join_xml,
                R.drawable.bottom_web_xml, R.drawable.bottom_web_score_xml, R.drawable.bottom_web_video_xml};
        MainActivity activity = start();
        // Visits every tab and ends on home, so home is also checked when selected from another
        // tab.
        for (int tab : new int[] {1, 2, 3, 4, 5, 0}) {
            activity.findViewById(tabs[tab]).performClick();
            for (int i = 0; i < tabs.length; i++) {
                // After each click, only the clicked tab's panel is visible and only its button
                // shows the selected drawable.
                assertEquals(i == tab, shown(activity, panels[i]));
                ImageButton button = activity.findViewById(tabs[i]);
                assertEquals(i == tab ? selected[i] : normal[i], shadowOf(button.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void loginSavesTheMemberAndWelcomesItOnHome() throws Exception {
        // Joined through MainActivity2's panel; the join result is the server's reply turned into
        // a toast.
        assertEquals("회원가입이 되었습니다", join("lee3", "pw3", "nick3"));
        MainActivity activity = start();
        activity.findViewById(R.id.bottom_login).performClick();
        type(activity, R.id.login_view_editTextID, "lee3");
        type(activity, R.id.login_view_editTextPass, "pw3");
        assertEquals("로그인을 하셨습니다", toastAfterClick(activity, R.id.login_view_button));
        // A successful login switches to the home tab and welcomes the id.
        assertTrue(shown(activity, R.id.home_view));
        assertTrue(text(activity, R.id.home_view_infoText).startsWith("lee3님 환영합니다."));
        // A fresh activity welcomes the id too, so the login was saved in PREFS.
        assertTrue(text(start(), R.id.home_view_infoText).startsWith("lee3님 환영합니다."));
    }

    @Test
    public void wrongPasswordShowsTheLoginErrorAndSavesNothing() throws Exception {
        join("park3", "pw3", "nickpark3");
        MainActivity activity = start();
        activity.findViewById(R.id.bottom_login).performClick();
        // The error text under the login form stays hidden until a login fails.
        assertFalse(shown(activity, R.id.login_view_infoText2));
        type(activity, R.id.login_view_editTextID, "park3");
        type(activity, R.id.login_view_editTextPass, "wrong");
        assertEquals("로그인을 다시 하셔야 합니다", toastAfterClick(activity, R.id.login_view_button));
        assertTrue(shown(activity, R.id.login_view_infoText2));
        // A fresh activity still shows the not-logged-in label, so nothing was saved.
        assertEquals("로그인", text(start(), R.id.home_view_textView));
    }

    @Test
    public void numberLoginAuthenticatesTheSavedMember() throws Exception {
        join("choi4", "pw4", "nickchoi4");
        saveLogin(PREFS, "choi4", "pw4");
        MainActivity activity = start();
        // The saved member is known to the server and CODE is one of its numbers.
        type(activity, R.id.home_view_editText, CODE);
        assertEquals("인증이 되었습니다", toastAfterClick(activity, R.id.home_view_button));
    }

    @Test
    public void numberLoginRules() throws Exception {
        MainActivity activity = start();
        type(activity, R.id.home_view_editText, CODE);
        // Without a saved login the activity switches to the login tab instead of sending, so no
        // toast is awaited.
        activity.findViewById(R.id.home_view_button).performClick();
        assertTrue("not logged in: the login tab", shown(activity, R.id.login_view));

        join("jung4", "pw4", "nickjung4");
        saveLogin(PREFS, "jung4", "pw4");
        activity = start();
        // The number field is empty, so the activity asks for a number.
        assertEquals("숫자를 입력하세요", toastAfterClick(activity, R.id.home_view_button));
        type(activity, R.id.home_view_editText, "1111");
        // 1111 is not among the server's codes.
        assertEquals("인증이 되지 않았습니다", toastAfterClick(activity, R.id.home_view_button));
    }

    @Test
    public void joinAndHomepageTabsLoadTheirSites() {
        MainActivity activity = start();
        activity.findViewById(R.id.bottom_join).performClick();
        // The join tab loads the member site's join page, and the homepage tab loads HOME_SITE.
        assertEquals("http://www.member-site.example/member/m_easy_join.asp", loadedUrl(activity, R.id.join_view));
        activity.findViewById(R.id.bottom_web).performClick();
        assertEquals(HOME_SITE, loadedUrl(activity, R.id.web_view));
    }

    @Test
    public void scoreAndVideoTabsOpenTheMembersPagesOnlyWhenLoggedIn() {
        MainActivity activity = start();
        activity.findViewById(R.id.bottom_web_score).performClick();
        activity.findViewById(R.id.bottom_web_video).performClick();
        // Without a saved login both members' tabs load HOME_SITE.
        assertEquals(HOME_SITE, loadedUrl(activity, R.id.web_score_view));
        assertEquals(HOME_SITE, loadedUrl(activity, R.id.web_video_view));

        saveLogin(PREFS, "kim", "pw");
        activity = start();
        activity.findViewById(R.id.bottom_web_score).performClick();
        activity.findViewById(R.id.bottom_web_video).performClick();
        // With a saved login both load the app login address with the saved id, differing only in
        // the last parameter: score or shot.
        String login = "https://www.member-site.example/member/app_login_proc.asp?M_ID=kim&KEY=YOUR_API_KEY&P_GUBN=";
        assertEquals(login + "score", loadedUrl(activity, R.id.web_score_view));
        assertEquals(login + "shot", loadedUrl(activity, R.id.web_video_view));
    }

    @Test
    public void finishedShotPageOpensItsVideoAndTheReplayPanel() {
        MainActivity activity = start();
        activity.findViewById(R.id.bottom_web_video).performClick();
        // A page that is not a shot page starts nothing, even though it hands over the same video
        // HTML.
        finishPage(activity, "http://www.member-site.example/mypage/shot/list.asp");
        assertNull("not a shot page", shadowOf(activity).getNextStartedActivity());

        finishPage(activity, SHOT_PAGE);
        // getNextStartedActivity removes the intent it returns, so each later call sees only newer
        // starts.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse(VIDEO), viewer.getData());
        assertEquals("video/*", viewer.getType());
        assertTrue(shown(activity, R.id.videoReplayView));

        // The replay button and its text both reopen the same video; clicking the panel itself
        // hides it.
        activity.findViewById(R.id.videoReplayButton).performClick();
        assertEquals(Uri.parse(VIDEO), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.videoReplayText).performClick();
        assertEquals(Uri.parse(VIDEO), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.videoReplayView).performClick();
        assertFalse(shown(activity, R.id.videoReplayView));
    }

    @Test
    public void backKeyHidesPanelsAndGoesBackInPagesAndCloseEnds() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.bottom_login).performClick();
        type(activity, R.id.login_view_editTextID, "nobody");
        type(activity, R.id.login_view_editTextPass, "pw");
        activity.findViewById(R.id.login_view_button).performClick();
        // The login for an unknown id goes to the server, and the loading view shows while the
        // reply is awaited.
        await(() -> shown(activity, R.id.loading));
        // Back hides the loading view, yet the reply still arrives, as the wait below shows.
        back(activity);
        assertFalse(shown(activity, R.id.loading));
        await(() -> shown(activity, R.id.login_view_infoText2)); // the login's reply, so that no later test gets it

        activity.findViewById(R.id.bottom_web_video).performClick();
        finishPage(activity, SHOT_PAGE);
        // On the video tab, back hides the replay panel first.
        back(activity);
        assertFalse(shown(activity, R.id.videoReplayView));

        activity.findViewById(R.id.bottom_web_score).performClick();
        WebView score = activity.findViewById(R.id.web_score_view);
        // When the page reports history, back calls goBack once and leaves the activity open.
        shadowOf(score).setCanGoBack(true);
        back(activity);
        assertEquals(1, shadowOf(score).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Only the top close button finishes the activity here.
        activity.findViewById(R.id.top_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
