/*
 * Main screen of a root-based power menu. On creation it starts a background root check that
 * either swaps the two status panels or shows a blocking dialog and closes the task. It also shows
 * one-time prompts driven by preference flags and a launch counter, then wires nine buttons. Seven
 * buttons run commands through a RootTools root shell, behind a confirmation dialog when the
 * confirm preference (reloaded in onResume) is on; two open other activities. Each button also
 * gets a touch listener that only toggles its border colour. Back handling either needs a second
 * press within two seconds or closes the whole task at once, depending on a preference.
 */
package com.meldania.powermanager;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * The lint suppression covers the editor kept in mEditor. It is created once in onCreate, and
 * every later write calls apply() on that same editor rather than committing right after edit().
 */
@SuppressLint("CommitPrefEdits")
public class MainActivity extends AppCompatActivity {

    /**
     * Bound in onCreate. The touch listeners read these fields again when each event arrives, so
     * reassigning one would change which view gets the highlight.
     */
    FancyButton POWER_OFF, REBOOT, HOT_REBOOT, RECOVERY, DOWNLOAD, SAFE, SYSTEMUI, BATTERY_INFO, DEVICE_INFO;
    /**
     * Default preferences, read for the confirm, back_to_close, new_app, rated and launchCount
     * keys.
     */
    SharedPreferences SP;
    /**
     * A single editor reused for every write. Each put is followed by apply(), which writes to
     * disk asynchronously, so a value may not yet be on disk when a callback returns.
     */
    SharedPreferences.Editor mEditor;
    /**
     * mConfirm and mBackToClose stay null until the first onResume. The click and back handlers
     * unbox them, which works because onResume always runs before the user can touch the screen.
     * mCollector marks a first back press still inside its two-second window. mRated and mNewApp
     * are snapshots taken once in onCreate.
     */
    Boolean mConfirm, mBackToClose, mRated, mNewApp, mCollector;
    /**
     * Both are boxed Integers, so the launch check below compares them with equals rather than ==.
     */
    Integer mLaunchCount, mLaunchesNumberUntilPrompt = 5; //il numero di volte che l'app deve essere avvita prima di chiedere una valutazione
    /**
     * The toast last shown through the Toast helper, kept so the next message can cancel it.
     */
    private Toast mToast;

