package com.melbetix.gestalt;

import static com.melbetix.gestalt.Fixtures.awaitWork;
import static com.melbetix.gestalt.Fixtures.page;
import static com.melbetix.gestalt.Fixtures.pick;
import static com.melbetix.gestalt.Fixtures.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The installer package: SetupActivity as its launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void storage() {
        ShadowEnvironment.addExternalDir("sdcard");
    }

    private ActivityController<SetupActivity> launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(SetupActivity.class, launcher).setup();
    }

    @Test
    public void startPageAsksForAllFilesAccessThenShowsTheChoosePage() {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        SetupActivity activity = launch().get();
        assertTrue(page(activity).contains("First, allow access to all files"));
        assertFalse(page(activity).contains("ISO file"));
        tap(activity, "Allow");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:com.melbetix.project", settings.getDataString());

        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        activity = launch().get();
        String page = page(activity);
        assertTrue(page, page.contains("ISO file") && page.contains("Extracted folder")
                && page.contains("The game's text will be in English."));
        Bitmap icon = ((BitmapDrawable) Fixtures.first(activity, ImageView.class).getDrawable()).getBitmap();
        assertEquals(0xFF962020, icon.getPixel(0, 0));
    }
}
