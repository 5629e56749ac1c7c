/*
 * Prepares the process before SDL's native startup, then keeps the game window full screen and in
 * landscape. onCreate runs s.g, asks for all-files access if it is missing, copies an optional
 * Vulkan driver from shared storage and exports its directory as environment variables, and only
 * then calls super.onCreate, so the libraries from getLibraries start with those variables set.
 * Display-mode selection runs at creation and on every resume. Bar hiding runs at creation, on
 * resume, on focus gain, and after any insets change that shows the bars.
 */
package com.melbetix.gestalt;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.system.Os;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

import io.avm.r7.s;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.libsdl.app.SDLActivity;

public class NierActivity extends SDLActivity {
    /**
     * One shared Runnable instance, so removeCallbacks can cancel a hide that is still pending
     * before a new one is posted.
     */
    private final Runnable hideBars = () -> hideSystemBars();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        s.g(this);

        // The permission prompt does not stop startup: onCreate goes on with the current access,
        // and the toast tells the user to relaunch.
        if (!Environment.isExternalStorageManager()) {
            Toast.makeText(this, "Permita o acesso a todos os arquivos e abra o jogo de novo", Toast.LENGTH_LONG).show();
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            } catch (Exception e) {
                // Fallback used when the per-package settings screen cannot be started; it opens
                // the general all-files access list instead.
                startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        }
        // Must run before super.onCreate, so NIER_DRIVER_DIR and NIER_NATIVE_LIB_DIR exist before
        // SDL loads the native libraries.
        useCustomDriver();
        super.onCreate(savedInstanceState);
        followFrameRateLimit();
        hideSystemBars();
        getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                if (insets.isVisible(WindowInsets.Type.statusBars()) || insets.isVisible(WindowInsets.Type.navigationBars())) {
                    view.removeCallbacks(hideBars);
                    // Debounce: each inset change that shows a bar restarts a 400 ms timer, so the
                    // bars are hidden once, 400 ms after the last change.
                    view.postDelayed(hideBars, 400);
                }
                return view.onApplyWindowInsets(insets);
            }
        });
    }

    private void hideSystemBars() {
        try {
            // Failures are swallowed so that a missing window or insets controller never aborts
            // creation, resume or focus handling.
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // A swipe reveals the bars only for a moment; the insets listener then hides them
                // again.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    // Sempre horizontal, ignorando a orientação pedida.
    public void setOrientationBis(int w, int h, boolean resizable, String hint) {
        // All arguments are ignored; every SDL orientation request becomes user-rotatable
        // landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    // Copia um driver Turnip customizado ("MelbeTix/turnip/libvulkan_freedreno.so" na shared
    // storage) pra dentro do app e aponta NIER_DRIVER_DIR pra ele.
    private void useCustomDriver() {
        try {
            File src = new File(Environment.getExternalStorageDirectory(), "MelbeTix/turnip/libvulkan_freedreno.so");
            File dir = new File(getFilesDir(), "turnip");
            File dst = new File(dir, "libvulkan_freedreno.so");

            if (!src.isFile()) {
                // Sem driver customizado: limpa qualquer cópia antiga.
                if (dst.exists()) dst.delete();
                return;
            }

            dir.mkdirs();
            // Recopia se não houver cópia, se o tamanho mudou ou se a origem for mais nova.
            boolean needsUpdate = !dst.isFile()
                || dst.length() != src.length()
                || dst.lastModified() < src.lastModified();
            // Example: same size but the source is newer, so it is recopied; same size and the
            // copy is newer, so the copy is kept.
            if (needsUpdate) {
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Reached only when the source exists and no step threw; otherwise both variables are
            // left as they were.
            Os.setenv("NIER_DRIVER_DIR", dir.getPath(), true);
            Os.setenv("NIER_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir, true);
        } catch (Exception ignored) {
            // Sem driver customizado: segue com o padrão.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        followFrameRateLimit();
        hideSystemBars();
    }

    // Escolhe o modo de tela com o menor refresh >= a taxa configurada (no mínimo 60),
    // na mesma resolução; se nenhum servir, o de maior refresh.
    private void followFrameRateLimit() {
        // Le a taxa configurada pelo usuario (MelbeTix/nier.toml, chave frame_rate_limit).
        // 0 ou menos = sem limite -> usa o modo de maior Hz; senao, o mais baixo >= essa taxa.
        int target = 60;
        try {
            File cfg = new File(Environment.getExternalStorageDirectory(), "MelbeTix/nier.toml");
            // Example: the line frame_rate_limit = "90" yields 90. The last matching line wins. A
            // non-numeric value throws, which ends the loop and keeps the last good value, or 60.
            for (String line : Files.readAllLines(cfg.toPath())) {
                String t = line.trim();
                if (t.startsWith("frame_rate_limit")) {
                    String v = t.substring(t.indexOf('=') + 1).trim().replace("\"", "");
                    target = Integer.parseInt(v);
                }
            }
        } catch (Exception ignored) {}
        // 10000 is above any real refresh rate, so bestLow stays null and the highest-rate mode is
        // chosen.
        final float wanted = target > 0 ? target : 10000f;

        try {
            @SuppressWarnings("deprecation")
            Display d = getWindowManager().getDefaultDisplay();
            Display.Mode current = d.getMode();
            Display.Mode bestLow = null;   // menor refresh >= wanted
            Display.Mode bestHigh = current; // maior refresh geral
            for (Display.Mode m : d.getSupportedModes()) {
                if (m.getPhysicalWidth() != current.getPhysicalWidth()
                        || m.getPhysicalHeight() != current.getPhysicalHeight()) continue;
                if (m.getRefreshRate() > bestHigh.getRefreshRate()) bestHigh = m;
                // The 0.5 tolerance lets 59.94 Hz count as 60. The floor of 60 means a limit of 30
                // still picks a mode of at least 60 Hz.
                if (m.getRefreshRate() + 0.5f >= Math.max(wanted, 60f)) {
                    if (bestLow == null || m.getRefreshRate() < bestLow.getRefreshRate()) {
                        bestLow = m;
                    }
                }
            }
            // Example: modes at 60, 90 and 120 Hz. A target of 72 gives 90; a target of 144
            // matches nothing, so 120 is used.
            Display.Mode chosen = (bestLow != null) ? bestLow : bestHigh;
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // setAttributes is skipped when the window already prefers this mode, since this runs
            // on every resume.
            if (lp.preferredDisplayModeId != chosen.getModeId()) {
                lp.preferredDisplayModeId = chosen.getModeId();
                lp.preferredRefreshRate = chosen.getRefreshRate();
                getWindow().setAttributes(lp);
            }
        } catch (Exception ignored) {}
    }

    // Temperatura da bateria em décimos de grau, ou -1 se indisponível.
    public int nierBatteryTemperature() {
        try {
            // A null receiver only returns the last sticky battery broadcast; nothing stays
            // registered.
            Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            return battery != null ? battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    @Override
    protected String[] getLibraries() {
        // SDL loads these in array order, so dependencies come first and main comes last.
        return new String[]{
            "c++_shared",
            "TracyClient",
            "rexruntime",
            "rexgpu-xenos",
            "main",
        };
    }
}
