/*
 * Checks the installer package under the default runner, so the launcher, the settings intents and
 * the package: URIs use the installer's package. Tests build copies on shadow shared storage and
 * pick them through the Fixtures picker answer. They follow SetupActivity from the access and
 * choose pages through the copy check, the rewritten nier.toml, the signed game APK and the
 * install session's status intents. ready() is the shared path to a checked copy; it returns the
 * controller so tests can pause, resume or deliver new intents.
 */
package com.melbetix.gestalt;

import static com.melbetix.gestalt.Fixtures.allFilesAccess;
import static com.melbetix.gestalt.Fixtures.await;
import static com.melbetix.gestalt.Fixtures.awaitWork;
import static com.melbetix.gestalt.Fixtures.launch;
import static com.melbetix.gestalt.Fixtures.page;
import static com.melbetix.gestalt.Fixtures.pick;
import static com.melbetix.gestalt.Fixtures.tap;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.util.DataSources;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The installer package: SetupActivity as its launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private File storage;

    @Before
    public void storage() {
        ShadowEnvironment.addExternalDir("sdcard");
        // Read after addExternalDir, so it names the shadow sdcard folder that primary: document
        // ids map under.
        storage = Environment.getExternalStorageDirectory();
    }

    /** Picks an extracted copy with a blue tile and waits for the ready page. */
    private ActivityController<SetupActivity> ready() throws Exception {
        // The tile is 64 pixels; the built APK's icon comes out 192 pixels wide.
        Fixtures.folder(new File(storage, "Nier"), Fixtures.xex(GestaltBuilder.NIER_TITLE_ID), true,
                Fixtures.nxeart(Fixtures.png(0x3060A0, 64)));
        ActivityController<SetupActivity> controller = launch();
        pick(controller.get(), "Extracted folder", "primary:Nier");
        // Read right after the pick and before awaitWork, the page is already the preparing page
        // at 0%.
        String preparing = page(controller.get());
        assertTrue(preparing, preparing.contains("Preparing NieR Gestalt\nOpening your copy...\n0%"));
        awaitWork(controller.get());
        return controller;
    }

    /** Another app's activity on the device, with one intent filter. */
    private void installActivity(ComponentName activity, String action, String category) throws Exception {
        // Registering the component and its filter lets the package manager resolve intents to it,
        // as if another app were installed.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void startPageAsksForAllFilesAccessThenShowsTheChoosePage() {
        // Denied access hides the choose cards, and Allow sends the settings intent for the
        // installer's own package.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        SetupActivity activity = launch().get();
        assertTrue(page(activity).contains("First, allow access to all files"));
        assertFalse(page(activity).contains("ISO file"));
        tap(activity, "Allow");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.melbetix.project", settings.getDataString());

        // After access is granted, a fresh launch lands straight on the choose page.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        activity = launch().get();
        String page = page(activity);
        assertTrue(page, page.contains("Where is your copy?\nISO file") && page.contains("Extracted folder")
                && page.contains("The game's text will be in English."));
        Bitmap icon = ((BitmapDrawable) Fixtures.first(activity, ImageView.class).getDrawable()).getBitmap();
        // The first ImageView is the choose page's icon, and its top-left pixel must be this exact
        // ARGB value.
        assertEquals(0xFF962020, icon.getPixel(0, 0));
    }

    @Test
    public void languageTabIsSavedAndReadAtTheNextStartElseTheDeviceLocale() throws Exception {
        SetupActivity activity = launch().get();
        // A tab tap writes the two-letter code to idioma.txt and redraws the page at once; the
        // next launch reads it back.
        tap(activity, "Español");
        File saved = new File(SetupActivity.melbeTix(), "idioma.txt");
        assertEquals("es", new String(Files.readAllBytes(saved.toPath()), UTF_8));
        assertTrue(page(activity).contains("¿Dónde está tu copia?"));
        assertTrue(page(launch().get()).contains("El juego no trae español"));

        // An unknown code falls back to the device locale, here Brazilian Portuguese. The default
        // is restored in finally so later tests keep theirs.
        Files.write(saved.toPath(), "xx".getBytes(UTF_8));
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            assertTrue(page(launch().get()).contains("Os textos do jogo ficarão em português."));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void pickerDocumentIdsMapToPaths() throws Exception {
        // A folder under primary: storage holding a copy without media: it is checked.
        Fixtures.folder(new File(storage, "Nier"), Fixtures.xex(GestaltBuilder.NIER_TITLE_ID), false, null);
        SetupActivity activity = launch().get();
        tap(activity, "ISO file");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // The ISO card opens a single-document picker for any type, and a cancelled result leaves
        // the choose page in place.
        assertEquals("*/*", request.getType());
        shadowOf(activity).receiveResult(request, SetupActivity.RESULT_CANCELED, null);
        assertTrue(page(activity).contains("Where is your copy?"));

        pick(activity, "Extracted folder", "primary:Nier");
        awaitWork(activity);
        assertTrue(page(activity), page(activity).contains("The game files (the media folder) are missing"));
        // home: is the Documents folder; a picked default.xex stands for its folder.
        File home = Fixtures.folder(new File(storage, "Documents/Copy"), Fixtures.xex(Fixtures.OTHER_TITLE), true, null);
        // This folder's xex carries OTHER_TITLE, so the page names that id in hex.
        pick(activity, "ISO file", "home:Copy/default.xex");
        awaitWork(activity);
        assertTrue(page(activity), page(activity).contains("Title ID found:\n12345678"));
        // Other volumes are under /storage; an id with no path shows not_path.
        for (String id : Arrays.asList("ABCD-1234:Games", "1234")) {
            // There is no awaitWork here: the message is on the page as soon as the result
            // arrives, so these ids are turned down before any check starts.
            pick(activity, "ISO file", id);
            assertTrue(page(activity), page(activity).contains("That file could not be opened directly."));
        }
    }

    @Test
    public void eachCheckFailureShowsItsMessageAndDetailOnTheChoosePage() throws Exception {
        byte[] nier = Fixtures.xex(GestaltBuilder.NIER_TITLE_ID);
        File junk = new File(storage, "junk.iso");
        // 128 KiB of zeros carries no magic, so it is not taken as a disc image.
        Files.write(junk.toPath(), new byte[0x20000]);
        File noXex = new File(storage, "empty");
        noXex.mkdirs();
        // The file starts with the XEX2 magic but is only 11 bytes long, so it counts as damaged
        // rather than missing.
        File badXex = Fixtures.folder(new File(storage, "bad"), "XEX2 broken".getBytes(UTF_8), true, null);
        File wrong = Fixtures.disc(new File(storage, "other.iso"), 0, Fixtures.xex(Fixtures.OTHER_TITLE), true,
                Fixtures.nxeart(Fixtures.png(0, 8)));
        File noMedia = Fixtures.disc(new File(storage, "nomedia.iso"), 0, nier, false,
                Fixtures.nxeart(Fixtures.png(0, 8)));
        Object[][] cases = {
                {junk, "That file does not look like an Xbox 360 disc image."},
                {noXex, "default.xex was not found in this copy."},
                {badXex, "default.xex is damaged or is not an Xbox 360 executable."},
                {wrong, "This copy is not NieR Gestalt for the Xbox 360. Title ID found:\n12345678"},
                {noMedia, "The game files (the media folder) are missing from this copy."},
        };
        SetupActivity activity = launch().get();
        // One activity takes every pick in turn. Each failure must bring back the choose page,
        // with its message directly above the question.
        for (Object[] c : cases) {
            File copy = (File) c[0];
            pick(activity, copy.isDirectory() ? "Extracted folder" : "ISO file", "raw:" + copy);
            awaitWork(activity);
            String page = page(activity);
            assertTrue(page, page.contains(c[1] + "\nWhere is your copy?"));
        }
    }

    @Test
    public void pickedCopyGetsTheTranslationSettingsAndASignedGameApk() throws Exception {
        File toml = new File(SetupActivity.melbeTix(), "nier.toml");
        toml.getParentFile().mkdirs();
        // The file starts with a byte order mark and holds a frame rate limit. The check must
        // rewrite the root, set the language to the tab's English and keep the limit.
        Files.write(toml.toPath(), "\uFEFFgame_data_root = 'old'\nnier_language = \"Portugues\"\nframe_rate_limit = 30\n"
                .getBytes(UTF_8));
        // With install permission already given, the ready page needs no Allow step.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        SetupActivity activity = ready().get();
        assertTrue(page(activity), page(activity).contains("Ready to install"));

        assertTrue(new File(SetupActivity.melbeTix(), "TEXT/LEIAME.txt").isFile());
        // The byte order mark is gone, the root names the picked folder, and the three lines keep
        // this order.
        assertEquals(Arrays.asList("game_data_root = '" + new File(storage, "Nier") + "'",
                "nier_language = \"English\"", "frame_rate_limit = 30"), Files.readAllLines(toml.toPath()));

        File apk = new File(context.getCacheDir(), "gestalt/NieR Gestalt.apk");
        // The APK is left in the cache and must verify with the v2 signature scheme.
        ApkVerifier.Result signature = new ApkVerifier.Builder(apk).build().verify();
        assertTrue(signature.getErrors().toString(), signature.isVerified() && signature.isVerifiedUsingV2Scheme());
        try (RandomAccessFile file = new RandomAccessFile(apk, "r");
             ZipFile zip = new ZipFile(apk);
             ZipFile installer = new ZipFile(context.getApplicationInfo().sourceDir)) {
            assertEquals(SetupActivity.GAME, ApkUtils.getPackageNameFromBinaryAndroidManifest(
                    ApkUtils.getAndroidManifest(DataSources.asDataSource(file))));
            byte[] png = zip.getInputStream(zip.getEntry("res/mipmap/ic_launcher.png")).readAllBytes();
            assertEquals(192, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
            // The game APK reuses the installer's classes.dex byte for byte and carries exactly
            // these five arm64 libraries, sorted by name.
            assertArrayEquals(installer.getInputStream(installer.getEntry("classes.dex")).readAllBytes(),
                    zip.getInputStream(zip.getEntry("classes.dex")).readAllBytes());
            List<String> libs = Collections.list(zip.entries()).stream().map(e -> e.getName())
                    .filter(n -> n.startsWith("lib/arm64-v8a/")).sorted().collect(Collectors.toList());
            assertEquals(Arrays.asList("lib/arm64-v8a/libTracyClient.so", "lib/arm64-v8a/libc++_shared.so",
                    "lib/arm64-v8a/libmain.so", "lib/arm64-v8a/librexgpu-xenos.so",
                    "lib/arm64-v8a/librexruntime.so"), libs);
        }

        tap(activity, "Choose another copy");
        assertTrue(page(activity).contains("Where is your copy?"));
    }

    @Test
    public void installAsksForUnknownSourcesThenFollowsTheInstallerStatus() throws Exception {
        // Install permission is not granted here, so the ready page offers Allow first, for the
        // installer's package.
        ActivityController<SetupActivity> controller = ready();
        SetupActivity activity = controller.get();
        tap(activity, "Allow");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.melbetix.project", settings.getDataString());
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pause and resume stand for the return from the settings screen.
        controller.pause().resume();

        tap(activity, "Install NieR Gestalt");
        Intent[] result = new Intent[1];
        // The intent the install step starts is kept as the base of every status sent back below.
        await(() -> (result[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The session that the install opened belongs to the game package.
        assertEquals(SetupActivity.GAME, context.getPackageManager().getPackageInstaller()
                .getAllSessions().get(0).getAppPackageName());

        // The system's prompt starts, with no URI grant; an intent back into this app doesn't.
        ComponentName prompt = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        installActivity(prompt, "android.content.pm.action.CONFIRM_INSTALL", Intent.CATEGORY_DEFAULT);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL").setPackage(prompt.getPackageName());
        // Each status goes on a fresh copy of result[0], so extras from an earlier one, such as
        // EXTRA_INTENT, do not carry over.
        controller.newIntent(new Intent(result[0]).putExtra(Intent.EXTRA_INTENT,
                        new Intent(confirm).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // filterEquals ignores flags and extras, hence the separate check that the flags are 0.
        assertTrue(confirm.filterEquals(started) && started.getFlags() == 0);
        controller.newIntent(new Intent(result[0]).putExtra(Intent.EXTRA_INTENT, new Intent(context, SetupActivity.class))
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A conflict returns to the ready page and shows the system's message below the advice to
        // uninstall.
        controller.newIntent(new Intent(result[0]).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures differ")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT));
        assertTrue(page(activity), page(activity).contains("Ready to install"));
        assertTrue(page(activity), page(activity).contains("uninstall it and try again.\nsignatures differ"));
        tap(activity, "Uninstall the old one");
        assertEquals("package:" + SetupActivity.GAME, shadowOf(activity).getNextStartedActivity().getDataString());

        // Success shows the done page and deletes the cached APK.
        controller.newIntent(new Intent(result[0]).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertTrue(page(activity), page(activity).contains("NieR Gestalt installed!"));
        assertFalse(new File(context.getCacheDir(), "gestalt/NieR Gestalt.apk").exists());
        tap(activity, "Uninstall Project Gestalt");
        Intent delete = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + SetupActivity.PROJECT, delete.getDataString());
        ComponentName game = new ComponentName(SetupActivity.GAME, SetupActivity.class.getName());
        // The game's launcher activity is registered so that Open can resolve and start it.
        installActivity(game, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        tap(activity, "Open NieR Gestalt");
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
    }
}
