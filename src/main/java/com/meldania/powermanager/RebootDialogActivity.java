/*
 * Shows a root-only power menu whose list entries run shell commands to power off, reboot, hot
 * reboot, reach recovery, download or safe mode, or kill the system UI process. The activity
 * starts a RootAccess task, which shows a progress dialog and checks root on a background thread.
 * Back on the main thread it either adds RebootDialogFragment under the tag "reboot_dialog" or,
 * half a second later, shows a no-root dialog whose only button closes the task.
 * RebootDialogFragment keeps a launch counter and settings in default shared preferences, and may
 * stack the rating and new-app prompts on top of itself; when the list fragment detaches, the
 * activity finishes.
 */
package com.meldania.powermanager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.stericson.RootShell.exceptions.RootDeniedException;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * The lint warning about editors that are never committed is muted because the dialogs below take
 * an editor in onCreateDialog and call apply() on it later, inside button callbacks.
 */
@SuppressLint("CommitPrefEdits")
public class RebootDialogActivity extends AppCompatActivity {

    /**
     * Set only when onCreate starts a check. It stays null when a restored list made the check
     * unnecessary, which is why onDestroy tests it before use.
     */
    RootAccess mRootAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Root is checked off the main thread. The reboot list appears only once access is
        // confirmed. A list restored after recreation is kept, so the check runs only without one.
        if (getFragmentManager().findFragmentByTag("reboot_dialog") == null) {
            // A fresh task is created each time because an AsyncTask instance can be executed only
            // once.
            mRootAccess = new RootAccess();
            // No arguments are passed; doInBackground ignores its parameters.
            mRootAccess.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A check still running is cancelled with its progress dialog, so it never adds the list
        // to this destroyed activity. A recreated activity starts its own check.
        if (mRootAccess != null) {
            // cancel(false) does not interrupt the root check already in progress, but a cancelled
            // AsyncTask delivers onCancelled instead of onPostExecute, so neither the list nor the
            // no-root dialog is shown.
            mRootAccess.cancel(false);
            // mProgress is null on platform levels below JELLY_BEAN_MR2, where onPreExecute never
            // builds it.
            if (mRootAccess.mProgress != null) mRootAccess.mProgress.dismiss();
        }
    }

    /**
     * Prompt for another store listing. Both of its buttons store "new_app" as false, which stops
     * RebootDialogFragment from adding it on later launches. Back is blocked and outside touches
     * are ignored, so only a button closes it.
     */
    public static class NewApp extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // One editor is shared by both button callbacks below. Each callback puts a single
            // value and applies it.
            final SharedPreferences.Editor mEditor = SP.edit();

            // Blocks the back key for this dialog.
            setCancelable(false);

            // show() both builds and displays the dialog. The same instance is returned, so the
            // fragment manages the dialog already on screen.
            return new MaterialDialog.Builder(getActivity())
                    .iconRes(R.mipmap.md5_checker)
                    .title(getString(R.string.md5_checker_dialog_title))
                    .content(getString(R.string.md5_checker_dialog_message))
                    .theme(Theme.LIGHT)
                    .positiveText(getString(R.string.play_store_button))
                    .negativeText(getString(R.string.no_thanks_button))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            // The flag is written before the store is opened, so the prompt is
                            // retired even if opening the listing fails.
                            mEditor.putBoolean("new_app", false).apply();

