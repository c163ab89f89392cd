package com.meldania.powermanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app against the stand-in phone, stubs/device/su, which surefire names in roottools.su:
 * its reboot and setprop only append their call to the file in DEVICE_LOG.
 */
public abstract class PhoneTest {

    final String su = System.getProperty("roottools.su");
    final File log = new File(System.getenv("DEVICE_LOG"));
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void holdRootChecks() throws IOException {
        Files.deleteIfExists(log.toPath());
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void restoreSu() {
        System.setProperty("roottools.su", su);
    }

    /** Lets the held root checks run on the stand-in phone, then the main looper. */
    void finishRootChecks() {
        while (!background.isEmpty()) background.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the phone's reboot and setprop were called with, a line each, joined by " && ". */
    String sent() throws IOException {
        return log.exists() ? String.join(" && ", Files.readAllLines(log.toPath())) : "";
    }

    /** The latest shown dialog with the given title, or null. */
    static MaterialDialog dialog(int titleId) {
        shadowOf(Looper.getMainLooper()).idle();
        String title = RuntimeEnvironment.getApplication().getString(titleId);
        MaterialDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof MaterialDialog && d.isShowing()
                    && title.equals(((MaterialDialog) d).getTitleView().getText().toString())) {
                found = (MaterialDialog) d;
            }
        }
        return found;
    }

    /** Presses a button of the shown dialog with the given title, and lets its work run. */
    static void press(int titleId, DialogAction which) {
        dialog(titleId).getActionButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a process named com.android.systemui, standing in for the phone's SystemUI. */
    static Process startSystemUi() throws Exception {
        Process p = new ProcessBuilder("bash", "-c", "exec -a com.android.systemui sleep 60").start();
        File cmdline = new File("/proc/" + p.pid() + "/cmdline");
        while (!new String(Files.readAllBytes(cmdline.toPath())).startsWith("com.android.systemui")) {
            Thread.sleep(10);
        }
        return p;
    }
}
