/*
 * Drives MainActivity2 in Robolectric against the number-auth server that TestSupport starts, and
 * checks its toasts, panels and saved login. Each test builds fresh activities with start(). A
 * second start() after an action shows whether the login reached the preferences, because a new
 * activity reads them when it is created. toastAfterClick runs the main looper until a new toast
 * appears. Joined members stay in the server process across tests, so each test joins under its
 * own ids.
 */
package com.zennorex.paronnumberauth;

import static com.zennorex.paronnumberauth.TestSupport.CODE;
import static com.zennorex.paronnumberauth.TestSupport.fillMember;
import static com.zennorex.paronnumberauth.TestSupport.join;
import static com.zennorex.paronnumberauth.TestSupport.saveLogin;
import static com.zennorex.paronnumberauth.TestSupport.shown;
import static com.zennorex.paronnumberauth.TestSupport.text;
import static com.zennorex.paronnumberauth.TestSupport.toastAfterClick;
import static com.zennorex.paronnumberauth.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {
    /**
     * Preferences file where MainActivity2 keeps the login; saveLogin writes its ID and PWD keys
     * directly to fake an earlier login.
     */
    private static final String PREFS = "NumberAuthServer";
    private static final String LOGGED_IN = "로그인을 하셨습니다";

    /**
     * Runs before every test, but the server is started only on the first call; later calls return
     * at once.
     */
    @Before
    public void startStandIn() throws Exception {
        TestSupport.startStandIn();
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so the saved login has
     * been read and the screen is laid out.
     */
    private static MainActivity2 start() {
        return Robolectric.buildActivity(MainActivity2.class).setup().get();
    }

    @Test
    public void startShowsASavedLogin() throws Exception {
        // Robolectric gives each test empty preferences, so the first activity must not show
        // LOGGED_IN.
        assertNotEquals(LOGGED_IN, text(start(), R.id.info));
        saveLogin(PREFS, "kim", "pw");
        assertEquals(LOGGED_IN, text(start(), R.id.info));

        // The activity exposes its polling thread as the field thread; destroying the activity
        // must let it end within the 5 s join.
        ActivityController<MainActivity2> recreated = Robolectric.buildActivity(MainActivity2.class).setup();
        Thread polling = recreated.get().thread;
        recreated.destroy();
        polling.join(5000);
        assertFalse("polling ends with the activity", polling.isAlive());
    }

    @Test
    public void loginPanelLogsInSavesAndCloses() throws Exception {
        // TestSupport.join registers the member through another MainActivity2's member panel.
        join("han10", "pw10", "nickhan10");
        MainActivity2 activity = start();
        activity.findViewById(R.id.login_show).performClick();
        assertTrue(shown(activity, R.id.loginBG));
        activity.findViewById(R.id.loginBG_exit).performClick();
        assertFalse(shown(activity, R.id.loginBG));

        activity.findViewById(R.id.login_show).performClick();
        type(activity, R.id.loginBG_ID, "han10");
        type(activity, R.id.loginBG_PWD, "pw10");
        assertEquals(LOGGED_IN, toastAfterClick(activity, R.id.loginBG_login));
        assertFalse(shown(activity, R.id.loginBG));
        assertEquals(LOGGED_IN, text(activity, R.id.info));
        // A fresh activity also shows the login, so it was written to PREFS.
        assertEquals(LOGGED_IN, text(start(), R.id.info));
    }

    @Test
    public void failedLoginClearsTheSavedLogin() throws Exception {
        join("oh10", "pw10", "nickoh10");
        // A correct login is saved first, so the fresh activity at the end shows that the failed
        // login removed it.
        saveLogin(PREFS, "oh10", "pw10");
        MainActivity2 activity = start();
        activity.findViewById(R.id.login_show).performClick();
        type(activity, R.id.loginBG_ID, "oh10");
        type(activity, R.id.loginBG_PWD, "wrong");
        assertEquals("로그인을 다시 하셔야 합니다", toastAfterClick(activity, R.id.loginBG_login));
        assertEquals("로그인을 하셔야 합니다", text(activity, R.id.info));
        assertNotEquals(LOGGED_IN, text(start(), R.id.info));
    }

    @Test
    public void memberPanelJoinsWithOneGenderAlwaysChecked() throws Exception {
        MainActivity2 activity = start();
        activity.findViewById(R.id.member_show).performClick();
        assertTrue(shown(activity, R.id.memberBG));
        CheckBox male = activity.findViewById(R.id.memberBG_M);
        CheckBox female = activity.findViewById(R.id.memberBG_F);
        // Trace: male starts checked; clicking checked female moves the check back to male instead
        // of leaving none, and clicking checked male moves it to female, so exactly one box is
        // checked after every click.
        assertTrue(male.isChecked());
        female.performClick();
        assertTrue(female.isChecked() && !male.isChecked());
        female.performClick();
        assertTrue(male.isChecked() && !female.isChecked());
        male.performClick();
        assertTrue(female.isChecked() && !male.isChecked());

        fillMember(activity, "song11", "pw11", "nicksong11");
        assertEquals("회원가입이 되었습니다", toastAfterClick(activity, R.id.memberBG_login));
        assertFalse(shown(activity, R.id.memberBG));
        // A successful join hides the panel and empties its fields; only the ID field is checked.
        assertEquals("", text(activity, R.id.memberBG_ID));

        activity.findViewById(R.id.member_show).performClick();
        activity.findViewById(R.id.memberBG_exit).performClick();
        assertFalse(shown(activity, R.id.memberBG));
    }

    @Test
    public void memberPanelRefusesHangulAndTakenNames() throws Exception {
        join("yoon11", "pw11", "nickyoon11");
        MainActivity2 activity = start();
        activity.findViewById(R.id.member_show).performClick();
        // fillMember always types a Hangul name, so only the ID and password rules refuse Hangul
        // here.
        fillMember(activity, "윤11", "pw11", "nick");
        assertEquals("아이디는 30자 이내의 영문, 숫자, 특수기호로 만들어 주세요", toastAfterClick(activity, R.id.memberBG_login));
        fillMember(activity, "kang11", "비번11", "nick");
        assertEquals("비밀번호는 50자 이내의 영문, 숫자, 특수기호로 만들어 주세요", toastAfterClick(activity, R.id.memberBG_login));
        // Both refusals happen before sending: after the looper runs, the loading view never
        // appeared.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("nothing sent", shown(activity, R.id.loading));

        // yoon11 was joined above, so the server reports the id as taken; the next request reuses
        // its nickname instead.
        fillMember(activity, "yoon11", "pw11", "nickkang11");
        assertEquals("아이디가 있습니다", toastAfterClick(activity, R.id.memberBG_login));
        fillMember(activity, "kang11", "pw11", "nickyoon11");
        assertEquals("닉네임이 있습니다", toastAfterClick(activity, R.id.memberBG_login));
        fillMember(activity, "kang.11@mail", "pw!11#", "nickkang11");
        assertEquals("special characters pass", "회원가입이 되었습니다", toastAfterClick(activity, R.id.memberBG_login));
    }

    @Test
    public void numberLoginAuthenticatesTheSavedMember() throws Exception {
        join("lim12", "pw12", "nicklim12");
        saveLogin(PREFS, "lim12", "pw12");
        MainActivity2 activity = start();
        // CODE is one of the numbers the server was started with, and the saved member is known to
        // it.
        type(activity, R.id.number, CODE);
        assertEquals("인증이 되었습니다", toastAfterClick(activity, R.id.number_show));
    }

    @Test
    public void numberLoginRules() throws Exception {
        MainActivity2 activity = start();
        type(activity, R.id.number, CODE);
        // Without a saved login the number is not sent.
        assertEquals("로그인을 하셔야 합니다", toastAfterClick(activity, R.id.number_show));

        join("seo12", "pw12", "nickseo12");
        saveLogin(PREFS, "seo12", "pw12");
        activity = start();
        // The number field is still empty here.
        assertEquals("숫자를 입력하세요", toastAfterClick(activity, R.id.number_show));
        type(activity, R.id.number, "1111");
        // 1111 is not among the server's codes.
        assertEquals("인증이 되지 않았습니다", toastAfterClick(activity, R.id.number_show));
    }
}
