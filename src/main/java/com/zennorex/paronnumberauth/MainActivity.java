/*
 * Runs a numeric-code login screen backed by a native library, with six bottom tabs that switch
 * between a code-entry home screen, a login form and four WebViews. The login and code buttons
 * call native methods on background threads and ignore their return values. A polling thread reads
 * result() every second and turns known result strings into Handler messages, which the main
 * thread handles by saving credentials, showing toasts and hiding the loading overlay. ID and PWD
 * are loaded from SharedPreferences at start and decide which greeting, URLs and button behaviour
 * apply. On the video tab, script injected after each page load sends the video markup to
 * MyJavascriptInterface, which pulls out the mp4 address and opens it in an external player.
 */
package com.zennorex.paronnumberauth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

public class MainActivity extends AppCompatActivity {
    // Used to load the 'native-lib' library on application startup.
    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Lets anonymous listeners and Runnables pass the activity as the Toast context; onCreate sets
     * it again to the same instance.
     */
    MainActivity _mainActivity = this;
    /**
     * The latest string read from result() by the polling thread; the loop treats an empty value
     * as nothing to report.
     */
    String msg = "";
    /**
     * The polling thread, started at the end of onCreate and interrupted in onDestroy, which ends
     * its loop.
     */
    Thread thread;
    /**
     * Saved credentials. Both being non-empty is the test used throughout for a registered user;
     * getData fills them at start and saveData replaces them after a successful login.
     */
    String ID = "", PWD = "";
    /**
     * Toast texts for a successful login, a required login and a failed login, in that order.
     */
    String MSG_LOGIN = "로그인을 하셨습니다";
    String MSG_NEED_LOGIN = "로그인을 하셔야 합니다";
    String MSG_LOGIN_FAIL = "로그인을 다시 하셔야 합니다";

    /**
     * Content views whose visibility changeBottom switches so that only one is shown at a time.
     */
    ConstraintLayout home_view, login_view, videoReplayView;
    TextView login_view_infoText2;
    WebView web_view, web_score_view, web_video_view, join_view;

    ImageButton bottom_home, bottom_login, bottom_join, bottom_web, bottom_web_score, bottom_web_video;
    ImageButton top_close;
    ImageButton home_view_button, login_view_button, videoReplayButton;
    EditText home_view_editText, login_view_editTextID, login_view_editTextPass;
    TextView home_view_infoText, home_view_textView, login_view_infoText, login_view_textView;
    TextView videoReplayText;
    ConstraintLayout loading;

    /**
     * The authenticated URL last built for the score tab; the shown code only writes it.
     */
    String web_score_view_onPageStarted = "";
    String web_video_view_onPageStarted = "";
    /**
     * myWebClient sets lastUrl on every finished page and getHtml checks it. lastVideoUrl is set
     * by getHtml and read by both replay controls, which do nothing while it is empty.
     */
    String lastUrl = "", lastVideoUrl = "";

