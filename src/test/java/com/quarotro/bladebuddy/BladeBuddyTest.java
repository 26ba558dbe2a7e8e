/*
 * Drives the app as the launcher starts it under Robolectric, on a device whose files are real
 * absolute paths on this machine and whose live properties and recorded commands go through the
 * setprop and getprop commands and the folder named by DEVICE_STATE. Each test arranges device
 * files or properties, launches with Launch.launcherActivity, works rows, dialogs and the options
 * menu, then checks Launch.screen text, toasts, getprop output and files. The @Before guard,
 * deviceFile and @After must agree: every path a test creates is recorded or known, so clearDevice
 * can remove it and the next test starts empty.
 */
package com.quarotro.bladebuddy;

import static com.quarotro.bladebuddy.Launch.launcherActivity;
import static com.quarotro.bladebuddy.Launch.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The jobs of BladeBuddy, through the app as the launcher starts it, on the stubs/bin device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class BladeBuddyTest {

    /**
     * Paths.get throws NullPointerException while the class loads if DEVICE_STATE is unset, so
     * every test here needs that variable.
     */
    private static final Path STATE = Paths.get(System.getenv("DEVICE_STATE"));
    /**
     * The app's save writes this file and delete removes it; it is a real path on this machine,
     * hence the guard below.
     */
    private static final Path LOCAL_PROP = Paths.get("/data/local.prop");
    // the device's files and folders this test made, removed again after it
    private final List<Path> made = new ArrayList<>();

    /**
     * Runs before each test: clearDevice deletes /data/local.prop, so a machine that already has
     * one would lose it.
     */
    @Before
    public void keepThisMachinesLocalProp() {
        assertFalse("a test would overwrite this machine's " + LOCAL_PROP, Files.exists(LOCAL_PROP));
    }

    /**
     * local.prop goes first because the app can write it without the test recording it. The made
     * list is reversed so each file is deleted before the folder made for it, since deleteIfExists
     * throws on a folder that is not empty. The state tree goes last, so su-denied, reboot and
     * pkill never leak into the next test.
     */
    @After
    public void clearDevice() throws Exception {
        Files.deleteIfExists(LOCAL_PROP);
        Collections.reverse(made);
        for (Path p : made) Files.deleteIfExists(p);
        deleteTree(STATE);
    }

    /**
     * Depth first: children are removed before their folder. A missing path is not a directory and
     * deleteIfExists returns false, so an absent state folder is a no-op.
     */
    private static void deleteTree(Path p) throws Exception {
        if (Files.isDirectory(p)) for (File f : p.toFile().listFiles()) deleteTree(f.toPath());
        Files.deleteIfExists(p);
    }

    /**
     * Refuses to replace a file the machine already has. The parent is recorded only when this
     * call created it, and before the file, so the reversed list removes the file first.
     */
    private void deviceFile(String name, String text) throws Exception {
        Path p = Paths.get(name);
        assertFalse("a test would overwrite this machine's " + p, Files.exists(p));
        if (!Files.exists(p.getParent())) made.add(Files.createDirectories(p.getParent()));
        made.add(Files.write(p, text.getBytes()));
    }

    /**
     * Reads stdout before waitFor, so output does not sit in a full pipe while the process waits.
     * readLine returns only the first line: "" for an empty printed line, null when nothing was
     * printed.
     */
    private static String sh(String... command) throws Exception {
        Process p = new ProcessBuilder(command).start();
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        p.waitFor();
        return line;
    }

    /**
     * Returns true only if the item was handled; idle then runs posted work so the dialog is
     * showing when this returns.
     */
    private static void menu(Activity a, int id) {
        // the window builds the options menu from bbmenu and hands the chosen item to the activity
        assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowAlertDialog dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The child index is used as the list position; this holds because the tall screen qualifier
     * lays out every row from row 0.
     */
    private static void tapRow(Activity a, int position) {
        ListView list = a.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rows open a "Change Value" dialog whose whole view is the EditText, which the cast relies
     * on.
     */
    private static void edit(Activity a, int position, String text, int button) {
        tapRow(a, position);
        assertEquals("Change Value", dialog().getMessage());
        ((EditText) dialog().getView()).setText(text);
        press(button);
    }

    /**
     * With no device files the list still shows 13 rows: checkbox rows print "[x] " or "[ ] ",
     * others four spaces.
     */
    @Test
    public void startShowsTheTableAndTheSaveHint() throws Exception {
        Activity a = launcherActivity();
        String screen = screen(a);
        assertEquals(13, screen.split("\n").length);
        assertTrue(screen, screen.startsWith("[x] debug.sf.hw  Value: 1\n"));
        assertTrue(screen, screen.contains("    ro.sf.lcd_density  Value: 240\n"));
        assertTrue(screen, screen.endsWith("    dalvik.vm.heapgrowthlimit  Value: 12m\n"));
        assertEquals("Press Menu->Save to save settings!", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void startWithoutRootClosesWithAnError() throws Exception {
        // Making su-denied under the state folder before launch makes the root check fail; the app
        // should then toast the error and finish.
        Files.createDirectories(STATE.resolve("su-denied"));
        Activity a = launcherActivity();
        assertTrue(ShadowToast.showedToast(
                "Error: this app needs root privileges to work. Root not available so closing app."));
        assertTrue(a.isFinishing());
    }

    /**
     * Later files win: ro.sf.lcd_density goes 120, 160, 200, 320 and shows 320. The empty
     * ro.camera.sound.forced= in build.prop keeps the 1 from /default.prop. "1=0" is expected to
     * show 0.
     */
    @Test
    public void startReadsTheFilesInOrderThenLiveValues() throws Exception {
        deviceFile("/default.prop", "ro.sf.lcd_density=120\nro.camera.sound.forced=1\n");
        deviceFile("/system/build.prop", "ro.sf.lcd_density=160\ndebug.sf.nobootanimation=1=0\n"
                + "ro.camera.sound.forced=\nmedia.stagefright.enable-meta=true\n"
                + "dalvik.vm.heapsize=32m\ndalvik.vm.heapstartsize=8m\n");
        deviceFile("/system/default.prop", "ro.sf.lcd_density=200\n");
        deviceFile("/data/local.prop", "ro.sf.lcd_density=320\nqemu.sf.lcd_density=160\n");
        // A live value beats the files: heapsize shows 48m, not 32m.
        sh("setprop", "dalvik.vm.heapsize", "48m");
        // An empty live value does not replace the file's 160.
        sh("setprop", "qemu.sf.lcd_density", "");
        String screen = screen(launcherActivity());
        assertTrue(screen, screen.contains("ro.sf.lcd_density  Value: 320\n"));
        assertTrue(screen, screen.contains("[x] ro.camera.sound.forced  Value: 1\n"));
        assertTrue(screen, screen.contains("[ ] debug.sf.nobootanimation  Value: 0\n"));
        assertTrue(screen, screen.contains("[x] media.stagefright.enable-meta  Value: true\n"));
        assertTrue(screen, screen.contains("dalvik.vm.heapsize  Value: 48m\n"));
        assertTrue(screen, screen.contains("dalvik.vm.heapstartsize  Value: 8m\n"));
        assertTrue(screen, screen.contains("qemu.sf.lcd_density  Value: 160\n"));
    }

    /**
     * Tapping row 0 flips debug.sf.hw from 1 to 0; clicking row 2's checkbox flips enable-player
     * from false to true.
     */
    @Test
    public void toggleFlipsARowOrItsCheckbox() throws Exception {
        Activity a = launcherActivity();
        tapRow(a, 0);
        ListView list = a.findViewById(android.R.id.list);
        list.getChildAt(2).findViewById(R.id.checkbox).performClick();
        String screen = screen(a);
        assertTrue(screen, screen.startsWith("[ ] debug.sf.hw  Value: 0\n"));
        assertTrue(screen, screen.contains("[x] media.stagefright.enable-player  Value: true\n"));
    }

    @Test
    public void editStoresTheTrimmedValueAndCancelKeepsIt() throws Exception {
        Activity a = launcherActivity();
        // Rows 7, 10 and 12 are lcd_density, heapsize and heapgrowthlimit; " 320 " is stored as
        // 320.
        edit(a, 7, " 320 ", AlertDialog.BUTTON_POSITIVE);
        edit(a, 10, "64m", AlertDialog.BUTTON_POSITIVE);
        tapRow(a, 7);
        // A number row opens the dialog with numeric input; the negative button closes it with no
        // change.
        assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) dialog().getView()).getInputType());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Cancel keeps the old 12m.
        edit(a, 12, "99m", AlertDialog.BUTTON_NEGATIVE);
        String screen = screen(a);
        assertTrue(screen, screen.contains("ro.sf.lcd_density  Value: 320\n"));
        assertTrue(screen, screen.contains("dalvik.vm.heapsize  Value: 64m\n"));
        assertTrue(screen, screen.contains("dalvik.vm.heapgrowthlimit  Value: 12m\n"));
    }

    @Test
    public void saveSetsLiveValuesAndWritesLocalProp() throws Exception {
        // A value with a quote must reach setprop unchanged.
        deviceFile("/system/build.prop", "dalvik.vm.heapsize=it's 32m\n");
        // The app writes local.prop but does not create /data; the folder is recorded for removal.
        made.add(Files.createDirectories(LOCAL_PROP.getParent()));
        Activity a = launcherActivity();
        // Row 8 is wifi.supplicant_scan_interval; an empty value is still set live and written as
        // "name=".
        edit(a, 8, "", AlertDialog.BUTTON_POSITIVE);
        menu(a, R.id.ID_SAVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("/data/local.prop written!"));
        assertEquals("it's 32m", sh("getprop", "dalvik.vm.heapsize"));
        assertEquals("240", sh("getprop", "ro.sf.lcd_density"));
        assertEquals("", sh("getprop", "wifi.supplicant_scan_interval"));
        List<String> lines = Files.readAllLines(LOCAL_PROP);
        assertEquals(13, lines.size());
        assertEquals("debug.sf.hw=1", lines.get(0));
        assertEquals("wifi.supplicant_scan_interval=", lines.get(8));
        // local.prop must be readable by all and writable only by its owner.
        assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(LOCAL_PROP)));
        // The positive button saves without rebooting.
        assertFalse(Files.exists(STATE.resolve("reboot")));

        // the second save is counted too, so the start hint no longer shows
        menu(a, R.id.ID_SAVE);
        // The neutral button saves and runs reboot.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("reboot \n", new String(Files.readAllBytes(STATE.resolve("reboot"))));
        // After saving, a fresh launch no longer shows the save hint.
        ShadowToast.reset();
        launcherActivity();
        assertFalse(ShadowToast.showedToast("Press Menu->Save to save settings!"));
    }

    @Test
    public void saveNoWritesNothing() throws Exception {
        Activity a = launcherActivity();
        menu(a, R.id.ID_SAVE);
        // Negative writes neither local.prop nor live properties, so no props state file appears.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Save cancelled.", ShadowToast.getTextOfLatestToast());
        assertFalse(Files.exists(LOCAL_PROP));
        assertFalse(Files.exists(STATE.resolve("props")));
    }

    @Test
    public void applySetsLiveValuesOnly() throws Exception {
        Activity a = launcherActivity();
        tapRow(a, 0);
        menu(a, R.id.ID_APPLY);
        // Positive sets live values only: no local.prop and no system_server restart.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Updated in RAM!", ShadowToast.getTextOfLatestToast());
        assertEquals("0", sh("getprop", "debug.sf.hw"));
        assertFalse(Files.exists(LOCAL_PROP));
        assertFalse(Files.exists(STATE.resolve("pkill")));

        menu(a, R.id.ID_APPLY);
        // Neutral applies and restarts system_server.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("pkill system_server\n", new String(Files.readAllBytes(STATE.resolve("pkill"))));
    }

    /**
     * Revert rereads only the files: the toggle and edit are dropped, and heapsize, found in no
     * file, shows "(none set)".
     */
    @Test
    public void revertReadsTheFilesAgain() throws Exception {
        deviceFile("/system/build.prop", "debug.sf.hw=1\nro.sf.lcd_density=160\n");
        Activity a = launcherActivity();
        tapRow(a, 0);
        edit(a, 7, "320", AlertDialog.BUTTON_POSITIVE);
        menu(a, R.id.ID_REVERT);
        press(AlertDialog.BUTTON_POSITIVE);
        String screen = screen(a);
        assertTrue(screen, screen.startsWith("[x] debug.sf.hw  Value: 1\n"));
        assertTrue(screen, screen.contains("ro.sf.lcd_density  Value: 160\n"));
        assertTrue(screen, screen.contains("dalvik.vm.heapsize  Value: (none set)\n"));
    }

    /**
     * Negative keeps local.prop; positive deletes it and rereads, so lcd_density falls back to
     * build.prop's 160.
     */
    @Test
    public void deleteRemovesLocalPropAndRereads() throws Exception {
        deviceFile("/system/build.prop", "ro.sf.lcd_density=160\n");
        deviceFile("/data/local.prop", "ro.sf.lcd_density=320\n");
        Activity a = launcherActivity();
        menu(a, R.id.ID_DELETE);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Delete cancelled.", ShadowToast.getTextOfLatestToast());
        assertTrue(Files.exists(LOCAL_PROP));

        menu(a, R.id.ID_DELETE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        assertFalse(Files.exists(LOCAL_PROP));
        assertTrue(screen(a).contains("ro.sf.lcd_density  Value: 160\n"));
    }

    /**
     * The title joins name and version on two lines.
     */
    @Test
    public void aboutShowsNameVersionAndMessage() throws Exception {
        Activity a = launcherActivity();
        menu(a, R.id.ID_ABOUT);
        assertEquals("About BladeBuddy\nVersion: 1.0", dialog().getTitle());
        assertEquals(a.getString(R.string.about_msg), dialog().getMessage());
    }

    @Test
    public void helpShowsTheInstructions() throws Exception {
        Activity a = launcherActivity();
        menu(a, R.id.ID_HELP);
        assertEquals("Instructions", dialog().getTitle());
        assertEquals(a.getString(R.string.about_instructions), dialog().getMessage());
    }
}