                            try {
                                // The market scheme is tried first. If no installed app handles
                                // it, ActivityNotFoundException sends the user to the web listing
                                // instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meldania.md5checker")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.meldania.md5checker")));
                            }
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            mEditor.putBoolean("new_app", false).apply();
                        }
                    })
                    .positiveColor(Color.parseColor("#007cb6"))
                    .negativeColor(Color.parseColor("#007cb6"))
                    .neutralColor(Color.parseColor("#007cb6"))
                    .buttonRippleColor(Color.parseColor("#bfbfbf"))
                    .canceledOnTouchOutside(false)
                    .show();
        }
    }

    /**
     * Rating prompt, added by RebootDialogFragment when the counted launches reach its threshold
     * and "rated" is still false. The neutral "later" button has no callback, so it only closes
     * the dialog and leaves "rated" false.
     */
    public static class RateApp extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final SharedPreferences.Editor mEditor = SP.edit();
            // The counter is reset when the prompt is created. A "later" answer therefore leads to
            // another prompt after the next five counted launches: 1, 2, 3, 4, 5.
            mEditor.putInt("launchCount", 0).apply();

            setCancelable(false);

            return new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.rate_dialog_title))
                    .iconRes(R.mipmap.ic_launcher)
                    .content(getString(R.string.rate_dialog_message))
                    .theme(Theme.LIGHT)
                    .buttonsGravity(GravityEnum.CENTER)
                    .positiveText(getString(R.string.rate_button))
                    .positiveColor(Color.parseColor("#007cb6"))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            // Rating and declining both set "rated" to true, so either one ends
                            // the prompts for good. Only "later" keeps them coming.
                            mEditor.putBoolean("rated", true).apply();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.meldania.powermanager")));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.meldania.powermanager")));
                            }
                        }
                    })
                    .negativeText(getString(R.string.no_thanks_button))
                    .negativeColor(Color.parseColor("#007cb6"))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            mEditor.putBoolean("rated", true).apply();
                        }
                    })
                    .neutralText(getString(R.string.later_button))
                    .neutralColor(Color.parseColor("#007cb6"))
                    .buttonRippleColor(Color.parseColor("#bfbfbf"))
                    .canceledOnTouchOutside(false)
                    .show();
        }
    }

    /**
     * Shown by BusyboxChecker when busybox is not found. setCancelable is not called here, so the
     * back key can still dismiss it, while outside touches are ignored.
     */
    public static class InstallBusyboxFrament extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.install_busybox_title))
                    .content(getString(R.string.install_busybox_message))
                    .positiveText(getString(R.string.ok_button))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            try {
                                // The store listing is opened first, then every activity of this
                                // task with the same affinity is closed. The power menu is gone
                                // when the user comes back.
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=stericson.busybox")));
                                getActivity().finishAffinity();
                            } catch (android.content.ActivityNotFoundException anfe) {
                                // Web fallback, used when no app handles the market scheme.
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=stericson.busybox")));
                                getActivity().finishAffinity();
                            }
                        }
                    })
                    .titleColor(Color.BLACK)
                    .contentColor(Color.BLACK)
                    .backgroundColor(Color.WHITE)
                    .positiveColor(Color.parseColor("#007cb6"))
                    .buttonRippleColor(Color.parseColor("#bfbfbf"))
                    .canceledOnTouchOutside(false)
                    .show();
        }
    }

    /**
     * The power menu itself. It counts launches, may queue the rating and new-app prompts, and
     * builds a seven-entry list. Each entry runs a root shell command, either right away or after
     * a confirmation dialog.
     */
    public static class RebootDialogFragment extends DialogFragment {

        SharedPreferences SP;
        /**
         * Editor taken in onCreateDialog and reused by the launch-app callback to write the
         * counter back.
         */
        SharedPreferences.Editor mEditor;
        /**
         * From "back_to_close_popup", default true. When false, the fragment is made
         * non-cancelable at the end of onCreateDialog.
         */
        Boolean mBackToClose;

        /**
         * Counted launches, persisted under "launchCount". Boxed, so the threshold check uses
         * equals(), which compares values.
         */
        Integer mLaunchCount;
        /**
         * Number of counted launches at which the rating prompt appears.
         */
        Integer mLaunchesNumberUntilPrompt = 5;
        Boolean mNewApp;
        /**
         * From "rated", default false. Once true, the rating prompt is never added.
         */
        Boolean mRated;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
            mEditor = SP.edit();
            mBackToClose = SP.getBoolean("back_to_close_popup", true);
            mRated = SP.getBoolean("rated", false);
            mLaunchCount = SP.getInt("launchCount", 0);
            // Each created list counts as one launch. A stored 4 becomes 5 and is written back at
            // once with apply().
            mLaunchCount += 1;
            mEditor.putInt("launchCount", mLaunchCount).apply();
            // Exact equality fires the prompt once per pass. RateApp then resets the counter to 0,
            // so the next pass starts over from 1.
            if (mLaunchCount.equals(mLaunchesNumberUntilPrompt) && !mRated) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(new RateApp(), "rate_app");
                // commitAllowingStateLoss lets the transaction commit even after state has been
                // saved. The added prompt can be lost in that case, but no IllegalStateException
                // is thrown.
                ft.commitAllowingStateLoss();
            }

            // "new_app" defaults to true, so this dialog appears on every launch until one of its
            // buttons stores false. A recreated list finds this dialog already restored.
            mNewApp = SP.getBoolean("new_app", true);
            if (mNewApp && savedInstanceState == null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(new NewApp(), "new_app");
                ft.commitAllowingStateLoss();
            }

            // Final so the list callback can read it. Default true, which puts a confirmation
            // dialog in front of every command.
            final Boolean mConfirm = SP.getBoolean("confirm", true);

            MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new
                    ContextThemeWrapper(getActivity(), R.style.DialogTheme));
            // Rows are added in the order the switch below indexes them: 0 power off, 1 reboot, 2
            // hot reboot, 3 recovery, 4 download, 5 safe mode, 6 restart system UI. Inserting or
            // reordering a row means renumbering the cases.
            adapter.add(new MaterialSimpleListItem.Builder(getActivity())
                    .content(getString(R.string.power_off))
                    .backgroundColor(Color.WHITE)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(getActivity())
                    .content(getString(R.string.reboot))
                    .backgroundColor(Color.WHITE)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(getActivity())
                    .content(getString(R.string.hot_reboot))
                    .backgroundColor(Color.WHITE)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(getActivity())
                    .content(getString(R.string.recovery_mode))
                    .backgroundColor(Color.WHITE)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(getActivity())
                    .content(getString(R.string.download_mode))
                    .backgroundColor(Color.WHITE)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(getActivity())
                    .content(getString(R.string.safe_mode))
                    .backgroundColor(Color.WHITE)
                    .build());
            adapter.add(new MaterialSimpleListItem.Builder(getActivity())
                    .content(getString(R.string.restart_systemui))
                    .backgroundColor(Color.WHITE)
                    .build());

            // build() rather than show(), because DialogFragment shows the returned dialog itself.
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(getString(R.string.app_name))
                    .iconRes(R.mipmap.ic_launcher)
                    .theme(Theme.LIGHT)
                    .contentColor(Color.BLACK)
                    .buttonsGravity(GravityEnum.CENTER)
                    .positiveText(getString(R.string.cancel_button))
                    .positiveColor(Color.parseColor("#007cb6"))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            // The button labelled cancel closes every activity of this task with
                            // the same affinity, and with it the power menu.
                            getActivity().finishAffinity();
                        }
                    })
                    .negativeText(getString(R.string.launch_app_button))
                    .negativeColor(Color.parseColor("#007cb6"))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                            // The list is dismissed before the main app is opened, and this
                            // detaches the fragment.
                            getDialog().dismiss();
                            Intent mIntent = new Intent(getActivity(), MainActivity.class);
                            // Opening the main app does not count as a launch of this dialog
                            mLaunchCount = SP.getInt("launchCount", 0);
                            mLaunchCount -= 1;
                            mEditor.putInt("launchCount", mLaunchCount).apply();
                            // finishAffinity only schedules the activities to close, so the
                            // activity can still start MainActivity on the next line.
                            getActivity().finishAffinity();
                            getActivity().startActivity(mIntent);
                        }
                    })
                    .buttonRippleColor(Color.parseColor("#bfbfbf"))
                    .adapter(adapter, new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, final int which, CharSequence text) {
                            switch (which) {
                                case 0:
                                    // With confirmation on, the command runs only from the nested
                                    // dialog's positive button. Its negative button just closes
                                    // that dialog, and the list stays open.
                                    if (mConfirm) {
                                        new MaterialDialog.Builder(getActivity())
                                                .title(getString(R.string.power_off))
                                                .content(getString(R.string.power_off_message))
                                                .positiveText(getString(R.string.positive_button))
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                                        try {
                                                            // getShell(true) opens or reuses a root shell, and
                                                            // add queues the command with id 0. Failing to get
                                                            // the shell (timeout, denied root, I/O) is only
                                                            // printed to the log, and the user sees nothing.
                                                            RootTools.getShell(true).add(new Command(0, "reboot -p"));
                                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                })
                                                .negativeText(getString(R.string.negative_button))
                                                .titleColor(Color.BLACK)
                                                .contentColor(Color.BLACK)
                                                .backgroundColor(Color.WHITE)
                                                .positiveColor(Color.parseColor("#007cb6"))
                                                .negativeColor(Color.parseColor("#007cb6"))
                                                .buttonRippleColor(Color.parseColor("#bfbfbf"))
                                                .canceledOnTouchOutside(false)
                                                .show();
                                    } else {
                                        // Without confirmation, the task is closed before the
                                        // power-off command is queued.
                                        getActivity().finishAffinity();
                                        try {
                                            RootTools.getShell(true).add(new Command(0, "reboot -p"));
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case 1:
                                    if (mConfirm) {
                                        new MaterialDialog.Builder(getActivity())
                                                .title(getString(R.string.reboot))
                                                .content(getString(R.string.reboot_message))
                                                .positiveText(getString(R.string.positive_button))
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                                        try {
                                                            // Same pattern as power off, with a plain reboot
                                                            // command.
                                                            RootTools.getShell(true).add(new Command(0, "reboot"));
                                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                })
                                                .negativeText(getString(R.string.negative_button))
                                                .titleColor(Color.BLACK)
                                                .contentColor(Color.BLACK)
                                                .backgroundColor(Color.WHITE)
                                                .positiveColor(Color.parseColor("#007cb6"))
                                                .negativeColor(Color.parseColor("#007cb6"))
                                                .buttonRippleColor(Color.parseColor("#bfbfbf"))
                                                .canceledOnTouchOutside(false)
                                                .show();
                                    } else {
                                        // The task is closed first, then the reboot is queued.
                                        getActivity().finishAffinity();
                                        try {
                                            RootTools.getShell(true).add(new Command(0, "reboot"));
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case 2:
                                    if (mConfirm) {
                                        new MaterialDialog.Builder(getActivity())
                                                .title(getString(R.string.hot_reboot))
                                                .content(getString(R.string.hot_reboot_message))
                                                .positiveText(getString(R.string.positive_button))
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                                        try {
                                                            // Setting ctl.restart to zygote asks init to restart
                                                            // zygote, which restarts the Android runtime without
                                                            // rebooting the kernel.
                                                            RootTools.getShell(true).add(new Command(0, "setprop ctl.restart zygote"));
                                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                })
                                                .negativeText(getString(R.string.negative_button))
                                                .titleColor(Color.BLACK)
                                                .contentColor(Color.BLACK)
                                                .backgroundColor(Color.WHITE)
                                                .positiveColor(Color.parseColor("#007cb6"))
                                                .negativeColor(Color.parseColor("#007cb6"))
                                                .buttonRippleColor(Color.parseColor("#bfbfbf"))
                                                .canceledOnTouchOutside(false)
                                                .show();
                                    } else {
                                        // The task is closed first, then zygote is restarted.
                                        getActivity().finishAffinity();
                                        try {
                                            RootTools.getShell(true).add(new Command(0, "setprop ctl.restart zygote"));
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case 3:
                                    if (mConfirm) {
                                        new MaterialDialog.Builder(getActivity())
                                                .title(getString(R.string.recovery_mode))
                                                .content(getString(R.string.recovery_mode_message))
                                                .positiveText(getString(R.string.positive_button))
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                                        try {
                                                            // Reboots into recovery.
                                                            RootTools.getShell(true).add(new Command(0, "reboot recovery"));
                                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                })
                                                .negativeText(getString(R.string.negative_button))
                                                .titleColor(Color.BLACK)
                                                .contentColor(Color.BLACK)
                                                .backgroundColor(Color.WHITE)
                                                .positiveColor(Color.parseColor("#007cb6"))
                                                .negativeColor(Color.parseColor("#007cb6"))
                                                .buttonRippleColor(Color.parseColor("#bfbfbf"))
                                                .canceledOnTouchOutside(false)
                                                .show();
                                    } else {
                                        // The task is closed first, then the recovery reboot is
                                        // queued.
                                        getActivity().finishAffinity();
                                        try {
                                            RootTools.getShell(true).add(new Command(0, "reboot recovery"));
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case 4:
                                    if (mConfirm) {
                                        new MaterialDialog.Builder(getActivity())
                                                .title(getString(R.string.download_mode))
                                                .content(getString(R.string.download_mode_message))
                                                .positiveText(getString(R.string.positive_button))
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                                        try {
                                                            // Reboots with the download argument, which the
                                                            // device's bootloader interprets.
                                                            RootTools.getShell(true).add(new Command(0, "reboot download"));
                                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                })
                                                .negativeText(getString(R.string.negative_button))
                                                .titleColor(Color.BLACK)
                                                .contentColor(Color.BLACK)
                                                .backgroundColor(Color.WHITE)
                                                .positiveColor(Color.parseColor("#007cb6"))
                                                .negativeColor(Color.parseColor("#007cb6"))
                                                .buttonRippleColor(Color.parseColor("#bfbfbf"))
                                                .canceledOnTouchOutside(false)
                                                .show();
                                    } else {
                                        // The task is closed first, then the download-mode reboot
                                        // is queued.
                                        getActivity().finishAffinity();
                                        try {
                                            RootTools.getShell(true).add(new Command(0, "reboot download"));
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case 5:
                                    if (mConfirm) {
                                        new MaterialDialog.Builder(getActivity())
                                                .title(getString(R.string.safe_mode))
                                                .content(getString(R.string.safe_mode_message))
                                                .positiveText(getString(R.string.positive_button))
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                                        try {
                                                            // The shell's && runs the zygote restart only if
                                                            // setting persist.sys.safemode to 1 succeeded.
                                                            RootTools.getShell(true).add(new Command(0, "setprop persist.sys.safemode 1 && setprop ctl.restart zygote"));
                                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                })
                                                .negativeText(getString(R.string.negative_button))
                                                .titleColor(Color.BLACK)
                                                .contentColor(Color.BLACK)
                                                .backgroundColor(Color.WHITE)
                                                .positiveColor(Color.parseColor("#007cb6"))
                                                .negativeColor(Color.parseColor("#007cb6"))
                                                .buttonRippleColor(Color.parseColor("#bfbfbf"))
                                                .canceledOnTouchOutside(false)
                                                .show();
                                    } else {
                                        // The task is closed first, then the safe-mode commands
                                        // are queued.
                                        getActivity().finishAffinity();
                                        try {
                                            RootTools.getShell(true).add(new Command(0, "setprop persist.sys.safemode 1 && setprop ctl.restart zygote"));
                                        } catch (TimeoutException | RootDeniedException | IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case 6:
                                    // Only this entry depends on busybox. When it is missing,
                                    // BusyboxChecker has already added the install prompt, and
                                    // nothing else happens.
                                    if (BusyboxChecker()) {
                                        if (mConfirm) {
                                            new MaterialDialog.Builder(getActivity())
                                                    .title(getString(R.string.restart_systemui))
                                                    .content(getString(R.string.restart_systemui_message))
                                                    .positiveText(getString(R.string.positive_button))
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                                            // Here the task is closed before the process is
                                                            // killed, just as in the path without confirmation.
                                                            getActivity().finishAffinity();
                                                            // The process is addressed by the name
                                                            // com.android.systemui through RootTools.
                                                            RootTools.killProcess("com.android.systemui");
                                                        }
                                                    })
                                                    .negativeText(getString(R.string.negative_button))
                                                    .titleColor(Color.BLACK)
                                                    .contentColor(Color.BLACK)
                                                    .backgroundColor(Color.WHITE)
                                                    .positiveColor(Color.parseColor("#007cb6"))
                                                    .negativeColor(Color.parseColor("#007cb6"))
                                                    .buttonRippleColor(Color.parseColor("#bfbfbf"))
                                                    .canceledOnTouchOutside(false)
                                                    .show();
                                        } else {
                                            getActivity().finishAffinity();
                                            RootTools.killProcess("com.android.systemui");
                                        }
                                    }
                                    break;
                            }
                        }
                    })
                    .build();

            // With back_to_close_popup off, the back key no longer dismisses the list.
            if (!mBackToClose) setCancelable(false);

            return dialog;

        }

        @Override
        public void onDetach() {
            super.onDetach();
            // However the list goes away, the host activity finishes with it. This relies on
            // getActivity() still returning the host during onDetach.
            getActivity().finish();
        }

        /**
         * Returns true when RootTools reports busybox available. Otherwise it adds the install
         * prompt and returns false, so the caller must skip its command.
         */
        public boolean BusyboxChecker() {
            boolean mBusyboxAvailability = false;

            if (!RootTools.isBusyboxAvailable()) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // The install prompt is committed allowing state loss, so it may be dropped rather
                // than throw if state is already saved.
                ft.add(new InstallBusyboxFrament(), "install_busybox").commitAllowingStateLoss();
            } else {
                mBusyboxAvailability = true;
            }
            return mBusyboxAvailability;
        }
    }

    /**
     * Inner, not static, so it can reach the activity for its dialogs and fragment manager.
     * onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a worker
     * thread.
     */
    public class RootAccess extends AsyncTask<String, String, Boolean> {

        /**
         * Progress dialog for the root check. It is never built below JELLY_BEAN_MR2, so every use
         * checks it for null.
         */
        MaterialDialog mProgress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                mProgress = new MaterialDialog.Builder(RebootDialogActivity.this)
                        .content(getString(R.string.acquiring_root_access))
                        .progress(true, 0)
                        .contentColor(Color.BLACK)
                        .widgetColorRes(R.color.colorPrimary)
                        .backgroundColor(Color.WHITE)
                        .cancelable(false)
                        .canceledOnTouchOutside(false)
                        .show();
        }

        @Override
        protected Boolean doInBackground(String... mRoot) {
            // The root check runs here, off the main thread. The String parameters are unused.
            return RootTools.isAccessGiven();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Dismissed only if it exists and is still showing. Below JELLY_BEAN_MR2 there is
            // none.
            if (mProgress != null && mProgress.isShowing()) mProgress.dismiss();

            if (!result) {
                // The no-root dialog is posted 500 ms later. The Handler binds to the main looper
                // because onPostExecute runs on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new MaterialDialog.Builder(RebootDialogActivity.this)
                                .title(getString(R.string.no_root_access_dialog_title))
                                .content(getString(R.string.no_root_access_dialog_message))
                                .positiveText(getString(R.string.close_button))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                        // The dialog cannot be cancelled, so this button is the
                                        // only way out, and it closes the whole task.
                                        finishAffinity();
                                    }
                                })
                                .titleColor(Color.BLACK)
                                .contentColor(Color.BLACK)
                                .backgroundColor(Color.WHITE)
                                .positiveColor(Color.parseColor("#007cb6"))
                                .buttonRippleColor(Color.parseColor("#bfbfbf"))
                                .cancelable(false)
                                .canceledOnTouchOutside(false)
                                .show();
                    }
                }, 500);
            } else {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // The tag must match the one onCreate looks for, or a recreated activity would run
                // the check again and stack a second list.
                ft.add(new RebootDialogFragment(), "reboot_dialog");
                ft.commitAllowingStateLoss();
            }
        }
    }

}