    /**
     * Selects tab 0 to 5. Only that tab's button gets its selected image, its content view is made
     * visible, all the others are hidden, and web tabs load their page. Any other value only hides
     * the replay panel and redraws.
     */
    public void changeBottom(int pos) {
        // The replay panel is hidden on every tab switch, including a tap on the tab already
        // shown.
        videoReplayView.setVisibility(View.GONE);

        switch (pos) {
            case 0: // 홈
                bottom_home.setImageResource(R.drawable.bottom_home_sel);
                bottom_login.setImageResource(R.drawable.bottom_login_xml);
                bottom_join.setImageResource(R.drawable.bottom_join_xml);
                bottom_web.setImageResource(R.drawable.bottom_web_xml);
                bottom_web_score.setImageResource(R.drawable.bottom_web_score_xml);
                bottom_web_video.setImageResource(R.drawable.bottom_web_video_xml);

                home_view.setVisibility(View.VISIBLE);
                // The code field is cleared each time the home tab is shown.
                home_view_editText.setText("");

                // With saved credentials the text greets the user by ID; otherwise it asks them to
                // register, and the home button will then open the login tab.
                if (ID.length() > 0 && PWD.length() > 0) {
                    SpannableString ssID = new SpannableString(String.format("%s님 환영합니다.\n" +
                            "로그인을 하려면, \n화면에 보이는 인증코드를 입력하세요.", ID));

                    // Colours only the ID characters, from 0 to ID.length(). For example, ID "kim"
                    // colours characters 0 to 2, before the suffix that follows it.
                    ssID.setSpan(new ForegroundColorSpan(Color.rgb(50, 165, 253)),
                            0, ID.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    home_view_infoText.setText(ssID);
                    home_view_textView.setText("숫자 로그인");
                } else {
                    home_view_infoText.setText("아이디와 패스워드를 등록해주세요.\n비회원은 회원가입 후 등록해 주세요.");
                    home_view_textView.setText("로그인");
                }

                login_view.setVisibility(View.GONE);
                join_view.setVisibility(View.GONE);
                web_view.setVisibility(View.GONE);
                web_score_view.setVisibility(View.GONE);
                web_video_view.setVisibility(View.GONE);
                break;
            case 1: // 회원
                bottom_home.setImageResource(R.drawable.bottom_home_xml);
                bottom_login.setImageResource(R.drawable.bottom_login_sel);
                bottom_join.setImageResource(R.drawable.bottom_join_xml);
                bottom_web.setImageResource(R.drawable.bottom_web_xml);
                bottom_web_score.setImageResource(R.drawable.bottom_web_score_xml);
                bottom_web_video.setImageResource(R.drawable.bottom_web_video_xml);

                home_view.setVisibility(View.GONE);
                login_view.setVisibility(View.VISIBLE);
                // Each visit to the login tab clears both fields and hides the failure line.
                login_view_editTextID.setText("");
                login_view_editTextPass.setText("");
                login_view_infoText2.setVisibility(View.INVISIBLE);
                join_view.setVisibility(View.GONE);
                web_view.setVisibility(View.GONE);
                web_score_view.setVisibility(View.GONE);
                web_video_view.setVisibility(View.GONE);
                break;
            case 2: // 가입
                bottom_home.setImageResource(R.drawable.bottom_home_xml);
                bottom_login.setImageResource(R.drawable.bottom_login_xml);
                bottom_join.setImageResource(R.drawable.bottom_join_sel);
                bottom_web.setImageResource(R.drawable.bottom_web_xml);
                bottom_web_score.setImageResource(R.drawable.bottom_web_score_xml);
                bottom_web_video.setImageResource(R.drawable.bottom_web_video_xml);

                home_view.setVisibility(View.GONE);
                login_view.setVisibility(View.GONE);
                join_view.setVisibility(View.VISIBLE);
                web_view.setVisibility(View.GONE);
                web_score_view.setVisibility(View.GONE);
                web_video_view.setVisibility(View.GONE);

                // The join page is reloaded every time this tab is chosen, so earlier navigation
                // in that view is replaced.
                join_view.loadUrl("http://www.member-site.example/member/m_easy_join.asp");
                break;
            case 3: // 홈페이지
                bottom_home.setImageResource(R.drawable.bottom_home_xml);
                bottom_login.setImageResource(R.drawable.bottom_login_xml);
                bottom_join.setImageResource(R.drawable.bottom_join_xml);
                bottom_web.setImageResource(R.drawable.bottom_web_sel);
                bottom_web_score.setImageResource(R.drawable.bottom_web_score_xml);
                bottom_web_video.setImageResource(R.drawable.bottom_web_video_xml);

                home_view.setVisibility(View.GONE);
                login_view.setVisibility(View.GONE);
                join_view.setVisibility(View.GONE);
                web_view.setVisibility(View.VISIBLE);
                web_score_view.setVisibility(View.GONE);
                web_video_view.setVisibility(View.GONE);

                web_view.loadUrl("http://www.home-site.example/");
                break;
            case 4: // 스코어
                bottom_home.setImageResource(R.drawable.bottom_home_xml);
                bottom_login.setImageResource(R.drawable.bottom_login_xml);
                bottom_join.setImageResource(R.drawable.bottom_join_xml);
                bottom_web.setImageResource(R.drawable.bottom_web_xml);
                bottom_web_score.setImageResource(R.drawable.bottom_web_score_sel);
                bottom_web_video.setImageResource(R.drawable.bottom_web_video_xml);

                home_view.setVisibility(View.GONE);
                login_view.setVisibility(View.GONE);
                join_view.setVisibility(View.GONE);
                web_view.setVisibility(View.GONE);
                web_score_view.setVisibility(View.VISIBLE);
                web_video_view.setVisibility(View.GONE);

                // With credentials, the ID goes into the query through Uri.encode so that spaces
                // or '&' cannot split the query. For example, "a b" becomes "a%20b". P_GUBN
                // chooses score here and shot on the video tab.
                if (ID.length() > 0 && PWD.length() > 0) {
                    web_score_view_onPageStarted = "https://www.member-site.example/member/app_login_proc.asp?M_ID=" + Uri.encode(ID) + "&KEY=YOUR_API_KEY&P_GUBN=score";
                    web_score_view.loadUrl(web_score_view_onPageStarted);
                } else {
                    // Without credentials, the tab falls back to the home page.
                    web_score_view.loadUrl("http://www.home-site.example/");
                }
                break;
            case 5: // 슬로비디오
                bottom_home.setImageResource(R.drawable.bottom_home_xml);
                bottom_login.setImageResource(R.drawable.bottom_login_xml);
                bottom_join.setImageResource(R.drawable.bottom_join_xml);
                bottom_web.setImageResource(R.drawable.bottom_web_xml);
                bottom_web_score.setImageResource(R.drawable.bottom_web_score_xml);
                bottom_web_video.setImageResource(R.drawable.bottom_web_video_sel);

                home_view.setVisibility(View.GONE);
                login_view.setVisibility(View.GONE);
                join_view.setVisibility(View.GONE);
                web_view.setVisibility(View.GONE);
                web_score_view.setVisibility(View.GONE);
                web_video_view.setVisibility(View.VISIBLE);

                if (ID.length() > 0 && PWD.length() > 0) {
                    web_video_view_onPageStarted = "https://www.member-site.example/member/app_login_proc.asp?M_ID=" + Uri.encode(ID) + "&KEY=YOUR_API_KEY&P_GUBN=shot";
                    web_video_view.loadUrl(web_video_view_onPageStarted);
                } else {
                    web_video_view.loadUrl("http://www.home-site.example/");
                }
                break;
        }

        // Redraws all six content views after their visibility has changed.
        home_view.invalidate();
        login_view.invalidate();
        join_view.invalidate();
        web_view.invalidate();
        web_score_view.invalidate();
        web_video_view.invalidate();
    }

    /**
     * The order here matters: getData must run before changeBottom(0) so the home greeting shows
     * stored credentials, and every view changeBottom touches must be found before that call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Relaxes the main-thread StrictMode policy so that every operation is permitted on this
        // thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        _mainActivity = this;

        getData();

        bottom_home = findViewById(R.id.bottom_home);
        // Each bottom button maps to one changeBottom index: home 0, login 1, join 2, web 3, score
        // 4, video 5.
        bottom_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBottom(0);
            }
        });

        bottom_login = findViewById(R.id.bottom_login);
        bottom_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBottom(1);
            }
        });

        bottom_join = findViewById(R.id.bottom_join);
        bottom_join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBottom(2);
            }
        });

        bottom_web = findViewById(R.id.bottom_web);
        bottom_web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBottom(3);
            }
        });

        bottom_web_score = findViewById(R.id.bottom_web_score);
        bottom_web_score.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBottom(4);
            }
        });

        bottom_web_video = findViewById(R.id.bottom_web_video);
        bottom_web_video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBottom(5);
            }
        });

        // Closing finishes the activity, and onDestroy then stops the polling thread.
        top_close = findViewById(R.id.top_close);
        top_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        home_view = findViewById(R.id.home_view);
        home_view_infoText = findViewById(R.id.home_view_infoText);
        home_view_button = findViewById(R.id.home_view_button);
        // home_view_editText is assigned only after this listener is set. That works because the
        // listener runs later, on a click, by which time the field is set.
        home_view_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With saved credentials the button checks the code and verifies it natively;
                // without them it opens the login tab.
                if (ID.length() > 0 && PWD.length() > 0) {
                    if (ID.length() <= 0 || PWD.length() <= 0) {
                        Toast.makeText(_mainActivity, MSG_NEED_LOGIN, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // An empty code shows a prompt to enter a number and starts no thread.
                    if (home_view_editText.getText().toString().length() <= 0) {
                        Toast.makeText(_mainActivity, "숫자를 입력하세요", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The native call runs off the main thread. Its return value is ignored, and
                    // the outcome arrives later through result() as auth:number:success or
                    // auth:number:fail.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Inputs are checked again inside the thread. The overlay is shown
                            // through runOnUiThread because views may only change on the main
                            // thread.
                            if (ID.length() > 0 && PWD.length() > 0 &&
                                    home_view_editText.getText().toString().length() > 0) {
                                _mainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.setVisibility(View.VISIBLE);
                                    }
                                });

                                authNumber(ID, PWD, home_view_editText.getText().toString());
                            }
                        }
                    }).start();
                } else {
                    changeBottom(1);
                }
            }
        });
        home_view_textView = findViewById(R.id.home_view_textView);
        home_view_editText = findViewById(R.id.home_view_editText);

        login_view = findViewById(R.id.login_view);
        login_view_infoText = findViewById(R.id.login_view_infoText);
        login_view_button = findViewById(R.id.login_view_button);
        login_view_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A thread is always started, but if either field is empty it does nothing, with
                // no overlay and no message.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (login_view_editTextID.getText().toString().length() > 0 &&
                            login_view_editTextPass.getText().toString().length() > 0) {
                            _mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.setVisibility(View.VISIBLE);
                                }
                            });

                            // The int result is ignored; login:success or login:fail comes back
                            // through result() and becomes message 2000 or 2001.
                            login(login_view_editTextID.getText().toString(), login_view_editTextPass.getText().toString());
                        }
                    }
                }).start();
            }
        });
        login_view_textView = findViewById(R.id.login_view_textView);
        login_view_editTextID = findViewById(R.id.login_view_editTextID);
        login_view_editTextPass = findViewById(R.id.login_view_editTextPass);
        login_view_infoText2 = findViewById(R.id.login_view_infoText2);
        // The failure line stays hidden until message 2001 shows it.
        login_view_infoText2.setVisibility(View.INVISIBLE);

        join_view = findViewById(R.id.join_view);
        setWebView(join_view);

        web_view = findViewById(R.id.web_view);
        setWebView(web_view);

        web_score_view = findViewById(R.id.web_score_view);
        // Only the score and video views get myWebClient, so only they record lastUrl and receive
        // the injected script after each load.
        web_score_view.setWebViewClient(new myWebClient());
        setWebView(web_score_view);

        web_video_view = findViewById(R.id.web_video_view);
        web_video_view.setWebViewClient(new myWebClient());
        setWebView(web_video_view);
        // Exposes the interface to page script as window.Android on the video view only; the
        // script injected by onPageFinished calls it.
        web_video_view.addJavascriptInterface(new MyJavascriptInterface(), "Android");

        videoReplayView = findViewById(R.id.videoReplayView);
        videoReplayView.setVisibility(View.GONE);
        // Tapping anywhere on the replay panel hides it.
        videoReplayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoReplayView.setVisibility(View.GONE);
            }
        });

        videoReplayButton = findViewById(R.id.videoReplayButton);
        videoReplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastVideoUrl.length() > 0) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(lastVideoUrl), "video/*");
                    startActivity(i);
                }
            }
        });

        videoReplayText = findViewById(R.id.videoReplayText);
        videoReplayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastVideoUrl.length() > 0) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(lastVideoUrl), "video/*");
                    startActivity(i);
                }
            }
        });

        loading = findViewById(R.id.loading);
        // The overlay starts invisible. Tapping it hides it, so the user can dismiss it while a
        // native call is still pending.
        loading.setVisibility(View.INVISIBLE);
        loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading.setVisibility(View.INVISIBLE);
                loading.invalidate();
            }
        });

        // Opens on the home tab, which needs every field above to be set.
        changeBottom(0);

        // The Handler is created on the main thread, so handleMessage runs there. The polling
        // thread posts what codes 2000 to 2007.
        final Handler g_handler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                switch(msg.what)
                {
                    case 2000 : //로그인 성공
                        // Credentials are read from the login fields when the message is handled,
                        // not when login was called. saveData runs before changeBottom(0) so the
                        // home greeting shows the new ID.
                        saveData(login_view_editTextID.getText().toString(), login_view_editTextPass.getText().toString());
                        login_view_editTextID.setText("");
                        login_view_editTextPass.setText("");
                        changeBottom(0);
                        Toast.makeText(_mainActivity, MSG_LOGIN, Toast.LENGTH_LONG).show();
                        loading.setVisibility(View.INVISIBLE);
                        loading.invalidate();
                        break;

                    case 2001 : //로그인 실패
                        // Shows the failure line under the login form, unlike the other failure
                        // codes, which only show a toast.
                        login_view_infoText2.setVisibility(View.VISIBLE);
                        Toast.makeText(_mainActivity, MSG_LOGIN_FAIL, Toast.LENGTH_LONG).show();
                        loading.setVisibility(View.INVISIBLE);
                        loading.invalidate();
                        break;

                    // Codes 2002 and 2003 report whether the number was verified; they only show a
                    // toast and hide the overlay.
                    case 2002 : //숫자 인증
                        Toast.makeText(_mainActivity, "인증이 되었습니다", Toast.LENGTH_LONG).show();
                        loading.setVisibility(View.INVISIBLE);
                        loading.invalidate();
                        break;

                    case 2003 : //숫자 인증
                        Toast.makeText(_mainActivity, "인증이 되지 않았습니다", Toast.LENGTH_LONG).show();
                        loading.setVisibility(View.INVISIBLE);
                        loading.invalidate();
                        break;

                    // Codes 2004 to 2007 report sign-up results: success, ID already taken,
                    // nickname already taken, and failure.
                    case 2004 : //회원 가입
                        Toast.makeText(_mainActivity, "회원가입이 되었습니다", Toast.LENGTH_LONG).show();
                        loading.setVisibility(View.INVISIBLE);
                        loading.invalidate();
                        break;

                    case 2005 : //회원 가입
                        Toast.makeText(_mainActivity, "아이디가 있습니다", Toast.LENGTH_LONG).show();
                        loading.setVisibility(View.INVISIBLE);
                        loading.invalidate();
                        break;

                    case 2006 : //회원 가입
                        Toast.makeText(_mainActivity, "닉네임이 있습니다", Toast.LENGTH_LONG).show();
                        loading.setVisibility(View.INVISIBLE);
                        loading.invalidate();
                        break;

                    case 2007 : //회원 가입
                        Toast.makeText(_mainActivity, "회원가입이 되지 않았습니다", Toast.LENGTH_LONG).show();
                        loading.setVisibility(View.INVISIBLE);
                        loading.invalidate();
                        break;
                }
            }
        };

        // Poll the native result every second and forward it to the handler
        thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Checks result() once a second and compares any non-empty string, ignoring case,
                // against eight known outcomes; other strings are only logged. For example,
                // "LOGIN:SUCCESS" matches login:success and sends what 2000, handled about 1 s
                // later because each message is delayed 1000 ms.
                while (true) {
                    msg = result();
                    if (msg.length() > 0) {
                        Log.d("=== NumberAuth ===", msg);
                        if (msg.equalsIgnoreCase("login:success")) {
                            Message message = g_handler.obtainMessage();
                            message.what = 2000;
                            g_handler.sendMessageDelayed(message, 1000);

                        } else if (msg.equalsIgnoreCase("login:fail")) {
                            Message message = g_handler.obtainMessage();
                            message.what = 2001;
                            g_handler.sendMessageDelayed(message, 1000);

                        } else if (msg.equalsIgnoreCase("auth:number:success")) {
                            Message message = g_handler.obtainMessage();
                            message.what = 2002;
                            g_handler.sendMessageDelayed(message, 1000);

                        } else if (msg.equalsIgnoreCase("auth:number:fail")) {
                            Message message = g_handler.obtainMessage();
                            message.what = 2003;
                            g_handler.sendMessageDelayed(message, 1000);

                        } else if (msg.equalsIgnoreCase("member:success")) {
                            Message message = g_handler.obtainMessage();
                            message.what = 2004;
                            g_handler.sendMessageDelayed(message, 1000);

                        } else if (msg.equalsIgnoreCase("member:id:exist")) {
                            Message message = g_handler.obtainMessage();
                            message.what = 2005;
                            g_handler.sendMessageDelayed(message, 1000);

                        } else if (msg.equalsIgnoreCase("member:nickName:exist")) {
                            Message message = g_handler.obtainMessage();
                            message.what = 2006;
                            g_handler.sendMessageDelayed(message, 1000);

                        } else if (msg.equalsIgnoreCase("member:fail")) {
                            Message message = g_handler.obtainMessage();
                            message.what = 2007;
                            g_handler.sendMessageDelayed(message, 1000);

                        }
                    }

                    try {
                        // The interrupt from onDestroy makes sleep throw, and the return ends the
                        // thread. If the interrupt lands during result(), the flag stays set and
                        // the next sleep throws at once.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        thread.start();

    }

    @Override
    protected void onDestroy() {
        // Stops the polling loop before the activity goes away, so it no longer posts messages to
        // this activity.
        thread.interrupt();
        super.onDestroy();
    }

    /**
     * Gives every WebView the same setup: JavaScript and DOM storage on, wide viewport with zoom
     * controls, single-column layout and no cache. It uses a hardware layer from API 19 and a
     * software layer below that.
     */
    void setWebView(WebView wv) {
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // LOAD_NO_CACHE makes each load fetch from the network instead of reusing cached pages.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);

        wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.setScrollbarFadingEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Installs a WebChromeClient whose alert override only returns the default handling.
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
    }


    /**
     * Back is handled in this order: dismiss the loading overlay, hide the replay panel, go back
     * in the score history, go back in the video history. Those cases return without calling
     * super.onKeyDown, so the press does not go on to close the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                // BACK
                case KeyEvent.KEYCODE_BACK:
                    if (loading.isShown()) {
                        loading.setVisibility(View.INVISIBLE);
                        loading.invalidate();
                        return false;
                    }

                    if (videoReplayView.isShown()) {
                        videoReplayView.setVisibility(View.INVISIBLE);
                        videoReplayView.invalidate();
                        return false;
                    }

                    // History is used only for the visible web view, so a hidden tab's history is
                    // never changed.
                    if (web_score_view.isShown() && web_score_view.canGoBack()) {
                        web_score_view.goBack();
                        return false;
                    }

                    if (web_video_view.isShown() && web_video_view.canGoBack()) {
                        web_video_view.goBack();
                        return false;
                    }
                    break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Native hook read by the polling loop; a non-empty return is treated as a new outcome string.
     */
    public native String result();

    /**
     * login and authNumber both return an int, and both shown callers ignore it and rely on
     * result() instead.
     */
    public native int login(String id, String pwd);

    public native int authNumber(String id, String pwd, String number);

    public native int member(String id, String pwd, String Name, String Email, String Phone, String Nickname);

    /**
     * Sorts the characters into three groups and returns their labels joined by commas in a fixed
     * order: digits, Latin letters, then everything else. For example, "ab12" gives the digit
     * label then the letter label. An empty nickname gives "".
     */
    public String getType(String nickname) {
        StringBuffer result = new StringBuffer();

        boolean fLetter = false;
        boolean fDigit = false;
        boolean fHangul = false;

        for (int i = 0; i < nickname.length(); ++i) {
            char c = nickname.charAt(i);
            if (c >= '0' && c <= '9') {
                fDigit = true;

            } else if (c >= 'A' && c <= 'z') {
                fLetter = true;

            } else {
                fHangul = true;
            }
        }

        if (fDigit) {
            result.append("숫자");
        }

        if (fLetter) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append("영문");
        }

        if (fHangul) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append("한글");
        }