    /**
     * Order matters here. The root check starts before any dialog is built, and the launch counter
     * is bumped on every creation, including recreation after a configuration change. Button
     * listeners are attached last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated first, otherwise every findViewById below returns null.
        setContentView(R.layout.activity_main);

        // RICONOSCIMENTO PULSANTI (RECOGNITION)
        POWER_OFF = findViewById(R.id.button);
        REBOOT = findViewById(R.id.button2);
        HOT_REBOOT = findViewById(R.id.button3);
        RECOVERY = findViewById(R.id.button4);
        DOWNLOAD = findViewById(R.id.button5);
        SAFE = findViewById(R.id.button6);
        SYSTEMUI = findViewById(R.id.button7);
        BATTERY_INFO = findViewById(R.id.button8);
        DEVICE_INFO = findViewById(R.id.button9);
        // No back press is pending at start; onBackPressed sets this flag and a delayed task
        // clears it.
        mCollector = false;

        // PREFERENZE (PREFERENCES)
        SP = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The editor is taken once here and shared by every dialog callback below.
        mEditor = SP.edit();

        // CONTROLLO PERMESSI ROOT (ROOT PERMISSIONS CHECK)
        new RootAccess().execute();

        // FINESTRA NUOVA APP (MOSTRATA FINCHE' NON SI RISPONDE)
        // NEW APP DIALOG (SHOWN UNTIL ANSWERED)
        mNewApp = SP.getBoolean("new_app", true);
        // Shown on every launch until one button is pressed. Both buttons write new_app=false. The
        // dialog cannot be cancelled with back or an outside touch, so it can only be closed by
        // recording an answer.
        if (mNewApp) {
            new MaterialDialog.Builder(this)
                    .iconRes(R.mipmap.md5_checker)
                    .title(getString(R.string.md5_checker_dialog_title))
                    .content(getString(R.string.md5_checker_dialog_message))
                    .theme(Theme.LIGHT)
                    .positiveText(getString(R.string.play_store_button))
                    .negativeText(getString(R.string.no_thanks_button))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The flag is saved before the store is opened, so the answer is kept
                            // whichever intent succeeds.
                            mEditor.putBoolean("new_app", false).apply();
                            try {
                                // Tries the market: scheme first. If no installed activity handles
                                // it, ActivityNotFoundException sends the user to the https store
                                // page instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meldania.md5checker")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.meldania.md5checker")));
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Declining is stored the same way as accepting, so the prompt does
                            // not return.
                            mEditor.putBoolean("new_app", false).apply();
                        }
                    })
                    .positiveColor(Color.parseColor("#007cb6"))
                    .negativeColor(Color.parseColor("#007cb6"))
                    .neutralColor(Color.parseColor("#007cb6"))
                    .buttonRippleColor(Color.parseColor("#bfbfbf"))
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .show();
        }

        // RECUPERA INFORMAZIONI DALLE PREFERENZE
        // RETRIEVE INFORMATION FROM PREFERENCES
        mRated = SP.getBoolean("rated", false);
        // Counts launches. A stored 4 becomes 5 here and is written back; with
        // mLaunchesNumberUntilPrompt at 5 and rated still false, the rate dialog below opens. Only
        // an exact match triggers it.
        mLaunchCount = SP.getInt("launchCount", 0) + 1;
        mEditor.putInt("launchCount", mLaunchCount).apply();

        // FINESTRA VALUTAZIONE
        // RATE DIALOG
        if (mLaunchCount.equals(mLaunchesNumberUntilPrompt) && !mRated) {
            // Every button dismisses this dialog, and the dismiss listener resets launchCount to
            // 0. So Later prompts again after five more launches, while Rate and No thanks also
            // set rated=true, which stops the prompt for good.
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.rate_dialog_title))
                    .iconRes(R.mipmap.ic_launcher)
                    .content(getString(R.string.rate_dialog_message))
                    .theme(Theme.LIGHT)
                    .positiveText(getString(R.string.rate_button))
                    .neutralText(getString(R.string.later_button))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            // Saved before leaving for the store, so a rating attempt counts even
                            // if the store page is closed at once.
                            mEditor.putBoolean("rated", true).apply();
                            try {
                                // getPackageName() points the store link at this app's own
                                // listing. The catch falls back to the web page when no market:
                                // handler is installed.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                    })
                    .negativeText(getString(R.string.no_thanks_button))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            // No thanks is recorded the same way as rating, so this dialog never
                            // shows again.
                            mEditor.putBoolean("rated", true).apply();
                        }
                    })
                    .dismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Runs after any of the three buttons, since each one dismisses the
                            // dialog. It resets the stored count only; the in-memory mLaunchCount
                            // keeps its value for this session.
                            mEditor.putInt("launchCount", 0).apply();
                        }
                    })
                    .buttonsGravity(GravityEnum.CENTER)
                    .positiveColor(Color.parseColor("#007cb6"))
                    .negativeColor(Color.parseColor("#007cb6"))
                    .neutralColor(Color.parseColor("#007cb6"))
                    .buttonRippleColor(Color.parseColor("#bfbfbf"))
                    .cancelable(false)
                    .canceledOnTouchOutside(false)
                    .show();
        }

        // LAYOUT PULSANTI
        // BUTTON LAYOUT

        // SPEGNI TELEFONO (TURN OFF PHONE)
        POWER_OFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mConfirm comes from the confirm preference loaded in onResume. When true, the
                // command runs only from the dialog's positive button; when false, it runs at once
                // on this click.
                if (mConfirm) {
                    // The dialog can still be closed with back, but not by an outside touch;
                    // closing it runs nothing.
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(getString(R.string.power_off))
                            .content(getString(R.string.power_off_message))
                            .positiveText(getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    try {
                                        // getShell(true) asks RootTools for a root shell, and add
                                        // hands it command id 0 holding reboot -p, which powers
                                        // the device off.
                                        RootTools.getShell(true).add(new Command(0, "reboot -p"));
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        // A timeout opening the shell, refused root, or an I/O
                                        // error is only printed to stderr; the user sees no
                                        // message.
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .negativeText(getString(R.string.negative_button))
                            .canceledOnTouchOutside(false)
                            .show();
                } else {
                    try {
                        RootTools.getShell(true).add(new Command(0, "reboot -p"));
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Gives press feedback by drawing a border on ACTION_DOWN and clearing it on ACTION_UP or
        // ACTION_CANCEL. CANCEL is needed because a gesture that is intercepted never delivers UP,
        // which would leave the border drawn.
        POWER_OFF.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent action) {
                switch (action.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        POWER_OFF.setBorderColor(getResources().getColor(R.color.colorButtonBorder));
                        break;
                    case MotionEvent.ACTION_UP:
                        POWER_OFF.setBorderColor(Color.TRANSPARENT);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        POWER_OFF.setBorderColor(Color.TRANSPARENT);
                        break;
                }
                // Returning false leaves the event unconsumed, so the button still handles the
                // touch and the click listener above fires.
                return false;
            }
        });

        // NORMAL REBOOT
        REBOOT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same confirm-or-run-now split as power off, with a plain reboot.
                if (mConfirm) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(getString(R.string.reboot))
                            .content(getString(R.string.reboot_message))
                            .positiveText(getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    try {
                                        // A plain reboot with no target, run through the same root
                                        // shell path as power off.
                                        RootTools.getShell(true).add(new Command(0, "reboot"));
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .negativeText(getString(R.string.negative_button))
                            .canceledOnTouchOutside(false)
                            .show();
                } else {
                    try {
                        RootTools.getShell(true).add(new Command(0, "reboot"));
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Same border feedback as the power-off button. Any change to the pattern has to be
        // repeated in each of the nine copies.
        REBOOT.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent action) {
                switch (action.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        REBOOT.setBorderColor(getResources().getColor(R.color.colorButtonBorder));
                        break;
                    case MotionEvent.ACTION_UP:
                        REBOOT.setBorderColor(Color.TRANSPARENT);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        REBOOT.setBorderColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        // HOT REBOOT
        HOT_REBOOT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same confirm split; only the shell command differs.
                if (mConfirm) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(getString(R.string.hot_reboot))
                            .content(getString(R.string.hot_reboot_message))
                            .positiveText(getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    try {
                                        // setprop ctl.restart zygote asks init to restart the
                                        // zygote service. This restarts the Android runtime and
                                        // its apps without a full device reboot.
                                        RootTools.getShell(true).add(new Command(0, "setprop ctl.restart zygote"));
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .negativeText(getString(R.string.negative_button))
                            .canceledOnTouchOutside(false)
                            .show();
                } else {
                    try {
                        RootTools.getShell(true).add(new Command(0, "setprop ctl.restart zygote"));
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        HOT_REBOOT.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent action) {
                switch (action.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        HOT_REBOOT.setBorderColor(getResources().getColor(R.color.colorButtonBorder));
                        break;
                    case MotionEvent.ACTION_UP:
                        HOT_REBOOT.setBorderColor(Color.TRANSPARENT);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        HOT_REBOOT.setBorderColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        // RECOVERY
        RECOVERY.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same confirm split; the command reboots into the recovery target.
                if (mConfirm) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(getString(R.string.recovery_mode))
                            .content(getString(R.string.recovery_mode_message))
                            .positiveText(getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    try {
                                        // reboot recovery passes recovery as the reboot target
                                        // string.
                                        RootTools.getShell(true).add(new Command(0, "reboot recovery"));
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .negativeText(getString(R.string.negative_button))
                            .canceledOnTouchOutside(false)
                            .show();
                } else {
                    try {
                        RootTools.getShell(true).add(new Command(0, "reboot recovery"));
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        RECOVERY.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent action) {
                switch (action.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        RECOVERY.setBorderColor(getResources().getColor(R.color.colorButtonBorder));
                        break;
                    case MotionEvent.ACTION_UP:
                        RECOVERY.setBorderColor(Color.TRANSPARENT);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        RECOVERY.setBorderColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        // DOWNLOAD
        DOWNLOAD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same confirm split; the command reboots into the download target.
                if (mConfirm) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(getString(R.string.download_mode))
                            .content(getString(R.string.download_mode_message))
                            .positiveText(getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    try {
                                        // reboot download passes download as the reboot target
                                        // string, run through the same root shell path.
                                        RootTools.getShell(true).add(new Command(0, "reboot download"));
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .negativeText(getString(R.string.negative_button))
                            .canceledOnTouchOutside(false)
                            .show();
                } else {
                    try {
                        RootTools.getShell(true).add(new Command(0, "reboot download"));
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        DOWNLOAD.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent action) {
                switch (action.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        DOWNLOAD.setBorderColor(getResources().getColor(R.color.colorButtonBorder));
                        break;
                    case MotionEvent.ACTION_UP:
                        DOWNLOAD.setBorderColor(Color.TRANSPARENT);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        DOWNLOAD.setBorderColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        // SAFE MODE
        SAFE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same confirm split as the other shell buttons.
                if (mConfirm) {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(getString(R.string.safe_mode))
                            .content(getString(R.string.safe_mode_message))
                            .positiveText(getString(R.string.positive_button))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                    try {
                                        // Sets the persistent safe-mode property, then restarts
                                        // zygote. The && lets the restart run only when setprop
                                        // exits successfully, and the persist. prefix keeps the
                                        // property across the restart.
                                        RootTools.getShell(true).add(new Command(0, "setprop persist.sys.safemode 1 && setprop ctl.restart zygote"));
                                    } catch (TimeoutException | RootDeniedException | IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .negativeText(getString(R.string.negative_button))
                            .canceledOnTouchOutside(false)
                            .show();
                } else {
                    try {
                        RootTools.getShell(true).add(new Command(0, "setprop persist.sys.safemode 1 && setprop ctl.restart zygote"));
                    } catch (TimeoutException | RootDeniedException | IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        SAFE.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent action) {
                switch (action.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        SAFE.setBorderColor(getResources().getColor(R.color.colorButtonBorder));
                        break;
                    case MotionEvent.ACTION_UP:
                        SAFE.setBorderColor(Color.TRANSPARENT);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        SAFE.setBorderColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        // RESTART SYSTEMUI
        SYSTEMUI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This action is gated on BusyboxChecker. When busybox is missing, it returns
                // false at once and its own dialog replaces the action.
                if (BusyboxChecker()) {
                    if (mConfirm) {
                        new MaterialDialog.Builder(MainActivity.this)
                                .title(getString(R.string.restart_systemui))
                                .content(getString(R.string.restart_systemui_message))
                                .positiveText(getString(R.string.positive_button))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        // Runs on the UI thread inside the dialog callback. The
                                        // call's result is not checked here, so nothing tells the
                                        // user whether the process was killed.
                                        RootTools.killProcess("com.android.systemui");
                                    }
                                })
                                .negativeText(getString(R.string.negative_button))
                                .canceledOnTouchOutside(false)
                                .show();
                    } else {
                        // Same kill without a dialog when confirmation is off.
                        RootTools.killProcess("com.android.systemui");
                    }
                }
            }
        });
        SYSTEMUI.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent action) {
                switch (action.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        SYSTEMUI.setBorderColor(getResources().getColor(R.color.colorButtonBorder));
                        break;
                    case MotionEvent.ACTION_UP:
                        SYSTEMUI.setBorderColor(Color.TRANSPARENT);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        SYSTEMUI.setBorderColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        // STATO BATTERIA
        // BATTERY STATUS
        BATTERY_INFO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the battery screen. Unlike the shell buttons, this needs no root, busybox
                // or confirmation.
                startActivity(new Intent(MainActivity.this, BatteryInfoActivity.class));
            }
        });
        BATTERY_INFO.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent action) {
                switch (action.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        BATTERY_INFO.setBorderColor(getResources().getColor(R.color.colorButtonBorder));
                        break;
                    case MotionEvent.ACTION_UP:
                        BATTERY_INFO.setBorderColor(Color.TRANSPARENT);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        BATTERY_INFO.setBorderColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });

        // INFORMAZIONI DISPOSITIVO
        // DEVICE INFORMATION
        DEVICE_INFO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the device-info screen the same way, with no root or confirmation step.
                startActivity(new Intent(MainActivity.this, DeviceInfoActivity.class));
            }
        });
        DEVICE_INFO.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent action) {
                switch (action.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        DEVICE_INFO.setBorderColor(getResources().getColor(R.color.colorButtonBorder));
                        break;
                    case MotionEvent.ACTION_UP:
                        DEVICE_INFO.setBorderColor(Color.TRANSPARENT);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        DEVICE_INFO.setBorderColor(Color.TRANSPARENT);
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume rather than once in onCreate, so a toggle changed on another screen
        // applies as soon as this one returns to the front. Both default to true.
        mConfirm = SP.getBoolean("confirm", true);
        mBackToClose = SP.getBoolean("back_to_close", true);
    }

    @Override
    public void onBackPressed() {
        // With back_to_close on, the first press only arms mCollector and shows a hint. A second
        // press within 2000 ms reaches the default handler: a press at 0 s arms it, and a press at
        // 1.5 s exits. A press at 2.5 s finds the flag cleared and arms it again.
        if (mBackToClose) {
            if (mCollector) {
                super.onBackPressed();
            } else {
                mCollector = true;
                android.widget.Toast.makeText(this, getString(R.string.back_to_close_message), android.widget.Toast.LENGTH_SHORT).show();
                // The Handler is created on the main thread, so the reset also runs there and
                // mCollector is only touched from that thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCollector = false;
                    }
                }, 2000);
            }
        } else {
            // With back_to_close off, one press finishes this activity and every activity below it
            // in the same task.
            finishAffinity();
        }
    }

    /**
     * Cancels the previous toast before showing the new one, so rapid messages replace each other
     * instead of queueing. Every message uses LENGTH_LONG.
     */
    private void Toast(String string) {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        mToast = android.widget.Toast.makeText(this, string, android.widget.Toast.LENGTH_LONG);
        mToast.show();
    }

