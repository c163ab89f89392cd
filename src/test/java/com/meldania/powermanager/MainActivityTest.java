/*
 * Robolectric tests that drive MainActivity through its buttons, options menu, back key and
 * prompts, and check the dialogs shown, the intents started, the stored preferences and what
 * sent() reads back from the device log. Every case starts the screen through start() or
 * started(), which run the held root checks and idle the main looper before any assertion. The
 * three arrays tie each power button to its dialog title and expected command, and
 * RebootDialogActivityTest reuses TITLES and COMMANDS for its list items.
 */
package com.meldania.powermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PhoneTest {

    /**
     * ACTIONS, TITLES and COMMANDS line up by index: index 2, for example, is button3, the
     * hot_reboot title and "setprop ctl.restart zygote".
     */
    static final int[] ACTIONS = {R.id.button, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6};
    static final int[] TITLES = {R.string.power_off, R.string.reboot, R.string.hot_reboot, R.string.recovery_mode,
            R.string.download_mode, R.string.safe_mode};
    /**
     * The safe-mode entry makes two setprop calls, and sent() joins the log's lines with " && ",
     * so two recorded calls compare equal to this text.
     */
    static final String[] COMMANDS = {"reboot -p", "reboot", "setprop ctl.restart zygote", "reboot recovery",
            "reboot download", "setprop persist.sys.safemode 1 && setprop ctl.restart zygote"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same default store that SettingsActivity edits, so a value written here before a
     * start sets up that case.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Starts the screen with the new-app prompt already answered, as after its first start. */
    ActivityController<MainActivity> start() {
        // It is written before the activity is built so that its first start already finds the
        // new-app prompt answered; newAppPromptShowsUntilAnswered calls started() to keep the
        // prompt.
        prefs.edit().putBoolean("new_app", false).apply();
        return started();
    }

    ActivityController<MainActivity> started() {
        // setup() runs create, start and resume; any root check queued as an AsyncTask is held in
        // PhoneTest's list rather than run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the held checks against the su command, then idles the main looper so that their
        // results reach the views before the test looks.
        finishRootChecks();
        return controller;
    }

    /**
     * With the default su the check passes: the test expects relativeLayout2 gone and
     * relativeLayout3 shown.
     */
    @Test
    public void rootGrantedShowsTheButtonsPanel() {
        MainActivity activity = start().get();
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayout2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relativeLayout3).getVisibility());
    }

    @Test
    public void rootRefusedHidesTheScreenAndItsDialogEndsTheTask() {
        // When su is "false", the process exits at once, so Shell's first readLine gives null, add
        // throws, the constructor turns that into RootDeniedException, and RootTools.isAccessGiven
        // returns false. PhoneTest's @After puts the property back.
        System.setProperty("roottools.su", "false");
        MainActivity activity = start().get();
        assertEquals(View.GONE, activity.findViewById(R.id.relativeLayout).getVisibility());
        // Right after the check, the no-root dialog is expected not to be showing yet.
        assertNull(dialog(R.string.no_root_access_dialog_title));

        // It is expected only once the main looper's clock has moved on by 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        press(R.string.no_root_access_dialog_title, DialogAction.POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachActionAsksFirstAndRunsOnlyOnYes() throws Exception {
        MainActivity activity = start().get();
        for (int i = 0; i < ACTIONS.length; i++) {
            activity.findViewById(ACTIONS[i]).performClick();
            if (i == 0) {
                // Only the first action also checks that No sends nothing and that a second click
                // asks again.
                press(TITLES[i], DialogAction.NEGATIVE);
                activity.findViewById(ACTIONS[i]).performClick();
            }
            // sent() gives "" while the log file doesn't exist, so nothing may run before Yes.
            assertEquals("", sent());
            press(TITLES[i], DialogAction.POSITIVE);
            assertEquals(COMMANDS[i], sent());
            // Deleting the log makes the next sent() hold only the next action's command.
            log.delete();
        }
    }

    @Test
    public void confirmTurnedOffInSettingsRunsEachActionAtOnce() throws Exception {
        ActivityController<MainActivity> main = start();
        RoboMenu menu = new RoboMenu(app);
        main.get().onCreateOptionsMenu(menu);
        // The test expects the locale item to be hidden in the menu.
        assertFalse(menu.findItem(R.id.locale).isVisible());
        main.get().onOptionsItemSelected(menu.findItem(R.id.settings));
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is paused and stopped so that the later resume rereads the preferences,
        // as it would when coming back from the settings screen.
        main.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        CheckBoxPreference confirm = (CheckBoxPreference) fragment.findPreference("confirm");
        assertTrue(confirm.isChecked());
        // Unchecking the box stores confirm=false in the default SharedPreferences that the main
        // screen reads on resume.
        confirm.setChecked(false);

        // After the resume, each click is expected to run its command with no dialog at all.
        main.restart().start().resume();
        for (int i = 0; i < ACTIONS.length; i++) {
            main.get().findViewById(ACTIONS[i]).performClick();
            assertNull(dialog(TITLES[i]));
            assertEquals(COMMANDS[i], sent());
            log.delete();
        }
    }

    @Test
    public void restartSystemUiKillsItWithBusyboxAndAsksForBusyboxWithout() throws Exception {
        // The process's cmdline starts with com.android.systemui, so busybox pidof finds it by
        // that name.
        Process systemUi = startSystemUi();
        MainActivity activity = start().get();
        activity.findViewById(R.id.button7).performClick();
        assertTrue(systemUi.isAlive());
        press(R.string.restart_systemui, DialogAction.POSITIVE);
        assertTrue(systemUi.waitFor(5, TimeUnit.SECONDS));

        // A different su name makes RootTools.getShell open a new Shell, because it reuses one
        // only for the same command. Through it, the test expects "busybox true" to fail.
        System.setProperty("roottools.su", su + "-nobusybox");
        activity.findViewById(R.id.button7).performClick();
        // Without busybox the restart dialog is skipped and the install_busybox prompt is shown;
        // its Yes starts the market intent and finishes the screen.
        assertNull(dialog(R.string.restart_systemui));
        press(R.string.install_busybox_title, DialogAction.POSITIVE);
        assertEquals("market://details?id=stericson.busybox", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newAppPromptShowsUntilAnswered() {
        int title = R.string.md5_checker_dialog_title;
        // started() leaves new_app unset, so this start shows the prompt; Yes stores
        // new_app=false.
        MainActivity activity = started().get();
        press(title, DialogAction.POSITIVE);
        assertFalse(prefs.getBoolean("new_app", true));
        assertEquals("market://details?id=com.meldania.md5checker", shadowOf(activity).getNextStartedActivity().getDataString());

        // Stored preferences last across starts in one test, so new_app is set back to true to
        // test the No answer.
        prefs.edit().putBoolean("new_app", true).apply();
        started();
        press(title, DialogAction.NEGATIVE);
        assertFalse(prefs.getBoolean("new_app", true));

        // With new_app now false, a third start shows no prompt.
        started();
        assertNull(dialog(title));
    }

    @Test
    public void ratePromptShowsAtExactlyTheFifthStart() {
        int title = R.string.rate_dialog_title;
        // Worked case: from 3, the first start is expected to show no prompt and the second start
        // to show it, so the prompt comes when the count reaches five.
        prefs.edit().putInt("launchCount", 3).apply();
        start();
        // No prompt on this start, with the count taken from 3 to 4.
        assertNull(dialog(title));
        MainActivity activity = start().get();
        // Neutral (later) is expected to reset launchCount to 0 and leave rated false.
        press(title, DialogAction.NEUTRAL);
        assertFalse(prefs.getBoolean("rated", false));
        assertEquals(0, prefs.getInt("launchCount", -1));

        // From 5, the next start goes past five, and no prompt is expected.
        prefs.edit().putInt("launchCount", 5).apply();
        start();
        assertNull(dialog(title));

        prefs.edit().putInt("launchCount", 4).apply();
        activity = start().get();
        press(title, DialogAction.POSITIVE);
        assertTrue(prefs.getBoolean("rated", false));
        assertEquals(0, prefs.getInt("launchCount", -1));
        assertEquals("market://details?id=com.meldania.powermanager", shadowOf(activity).getNextStartedActivity().getDataString());

        // Resetting rated as well is needed, because the Yes answer above set it to true and a
        // rated app is expected never to be prompted again.
        prefs.edit().putBoolean("rated", false).putInt("launchCount", 4).apply();
        start();
        press(title, DialogAction.NEGATIVE);
        assertTrue(prefs.getBoolean("rated", false));
    }

    @Test
    public void backNeedsASecondPressWithinTwoSecondsUnlessTurnedOff() {
        MainActivity activity = start().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.back_to_close_message), ShadowToast.getTextOfLatestToast());
        // 2001 ms is just past the two-second window, so the next press counts as a first press
        // again and only shows the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // This press falls within the window of the one just before it, so the screen finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // With back_to_close off, a single press is expected to finish the screen.
        prefs.edit().putBoolean("back_to_close", false).apply();
        activity = start().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pressedButtonsDrawTheirBorder() {
        MainActivity activity = start().get();
        int border = activity.getResources().getColor(R.color.colorButtonBorder);
        int[] buttons = {R.id.button, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
                R.id.button7, R.id.button8, R.id.button9};
        for (int id : buttons) {
            View button = activity.findViewById(id);
            GradientDrawable background = (GradientDrawable) button.getBackground();
            // MotionEvent.obtain takes downTime 0, eventTime 0, the action, x 1, y 1 and metaState
            // 0. On a press the border is expected to turn colorButtonBorder, which is drawn on
            // FancyButton's GradientDrawable.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertEquals(border, shadowOf(background).getStrokeColor());
            // A cancel is expected to clear the border back to transparent.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
            assertEquals(Color.TRANSPARENT, shadowOf(background).getStrokeColor());
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // A full press and release is expected to leave the border transparent as well.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            assertEquals(Color.TRANSPARENT, shadowOf(background).getStrokeColor());
        }
    }

    @Test
    public void setLocaleSwitchesTheResources() {
        MainActivity activity = start().get();
        activity.setLocale("it");
        assertEquals(Locale.ITALIAN.getLanguage(), activity.getResources().getConfiguration().locale.getLanguage());
    }

    /** Clicks a button of the main screen and returns the text of the info screen that it opens. */
    String infoOpenedBy(int button, Class<? extends Activity> screen) {
        MainActivity activity = start().get();
        activity.findViewById(button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent's component must name the expected screen before that screen is built from
        // the same intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return ((TextView) Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.info)).getText().toString();
    }

    @Test
    public void batteryInfoShowsTheStickyBroadcast() {
        // Robolectric keeps this sticky intent for registerReceiver(null, ...) to return: level 42
        // of scale 100 gives 42 * 100 / 100 = 42%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        String text = infoOpenedBy(R.id.button8, BatteryInfoActivity.class);
        // BATTERY_STATUS_CHARGING indexes the battery_status array, which the test expects to read
        // "Charging" in the default locale.
        assertTrue(text, text.contains("Level: 42%\nStatus: Charging\n"));
    }

    @Test
    public void deviceInfoShowsTheModel() {
        // ShadowBuild.setModel sets Build.MODEL, which DeviceInfoActivity reads when it is
        // created.
        ShadowBuild.setModel("Test Phone 9");
        String text = infoOpenedBy(R.id.button9, DeviceInfoActivity.class);
        assertTrue(text, text.contains("Model: Test Phone 9\n"));
    }
}