        return result.toString();
    }

    /**
     * Updates the in-memory credentials first, then writes them to the private preferences file
     * that getData reads. commit writes synchronously before returning.
     */
    void saveData(String id, String pwd) {
        ID = id;
        PWD = pwd;

        SharedPreferences pref = getSharedPreferences("ZennoRexNumberAuth", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("ID", id);
        editor.putString("PWD", pwd);
        editor.commit();

    }

    /**
     * Missing keys default to "", which the rest of the class treats as not registered.
     */
    void getData() {
        SharedPreferences pref = getSharedPreferences("ZennoRexNumberAuth", MODE_PRIVATE);
        ID = pref.getString("ID", "");
        PWD = pref.getString("PWD", "");
    }

    /**
     * True only when the host matches the member site ignoring case, the path is exactly
     * /mypage/shot/read.asp and a shno parameter is present. For example, read.asp?shno=12 passes,
     * read.asp with no query fails, and shno= with an empty value still passes because the
     * parameter exists.
     */
    private boolean isShotPage(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "www.member-site.example".equalsIgnoreCase(uri.getHost())
                && "/mypage/shot/read.asp".equals(uri.getPath())
                && uri.getQueryParameter("shno") != null;
    }

    /**
     * Page script calls getHtml on a WebView-owned thread rather than the main thread, which is
     * why the panel change below goes through runOnUiThread.
     */
    public class MyJavascriptInterface {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void getHtml(String html) {
            // Acts only when the page that just finished, recorded in lastUrl by onPageFinished
            // right before the script ran, is a shot page.
            if (html.length() > 0 && isShotPage(lastUrl)) {
                // Takes the text between the first source-tag opening and the first mp4 type
                // suffix; 13 is the length of the opening. For example, in <source src="a.mp4"
                // type="video/mp4">, start 0 + 13 = 13 and end 18 give "a.mp4".
                int startIdx = html.indexOf("<source src=\"");
                int endIdx = html.indexOf("\" type=\"video/mp4\">");
                if (startIdx >= 0 && endIdx >= 0) {
                    startIdx += 13;

                    lastVideoUrl = html.substring(startIdx, endIdx);

                    // Opens the video right away, then shows the replay panel so the user can open
                    // the same address again afterwards.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(lastVideoUrl), "video/*");
                    startActivity(i);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoReplayView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }

    /**
     * Web client for the score and video views: it logs each page start and finish, records
     * lastUrl, and injects the video-extraction script after every finished page.
     */
    public class myWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.e("onPageStarted", url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            lastUrl = url;
            Log.e("onPageFinished", url);
            super.onPageFinished(view, url);
            // Passes the markup inside the page's first video element, including its source
            // children, to Android.getHtml. With no video element, the script throws and getHtml
            // is not called.
            view.loadUrl("javascript:window.Android.getHtml(document.getElementsByTagName('video')[0].innerHTML);");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return false;
        }
    }

}
