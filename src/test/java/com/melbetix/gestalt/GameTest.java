/*
 * Checks the game package under GameRunner. SetupActivity either starts NierActivity from the copy
 * saved in nier.toml or sends the user to pick one. NierActivity copies a GPU driver, keeps the
 * system bars hidden, chooses orientation and refresh rate, and reads battery temperature. Each
 * test writes files in the SetupActivity.melbeTix() folder on shadow shared storage, launches,
 * often more than once, and reads the outcome from the started-activity queue.
 */
package com.melbetix.gestalt;

import static com.melbetix.gestalt.Fixtures.allFilesAccess;
import static com.melbetix.gestalt.Fixtures.await;
import static com.melbetix.gestalt.Fixtures.launch;
import static com.melbetix.gestalt.Fixtures.page;
import static com.melbetix.gestalt.Fixtures.pick;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.os.BatteryManager;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The game package: its own setup in SetupActivity, then NierActivity on the SDL stand-in. */
@RunWith(GameRunner.class)
public class GameTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File toml;

    @Before
    public void storage() {
        ShadowEnvironment.addExternalDir("sdcard");
        // The folder is created so tests can write nier.toml before any launch.
        toml = new File(SetupActivity.melbeTix(), "nier.toml");
        toml.getParentFile().mkdirs();
    }

    /**
     * Pops the next started activity, so each launch can be checked only once. It is true only for
     * a NierActivity start with SetupActivity finishing.
     */
    private static boolean startedGame(SetupActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(NierActivity.class.getName())
                && activity.isFinishing();
    }

    @Test
    public void setupWaitsForAccessThenStartsTheSavedCopyOrSaysWhereItWasLost() throws Exception {
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        SetupActivity activity = launch().get();
        assertTrue(page(activity).contains("Just one step left before you play.\n"));
        assertTrue(page(activity).contains("First, allow access to all files"));
        assertFalse(startedGame(activity));

        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        File copy = new File(context.getFilesDir(), "Nier Copy");
        copy.mkdirs();
        // The log sits in the app's external files folder. Starting the game reports its size in
        // aparelho.txt (10 bytes for "engine log") and copies it to log_oculto.txt.
        File hidden = new File(context.getExternalFilesDir(null), "log.txt");
        Files.write(hidden.toPath(), "engine log".getBytes(UTF_8));
        Files.write(toml.toPath(), ("game_data_root = \"" + copy + "\"\n").getBytes(UTF_8));
        assertTrue(startedGame(launch().get()));
        assertTrue(new String(Files.readAllBytes(new File(SetupActivity.melbeTix(), "aparelho.txt").toPath()), UTF_8)
                .contains("Log oculto: 10 bytes"));
        assertEquals("engine log", new String(Files.readAllBytes(
                new File(SetupActivity.melbeTix(), "log_oculto.txt").toPath()), UTF_8));

        // With the saved folder gone, launch shows its path and the choose page instead of
        // starting the game.
        copy.delete();
        activity = launch().get();
        assertFalse(startedGame(activity));
        assertTrue(page(activity), page(activity).contains("The game was not found at:\n" + copy + "\n"));
        assertTrue(page(activity).contains("Where is your copy?"));

        // A Nier.iso in the melbeTix folder is enough to start the game again, even at one byte
        // and with nier.toml still naming the deleted folder.
        Files.write(new File(SetupActivity.melbeTix(), "Nier.iso").toPath(), new byte[1]);
        assertTrue(startedGame(launch().get()));
    }

    @Test
    public void pickedCopyIsSavedKeepingTheLanguageAndStartsTheGame() throws Exception {
        // The old root is single-quoted and stale. Afterwards the root line comes first,
        // single-quoted with the picked path, and the language line is kept.
        Files.write(toml.toPath(), "nier_language = \"Portugues\"\ngame_data_root = 'gone'\n".getBytes(UTF_8));
        File copy = Fixtures.disc(new File(context.getFilesDir(), "nier.iso"), 0,
                Fixtures.xex(GestaltBuilder.NIER_TITLE_ID), true, Fixtures.nxeart(Fixtures.png(0, 8)));
        SetupActivity activity = launch().get();
        pick(activity, "ISO file", "raw:" + copy);
        await(() -> startedGame(activity));
        assertEquals(Arrays.asList("game_data_root = '" + copy + "'", "nier_language = \"Portugues\""),
                Files.readAllLines(toml.toPath()));
    }

    @Test
    public void nierActivityCopiesTheDriverHidesTheBarsAndAnswersTheEngine() throws Exception {
        File driver = new File(SetupActivity.melbeTix(), "turnip/libvulkan_freedreno.so");
        driver.getParentFile().mkdirs();
        // The driver is written before the activity is built, so setup finds it and copies it into
        // the app's files folder.
        Files.write(driver.toPath(), "driver 1".getBytes(UTF_8));
        NierActivity activity = Robolectric.buildActivity(NierActivity.class).setup().get();
        File copy = new File(context.getFilesDir(), "turnip/libvulkan_freedreno.so");
        assertArrayEquals(Files.readAllBytes(driver.toPath()), Files.readAllBytes(copy.toPath()));

        WindowInsetsController bars = activity.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
        // Bars that show again are hidden again.
        bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
        // Dispatching insets with the status bars visible and then running the main looper for 400
        // ms shows the swipe behaviour is restored after a delay.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setVisible(WindowInsets.Type.statusBars(), true).build());
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());

        // A portrait size still asks for user landscape.
        activity.setOrientationBis(720, 1280, false, "Portrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(-1, activity.nierBatteryTemperature());
        // -1 means no battery broadcast has arrived yet. The sticky broadcast's EXTRA_TEMPERATURE,
        // in tenths of a degree Celsius, is then returned unchanged.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 345));
        assertEquals(345, activity.nierBatteryTemperature());

        // A driver of another size is copied again, even if older; without one the copy goes.
        Files.write(driver.toPath(), "driver 2, larger".getBytes(UTF_8));
        // The older timestamp shows that the size, not the time, decides whether the driver is
        // copied again.
        driver.setLastModified(copy.lastModified() - 60_000);
        Robolectric.buildActivity(NierActivity.class).setup();
        assertArrayEquals(Files.readAllBytes(driver.toPath()), Files.readAllBytes(copy.toPath()));
        driver.delete();
        Robolectric.buildActivity(NierActivity.class).setup();
        assertFalse(copy.exists());
    }

    @Test
    public void nierActivityPicksTheDisplayModeFromTheFrameRateLimit() throws Exception {
        Display display = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE))
                .getDisplay(Display.DEFAULT_DISPLAY);
        Display.Mode current = display.getMode();
        // Only modes at the current resolution count: the 144 Hz one is another resolution.
        Display.Mode[] modes = new Display.Mode[5];
        float[] rates = {60, 90, 120, 30, 144};
        for (int i = 0; i < modes.length; i++) {
            modes[i] = ShadowDisplayManager.ModeBuilder.modeBuilder(i + 1)
                    .setWidth(current.getPhysicalWidth() + (i == 4 ? 1 : 0))
                    .setHeight(current.getPhysicalHeight()).setRefreshRate(rates[i]).build();
        }
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        // Expected results: no file gives 60, 90 gives 90, a quoted 0 gives the fastest 120, 144
        // gives 120 because the 144 Hz mode does not count, and 30 gives 60 even though a 30 Hz
        // mode exists.
        String[] limits = {null, "frame_rate_limit = 90", "frame_rate_limit = \"0\"", "frame_rate_limit = 144",
                "frame_rate_limit = 30"};
        float[] wanted = {60, 90, 120, 120, 60};
        for (int i = 0; i < limits.length; i++) {
            // Deleting first makes the null case a run with no nier.toml at all.
            toml.delete();
            if (limits[i] != null) {
                Files.write(toml.toPath(), ("game_data_root = 'x'\n" + limits[i] + "\n").getBytes(UTF_8));
            }
            NierActivity activity = Robolectric.buildActivity(NierActivity.class).setup().get();
            // The limit string names the failing case, and 0.1 is the float tolerance.
            assertEquals(limits[i], wanted[i], activity.getWindow().getAttributes().preferredRefreshRate, 0.1f);
        }
    }

    @Test
    public void nierActivityWithoutAccessAsksForIt() {
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        NierActivity activity = Robolectric.buildActivity(NierActivity.class).setup().get();
        // The toast is the game's Portuguese message, and the settings intent names the game
        // package, not the installer's.
        assertEquals("Permita o acesso a todos os arquivos e abra o jogo de novo", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + SetupActivity.GAME, settings.getDataString());
    }
}
