/*
 * Drives a sign-up, login and number-check screen whose network work is done by native methods,
 * with replies read back as short status strings. Button handlers check the input, show a loading
 * overlay and call login, member or authNumber on a new worker thread; those calls' int results
 * are ignored. A separate polling thread calls result() and maps each non-empty reply to a UI
 * change on the main thread, then hides the overlay two seconds later through a Handler. The saved
 * ID and PWD fields are loaded from SharedPreferences at start, and only a login reply changes
 * them.
 */
package com.zennorex.paronnumberauth;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

public class MainActivity2 extends AppCompatActivity {
    /**
     * Used as the Context for Toasts and runOnUiThread from the many anonymous classes below,
     * where plain this would mean the listener or Runnable.
     */
    MainActivity2 _mainActivity = this;

    EditText number;
    TextView info;
    ConstraintLayout loading;
    ConstraintLayout loginBG;
    EditText loginBG_ID;
    EditText loginBG_PWD;

    ConstraintLayout memberBG;
    EditText memberBG_Name;
    EditText memberBG_ID;
    EditText memberBG_PWD;
    EditText memberBG_NickName;
    EditText memberBG_PhoneNumber;
    CheckBox memberBG_M;
    CheckBox memberBG_F;

    /**
     * Runs the reply-polling loop; started at the end of onCreate and interrupted in onDestroy.
     */
    Thread thread;
    /**
     * Empty means not logged in: number checks need both ID and PWD to be non-empty, and a failed
     * login resets both to "".
     */
    String ID = "";
    String PWD = "";
    String MSG_LOGIN = "로그인을 하셨습니다";
    String MSG_NEED_LOGIN = "로그인을 하셔야 합니다";
    String MSG_FAIL_LOGIN = "로그인을 다시 하셔야 합니다";