    //CONFIGURA LA LINGUA
    //SETS THE LANGUAGE
    public void setLocale(String lang) {

        // Builds a Locale from the given language code only, with no country part.
        Locale myLocale = new Locale(lang);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // Pushes the new locale into the app's Resources. Strings looked up afterwards use it, but
        // views already built keep their text until the activity is recreated, and nothing here
        // saves the choice.
        res.updateConfiguration(conf, dm);
    }

    // CONTROLLO BUSYBOX
    // BUSYBOX CHECK
    public boolean BusyboxChecker() {
        // Returns false at once when busybox is missing; the dialog is only shown, and the method
        // does not wait for the user. The dialog's OK button opens the busybox store listing, with
        // the same web fallback as elsewhere, then closes the task with finishAffinity. If the
        // dialog is dismissed without pressing OK, the app stays open and the caller simply skips
        // its action.
        boolean mBusybox = true;
        if (!RootTools.isBusyboxAvailable()) {
            mBusybox = false;
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.install_busybox_title))
                    .content(getString(R.string.install_busybox_message))
                    .positiveText(getString(R.string.ok_button))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "stericson.busybox")));
                                finishAffinity();
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "stericson.busybox")));
                                finishAffinity();
                            }
                        }
                    })
                    .canceledOnTouchOutside(false)
                    .show();
        }
        return mBusybox;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Hides the locale item right after inflation; the rest of menu_main stays visible.
        menu.findItem(R.id.locale).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens as a new activity on top. When it closes, onResume here reloads the
        // confirm and back_to_close values.
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.locale:
                // recreate() rebuilds the activity so resources are reloaded with the current
                // configuration, which is how a setLocale change would become visible.
                recreate();
                break;
        }
        // Returning true marks every selection as handled, including ids the switch does not list.
        return true;
    }

    /**
     * Root check kept off the UI thread. onPreExecute and onPostExecute run on the main thread and
     * swap layout visibility, while doInBackground makes the root request, which may wait on the
     * user's answer to a su prompt.
     */
    public class RootAccess extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Puts the panels in their checking state: relativeLayout2 shown, relativeLayout3
            // hidden, until onPostExecute swaps them.
            findViewById(R.id.relativeLayout2).setVisibility(View.VISIBLE);
            findViewById(R.id.relativeLayout3).setVisibility(View.GONE);
        }

        @Override
        protected Boolean doInBackground(String... mRoot) {
            // RootTools.isAccessGiven requests root and reports whether it was granted. The result
            // is autoboxed into the Boolean that onPostExecute receives.
            return RootTools.isAccessGiven();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On denial, relativeLayout is hidden. After 500 ms, a dialog that cannot be cancelled
            // offers only Close, and Close ends the task with finishAffinity, so the screen cannot
            // be used without root.
            if (!result) {
                findViewById(R.id.relativeLayout).setVisibility(View.GONE);
                // The handler is created on the main thread, so the delayed dialog is also built
                // there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder(MainActivity.this)
                                .title(getString(R.string.no_root_access_dialog_title))
                                .content(getString(R.string.no_root_access_dialog_message))
                                .positiveText(getString(R.string.close_button))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        finishAffinity();
                                    }
                                })
                                .cancelable(false)
                                .canceledOnTouchOutside(false)
                                .show();
                    }
                }, 500);
            } else {
                // Root granted: the panels swap, relativeLayout2 is hidden and relativeLayout3 is
                // shown.
                findViewById(R.id.relativeLayout2).setVisibility(View.GONE);
                findViewById(R.id.relativeLayout3).setVisibility(View.VISIBLE);
            }
        }
    }
}
