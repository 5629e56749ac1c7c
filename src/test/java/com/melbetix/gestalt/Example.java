/*
 * Prints what a user would see while driving the installer or the game package with the copy named
 * by the copy system property. Example.Runner builds the test list twice, so that only game() runs
 * under the game package's manifest. installer() walks the choose, check, unknown-sources and
 * install pages. game() follows the check into NierActivity and prints the nier.toml it leaves
 * behind. Both tests stop after printing the first page when no copy is given.
 */
package com.melbetix.gestalt;

import static com.melbetix.gestalt.Fixtures.await;
import static com.melbetix.gestalt.Fixtures.awaitWork;
import static com.melbetix.gestalt.Fixtures.launch;
import static com.melbetix.gestalt.Fixtures.page;
import static com.melbetix.gestalt.Fixtures.pick;
import static com.melbetix.gestalt.Fixtures.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the installer or the game as its users do, with Robolectric as the host (README):
 * {@code mvn -B -q test -Dtest=Example#installer -Dcopy=/path/to/copy}, or {@code #game}.
 */
@RunWith(Example.Runner.class)
public class Example {
    /** Runs {@link #game} under the game package and {@link #installer} under the installer's. */
    public static class Runner extends GameRunner {
        /**
         * False during the first getChildren pass, so getBuildSystemApiProperties skips
         * GameRunner's game config. It stays true afterwards, so every later call returns the game
         * properties.
         */
        private boolean game;

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        /** Each method's manifest is set here, once: game() takes its own from a second pass. */
        @Override
        protected List<FrameworkMethod> getChildren() {
            List<FrameworkMethod> children = new ArrayList<>(super.getChildren());
            game = true;
            List<FrameworkMethod> underGame = super.getChildren();
            // Both passes list the same methods in the same order, so index i in underGame is the
            // same test. Only game is swapped; every other test keeps the configuration from the
            // first pass.
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).getName().equals("game")) {
                    children.set(i, underGame.get(i));
                }
            }
            return children;
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            // When false, loadBuildSystemApiProperties is called in place of super, which bypasses
            // GameRunner's override.
            return game ? super.getBuildSystemApiProperties() : loadBuildSystemApiProperties();
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The path given with -Dcopy. It is null when the property is not set, and then both tests
     * print only the first page.
     */
    private final String copy = System.getProperty("copy");

    /** The host's part: shared storage, with all-files access granted. */
    @Before
    public void device() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private static void print(String title, Activity activity) {
        System.out.println("\n==== " + title + " ====\n" + page(activity));
    }

    /** Taps the card for the copy and answers the picker as the system does. */
    private void pickCopy(Activity activity) throws InterruptedException {
        File file = new File(copy).getAbsoluteFile();
        // A directory goes to the Extracted folder card and any other path to the ISO file card.
        // The document id is raw: followed by the absolute path.
        pick(activity, file.isDirectory() ? "Extracted folder" : "ISO file", "raw:" + file);
        awaitWork(activity);
    }

    @Test
    public void installer() throws Exception {
        ActivityController<SetupActivity> controller = launch();
        SetupActivity activity = controller.get();
        print("installer", activity);
        if (copy == null) {
            return;
        }
        pickCopy(activity);
        print("after the check", activity);
        // A ready page without the install button means the package may not request installs yet.
        if (!page(activity).contains("Install NieR Gestalt") && page(activity).contains("Ready to install")) {
            // The user allows installing unknown apps in the settings screen and comes back.
            tap(activity, "Allow");
            System.out.println("\n(" + shadowOf(activity).getNextStartedActivity().getAction() + ")");
            shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
            // Pausing and resuming lets the activity see the new permission, as returning from the
            // settings screen would.
            controller.pause().resume();
            print("back from the settings", activity);
        }
        if (!page(activity).contains("Install NieR Gestalt")) {
            return;
        }
        tap(activity, "Install NieR Gestalt");
        Intent[] result = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. The wait ends when the
        // install step starts an activity.
        await(() -> (result[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The package installer accepts the session and reports back.
        controller.newIntent(result[0].putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        print("installed", activity);
    }

    @Test
    public void game() throws Exception {
        SetupActivity activity = launch().get();
        print("game", activity);
        if (copy == null) {
            return;
        }
        pickCopy(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // If nothing was started after the check, the game did not start, so the page is printed
        // to show why.
        if (started == null) {
            print("after the check", activity);
            return;
        }
        // NierActivity is built with the very intent SetupActivity started. nier.toml is then read
        // from the SetupActivity.melbeTix() folder.
        Robolectric.buildActivity(NierActivity.class, started).setup();
        System.out.println("\n==== " + started.getComponent().getShortClassName() + " started; nier.toml ====\n"
                + new String(Files.readAllBytes(new File(SetupActivity.melbeTix(), "nier.toml").toPath())));
    }
}