    static {
        // Must run before any native method below is called, which a static initializer ensures
        // because it runs when the class is first loaded.
        System.loadLibrary("native-lib");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        _mainActivity = this;

        // Runs before the check on info below, so a login stored by an earlier run already shows
        // as logged in.
        getData();
        number = findViewById(R.id.number);
        info = findViewById(R.id.info);
        loading = findViewById(R.id.loading);
        loading.setVisibility(View.INVISIBLE);
        if(ID.length() > 0 && PWD.length() > 0) info.setText(MSG_LOGIN);

        loginBG = findViewById(R.id.loginBG);
        loginBG.setVisibility(View.INVISIBLE);
        // An empty listener still makes the overlay clickable, so taps on its background are
        // absorbed instead of reaching the views underneath.
        loginBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        loginBG_ID = findViewById(R.id.loginBG_ID);
        loginBG_PWD = findViewById(R.id.loginBG_PWD);

        memberBG = findViewById(R.id.memberBG);
        memberBG.setVisibility(View.INVISIBLE);
        memberBG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        memberBG_Name = findViewById(R.id.memberBG_Name);
        memberBG_ID = findViewById(R.id.memberBG_ID);
        memberBG_PWD = findViewById(R.id.memberBG_PWD);
        memberBG_NickName = findViewById(R.id.memberBG_NickName);
        memberBG_PhoneNumber = findViewById(R.id.memberBG_PhoneNumber);

        memberBG_M = findViewById(R.id.memberBG_M);
        // M starts checked and the two listeners keep exactly one box checked, so a gender is
        // always chosen.
        memberBG_M.setChecked(true);
        // memberBG_F is assigned further down, but this listener only runs on a tap, after
        // onCreate has finished.
        memberBG_M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(memberBG_M.isChecked()) memberBG_F.setChecked(false);
                else memberBG_F.setChecked(true);
            }
        });
        memberBG_F = findViewById(R.id.memberBG_F);
        memberBG_F.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(memberBG_F.isChecked()) memberBG_M.setChecked(false);
                else memberBG_M.setChecked(true);
            }
        });
        ImageView memberBG_exit = findViewById(R.id.memberBG_exit);
        memberBG_exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                memberBG.setVisibility(View.INVISIBLE);
            }
        });
        ImageView memberBG_login = findViewById(R.id.memberBG_login);
        memberBG_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only text that getType marks with "한글" is rejected here; empty fields pass this
                // check and are caught in the worker thread, which then silently does nothing.
                if (memberBG_ID.getText().toString().length() > 0 && getType(memberBG_ID.getText().toString()).contains("한글")) {
                    Toast.makeText(_mainActivity, "아이디는 30자 이내의 영문, 숫자, 특수기호로 만들어 주세요", Toast.LENGTH_LONG).show();
                    return;
                } else if (memberBG_PWD.getText().toString().length() > 0 && getType(memberBG_PWD.getText().toString()).contains("한글")) {
                    Toast.makeText(_mainActivity, "비밀번호는 50자 이내의 영문, 숫자, 특수기호로 만들어 주세요", Toast.LENGTH_LONG).show();
                    return;
                }

                // The native call runs off the main thread, and the reply arrives later through
                // the polling thread rather than from member's return value.
                new Thread(new Runnable() {
                    public void run() {
                        if(memberBG_ID.getText().toString().length() > 0 && memberBG_PWD.getText().toString().length() > 0
                        && memberBG_Name.getText().toString().length() > 0 && memberBG_NickName.getText().toString().length() > 0
                        && memberBG_PhoneNumber.getText().toString().length() > 0) {
                            String gender = "M";
                            // The server receives "W" when the F box is checked and "M" otherwise.
                            if(memberBG_F.isChecked()) gender = "W";
                            _mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.setVisibility(View.VISIBLE);
                                }
                            });
                            member(memberBG_ID.getText().toString(), memberBG_PWD.getText().toString(),
                                    memberBG_Name.getText().toString(), memberBG_NickName.getText().toString(),
                                    memberBG_PhoneNumber.getText().toString(), gender);
                        }
                    }
                }).start();
            }
        });

        ImageView number_show = findViewById(R.id.number_show);
        number_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ID.length() > 0 && PWD.length() > 0) {
                    if (number.getText().toString().length() > 0) {
                        new Thread(new Runnable() {
                            public void run() {
                                // Rechecked inside the thread because ID and PWD can change
                                // between the click and the moment this thread runs.
                                if(ID.length() > 0 && PWD.length() > 0 && number.getText().toString().length() > 0) {
                                    _mainActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loading.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    // Sends the stored login with the number; the outcome comes
                                    // back later as an auth:number reply.
                                    authNumber(ID, PWD, number.getText().toString());
                                }
                            }
                        }).start();
                    } else {
                        Toast.makeText(_mainActivity, "숫자를 입력하세요", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(_mainActivity, MSG_NEED_LOGIN, Toast.LENGTH_LONG).show();
                }
            }
        });
        ImageView login_show = findViewById(R.id.login_show);
        login_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginBG.setVisibility(View.VISIBLE);
            }
        });
        ImageView member_show = findViewById(R.id.member_show);
        member_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                memberBG.setVisibility(View.VISIBLE);
            }
        });
        ImageView loginBG_exit = findViewById(R.id.loginBG_exit);
        loginBG_exit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loginBG.setVisibility(View.INVISIBLE);
            }
        });
        ImageView loginBG_login = findViewById(R.id.loginBG_login);
        loginBG_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    public void run() {
                        if(loginBG_ID.getText().toString().length() > 0 && loginBG_PWD.getText().toString().length() > 0) {
                            _mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loading.setVisibility(View.VISIBLE);
                                }
                            });
                            // The field values are read again when the reply arrives, so saveData
                            // at login:success stores whatever the fields hold at that moment.
                            login(loginBG_ID.getText().toString(), loginBG_PWD.getText().toString());
                        }
                    }
                }).start();
            }
        });

        // Message 1000 hides the loading overlay
        final Handler g_handler = new Handler() {
            public void handleMessage(Message msg) {
                // Posted by the polling loop two seconds after each non-empty reply, so the
                // overlay stays visible for a while after the result is shown; only a non-empty
                // reply schedules this.
                if(msg.what == 1000) {
                    loading.setVisibility(View.INVISIBLE);
                }
            }
        };

        // Polls the native layer every second for server replies and reacts to them on the UI thread
        thread = new Thread(new Runnable() {
            public void run() {
                while(true) {
                    // An empty string means no reply is waiting.
                    final String msg = result();
                    if(msg.length() > 0) {
                        Log.d("=== NumberAuth ===", msg);
                        _mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Replies are compared case-insensitively; a reply that matches
                                // none of these branches still schedules the overlay to be hidden.
                                if (msg.equalsIgnoreCase("login:success")) {
                                    // Has to run before the fields are cleared just below, or
                                    // empty strings would be saved.
                                    saveData(loginBG_ID.getText().toString(), loginBG_PWD.getText().toString());
                                    loginBG.setVisibility(View.INVISIBLE);
                                    loginBG_ID.setText("");
                                    loginBG_PWD.setText("");
                                    info.setText(MSG_LOGIN);
                                    Toast.makeText(_mainActivity, MSG_LOGIN, Toast.LENGTH_LONG).show();
                                } else if (msg.equalsIgnoreCase("login:fail")) {
                                    // Saving empty strings marks the user as logged out, so the
                                    // number button shows MSG_NEED_LOGIN until the next successful
                                    // login.
                                    saveData("", "");
                                    info.setText(MSG_NEED_LOGIN);
                                    Toast.makeText(_mainActivity, MSG_FAIL_LOGIN, Toast.LENGTH_LONG).show();
                                } else if (msg.equalsIgnoreCase("auth:number:success")) {
                                    Toast.makeText(_mainActivity, "인증이 되었습니다", Toast.LENGTH_LONG).show();
                                } else if (msg.equalsIgnoreCase("auth:number:fail")) {
                                    Toast.makeText(_mainActivity, "인증이 되지 않았습니다", Toast.LENGTH_LONG).show();
                                } else if(msg.equalsIgnoreCase("member:success")) {
                                    memberBG.setVisibility(View.INVISIBLE);
                                    memberBG_ID.setText("");
                                    memberBG_PWD.setText("");
                                    memberBG_Name.setText("");
                                    memberBG_NickName.setText("");
                                    memberBG_PhoneNumber.setText("");
                                    Toast.makeText(_mainActivity, "회원가입이 되었습니다", Toast.LENGTH_LONG).show();
                                } else if(msg.equalsIgnoreCase("member:id:exist")) {
                                    Toast.makeText(_mainActivity, "아이디가 있습니다", Toast.LENGTH_LONG).show();
                                } else if(msg.equalsIgnoreCase("member:nickName:exist")) {
                                    Toast.makeText(_mainActivity, "닉네임이 있습니다", Toast.LENGTH_LONG).show();
                                }  else if(msg.equalsIgnoreCase("member:fail")) {
                                    Toast.makeText(_mainActivity, "회원가입이 되지 않았습니다", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        Message message = g_handler.obtainMessage();
                        message.what = 1000;
                        g_handler.sendMessageDelayed(message, 2000);
                    }
                    try {
                        // If an interrupt arrives while result() is running, the flag stays set
                        // and this sleep throws at once, so the loop still ends.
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
        // Stops the polling loop so it no longer touches views of a destroyed activity.
        thread.interrupt();
        super.onDestroy();
    }

    // Lists the character classes found in str; printable ASCII symbols are allowed, anything else outside '0'-'9' and 'A'-'z' counts as "한글"
    public String getType(String str) {
        // For example "ab1!" sets isDigit and isAlpha and returns "숫자,영문", while "a b" returns
        // "영문,한글" because the space is below '!'.
        StringBuffer buffer = new StringBuffer();
        boolean isDigit = false;
        boolean isAlpha = false;
        boolean isHangul = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                isDigit = true;
            } else if (c >= 'A' && c <= 'z') {
                isAlpha = true;
            } else if (c < '!' || c > '~') {
                isHangul = true;
            }
        }

        // Labels are always appended in digit, alpha, hangul order and joined with commas; an
        // empty input gives "".
        if (isDigit) {
            buffer.append("숫자");
        }
        if (isAlpha) {
            if (buffer.length() > 0)
                buffer.append(",");
            buffer.append("영문");
        }
        if (isHangul) {
            if (buffer.length() > 0)
                buffer.append(",");
            buffer.append("한글");
        }

        return buffer.toString();
    }

    void saveData(String id, String pwd) {
        // Updates the in-memory copies first, so the login checks in the click handlers see the
        // change at once.
        ID = id;
        PWD = pwd;
        SharedPreferences sharedPreferences = getSharedPreferences("NumberAuthServer", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("ID", id);
        editor.putString("PWD", pwd);
        // commit writes synchronously, so the values are stored on disk before this method
        // returns.
        editor.commit();
    }

    void getData() {
        SharedPreferences sharedPreferences = getSharedPreferences("NumberAuthServer", MODE_PRIVATE);
        ID = sharedPreferences.getString("ID", "");
        PWD = sharedPreferences.getString("PWD", "");
    }

    /**
     * Polled once a second by the loop in onCreate; it returns "" when there is no reply.
     */
    public native String result();
    /**
     * These three calls' int results are ignored here; their outcome is read only through
     * result().
     */
    public native int login(String id, String pwd);
    public native int authNumber(String id, String pwd, String number);
    public native int member(String id, String pwd, String name, String nickName, String phoneNumber, String sex);
}
