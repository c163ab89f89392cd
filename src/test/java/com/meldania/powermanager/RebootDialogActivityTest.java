/*
 * Robolectric tests for RebootDialogActivity, the power menu kept as a DialogFragment tagged
 * "reboot_dialog". They cover the progress dialog while the root check is held, the seven-item
 * list, confirmation on and off, the busybox path, recreation, the launch-app and close buttons,
 * back, and the new-app and rate prompts. Items 0 to 5 are checked against MainActivityTest's
 * TITLES and COMMANDS in the same order, and item 6 is restart SystemUI. Each start runs the held
 * root checks before asserting.
 */
package com.meldania.powermanager;

import static com.meldania.powermanager.MainActivityTest.COMMANDS;
import static com.meldania.powermanager.MainActivityTest.TITLES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RebootDialogActivityTest extends PhoneTest {

    /**
     * This store lasts across the starts in one test, so a value put here holds for each activity
     * the loop builds.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** Starts the power menu with the new-app prompt already answered, root check done. */
    RebootDialogActivity start() {
        // The value is written before the build, or the new-app prompt would show over the list.
        prefs.edit().putBoolean("new_app", false).apply();
        RebootDialogActivity activity = Robolectric.buildActivity(RebootDialogActivity.class).setup().get();
        // The list is expected only after the held root check has run.
        finishRootChecks();
        return activity;
    }

    static MaterialDialog list(RebootDialogActivity activity) {
        // The list is found through its fragment tag; if no list was shown, the lookup gives null
        // and this throws.
        return (MaterialDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("reboot_dialog")).getDialog();
    }

    static void pick(RebootDialogActivity activity, int item) {
        ListView items = list(activity).getListView();
        // performItemClick needs a row view, so one is taken from the adapter, with position and
        // id both set to item.
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        // Idling lets whatever the click posted run, such as showing the confirmation dialog or
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void progressWhileCheckingThenTheListOfSevenActions() {
        RebootDialogActivity activity = Robolectric.buildActivity(RebootDialogActivity.class).setup().get();
        // Before the checks run, the latest dialog must be the progress one with the
        // acquiring_root_access text.
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.acquiring_root_access), progress.getContentView().getText().toString());
        assertTrue(progress.isShowing());

        // Running the check is expected to dismiss the progress dialog and show the list.
        finishRootChecks();
        assertFalse(progress.isShowing());
        assertTrue(list(activity).isShowing());
        // Seven rows: the six power actions and restart SystemUI.
        assertEquals(7, list(activity).getListView().getAdapter().getCount());
    }

    @Test
    public void rootRefusedShowsTheNoRootDialogWhoseCloseEndsTheTask() {
        // "false" exits at once, so Shell's first add throws and the access check returns false.
        System.setProperty("roottools.su", "false");
        RebootDialogActivity activity = start();
        // When root is refused, no list fragment is ever added.
        assertNull(activity.getFragmentManager().findFragmentByTag("reboot_dialog"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        press(R.string.no_root_access_dialog_title, DialogAction.POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachItemAsksFirstAndSendsItsCommandOnYes() throws Exception {
        for (int i = 0; i < COMMANDS.length; i++) {
            // Each pass builds a fresh activity, because picking an item may end the previous one.
            pick(start(), i);
            assertEquals("", sent());
            press(TITLES[i], DialogAction.POSITIVE);
            assertEquals(COMMANDS[i], sent());
            log.delete();
        }
    }

    @Test
    public void withConfirmOffEachItemEndsTheTaskAndSendsItsCommand() throws Exception {
        // With confirm off, picking an item is expected to send the command and finish the task
        // with no dialog.
        prefs.edit().putBoolean("confirm", false).apply();
        for (int i = 0; i < COMMANDS.length; i++) {
            RebootDialogActivity activity = start();
            pick(activity, i);
            // The finish is expected right after the pick, before sent() reads the log.
            assertTrue(activity.isFinishing());
            assertEquals(COMMANDS[i], sent());
            log.delete();
        }
    }

    @Test
    public void systemUiItemKillsItWithBusyboxAndAsksForBusyboxWithout() throws Exception {
        Process systemUi = startSystemUi();
        // Item 6 is restart SystemUI; picking it only asks first, so the process must still be
        // alive.
        pick(start(), 6);
        assertTrue(systemUi.isAlive());
        press(R.string.restart_systemui, DialogAction.POSITIVE);
        assertTrue(systemUi.waitFor(5, TimeUnit.SECONDS));

        // Naming another su makes getShell open a new Shell, and the test expects busybox to fail
        // through it.
        System.setProperty("roottools.su", su + "-nobusybox");
        RebootDialogActivity activity = start();
        pick(activity, 6);
        // Without busybox, an install_busybox fragment is added instead of the restart
        // confirmation.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("install_busybox"));
        assertNull(dialog(R.string.restart_systemui));
    }

    static long count(RebootDialogActivity activity, Class<?> dialog) {
        // The count covers every fragment of the given class in the manager, so a duplicate left
        // after recreate would show as 2.
        return activity.getFragmentManager().getFragments().stream().filter(dialog::isInstance).count();
    }

    @Test
    public void rotatingKeepsOneListWhetherTheCheckWasDoneOrStillRunning() {
        ActivityController<RebootDialogActivity> shown = Robolectric.buildActivity(RebootDialogActivity.class).setup();
        finishRootChecks();
        shown.recreate();
        finishRootChecks();
        assertEquals(1, count(shown.get(), RebootDialogActivity.RebootDialogFragment.class));
        // new_app was never set here, so the new-app prompt shows; after recreate there must still
        // be exactly one.
        assertEquals(1, count(shown.get(), RebootDialogActivity.NewApp.class));
        // Both creations are expected to count as a launch: setup and recreate take the count from
        // 0 to 2.
        assertEquals(2, prefs.getInt("launchCount", 0));

        ActivityController<RebootDialogActivity> checking = Robolectric.buildActivity(RebootDialogActivity.class).setup();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Recreating while the check is held is expected to dismiss the old progress dialog.
        checking.recreate();
        assertFalse(progress.isShowing());
        finishRootChecks();
        // Running all the held checks, including the one started before the recreate, must still
        // leave just one list.
        assertEquals(1, count(checking.get(), RebootDialogActivity.RebootDialogFragment.class));
    }

    @Test
    public void launchAppOpensTheMainScreenWithoutCountingThisLaunch() {
        // Worked case: the start takes the count from 2 to 3, and the launch-app button takes it
        // back to 2 before starting MainActivity.
        prefs.edit().putInt("launchCount", 2).apply();
        RebootDialogActivity activity = start();
        assertEquals(3, prefs.getInt("launchCount", 0));
        list(activity).getActionButton(DialogAction.NEGATIVE).performClick();
        // Stepping the count back keeps the later start of MainActivity from counting this open
        // twice.
        assertEquals(2, prefs.getInt("launchCount", 0));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        activity = start();
        // The positive button only closes the menu and finishes the task.
        list(activity).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheListUnlessTurnedOff() {
        RebootDialogActivity activity = start();
        // cancel() stands for the back key here; with back_to_close_popup at its default, it must
        // finish the task.
        list(activity).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        prefs.edit().putBoolean("back_to_close_popup", false).apply();
        activity = start();
        // With back_to_close_popup off, the fragment is made non-cancelable, so back can't close
        // the list.
        assertFalse(((DialogFragment) activity.getFragmentManager().findFragmentByTag("reboot_dialog")).isCancelable());
    }

    @Test
    public void newAppAndRatePromptsStoreTheirAnswers() {
        for (DialogAction which : new DialogAction[] {DialogAction.POSITIVE, DialogAction.NEGATIVE}) {
            // From a count of 4 the start reaches five, so both prompts show and each answer can
            // be checked.
            prefs.edit().putBoolean("new_app", true).putBoolean("rated", false).putInt("launchCount", 4).apply();
            Robolectric.buildActivity(RebootDialogActivity.class).setup();
            finishRootChecks();
            press(R.string.md5_checker_dialog_title, which);
            press(R.string.rate_dialog_title, which);
            assertFalse(prefs.getBoolean("new_app", true));
            assertTrue(prefs.getBoolean("rated", false));
            assertEquals(0, prefs.getInt("launchCount", -1));
        }
        // From 3 the start reaches only 4, so no rate prompt is expected even though rated is
        // false.
        prefs.edit().putBoolean("rated", false).putInt("launchCount", 3).apply();
        start();
        assertNull(dialog(R.string.rate_dialog_title));
    }
}
