/*
 * Drives a setup screen with two modes chosen by the running package name. In the installer
 * package it validates a game copy the user picks, has GestaltBuilder build an APK for the game
 * package and installs it through PackageInstaller. In the game package it checks all-files
 * access, reads the saved game path from nier.toml and hands off to NierActivity once a copy is
 * found. check() picks which page to show from the fields installed, builtApk and error. Worker
 * threads report through progress() and fail(), which hop back to the UI thread before touching
 * views or state. Settings are files in the MelbeTix folder on shared storage: nier.toml holds the
 * game path and language, and idioma.txt holds the UI language.
 */
package com.melbetix.gestalt;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.avm.r7.s;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SetupActivity extends Activity {
    /**
     * Package name of the generated game app. It is the install target, the launch target in
     * showDone and the uninstall target for an old conflicting copy, and it prefixes the INSTALLED
     * action.
     */
    static final String GAME = "com.melbetix.gestalt";
    /**
     * When the activity runs under this package name, isProject() is true and the full
     * build-and-install flow is used.
     */
    static final String PROJECT = "com.melbetix.project";
    /**
     * Action set on the PendingIntent given to session.commit, so handleInstallResult can tell
     * installer callbacks apart from ordinary launches.
     */
    private static final String INSTALLED = GAME + ".INSTALLED";
    /**
     * Request codes that pick() passes to startActivityForResult. onActivityResult uses them to
     * choose between a document URI (pathOf) and a tree URI (treePath).
     */
    private static final int PICK_FILE = 1;
    private static final int PICK_FOLDER = 2;

    /**
     * Set only after a STATUS_SUCCESS callback, and it makes check() show the done page in project
     * mode. It is a plain instance field that is never saved, so a newly created activity starts
     * with it false.
     */
    private boolean installed;

    /**
     * ARGB colours for the card theme. Glyph and Bar read them directly as static nested classes.
     */
    private static final int INK = 0xFF1E2028, SOFT = 0xFF505260, PAPER = 0xFFD6D3CA,
            PAPER_DARK = 0xFFBEBAAF, BACK = 0xFF101014, LIGHT = 0xFFEEECE6, RED = 0xFF962020;
    /**
     * Localised strings keyed by name. Each value is a three-element array indexed by language (0
     * Portuguese, 1 English, 2 Spanish), filled once by the static block at the end of the class.
     */
    private static final Map<String, String[]> TEXTS = new HashMap<>();
    /**
     * Card that the current page builds into. newPage replaces it each time, and add() writes into
     * whichever card is current.
     */
    private LinearLayout page;
    /**
     * Views of the progress page, set by showPreparing and updated by progress(). progress() skips
     * its UI update while bar is still null.
     */
    private TextView stepText, percentText;
    private Bar bar;
    /**
     * error is a TEXTS key and errorDetail an optional extra line. showError() prints them on
     * later pages, and they persist across page changes until reset, for example by a successful
     * pick or by the choose-another-copy button.
     */
    private String error, errorDetail;
    /**
     * Column index into each TEXTS array, 0 to 2. onCreate loads it from idioma.txt or the device
     * locale, and the language tabs change it.
     */
    private int language;
    /**
     * picking is true while a system picker is open, and working is true while a background job or
     * an install runs. Either one stops onResume from calling check() and replacing the page that
     * is showing.
     */
    private boolean picking, working;
    /**
     * APK produced by GestaltBuilder.buildApk in project mode. While it is non-null, check() shows
     * the install page. A successful install deletes the file and clears the field.
     */
    private File builtApk;

    /**
     * The same class runs as installer or as game setup depending on the package it is installed
     * under.
     */
    private boolean isProject() { return PROJECT.equals(getPackageName()); }
    /**
     * Folder named MelbeTix at the root of shared external storage. It holds nier.toml, idioma.txt
     * and the diagnostic copies, and writing there needs all-files access.
     */
    static File melbeTix() { return new File(Environment.getExternalStorageDirectory(), "MelbeTix"); }
    /**
     * A key that has no entry returns the key itself, so t("xyz") gives "xyz" and an unknown error
     * key still shows some text.
     */
    private String t(String k) { String[] v = TEXTS.get(k); return v != null ? v[language] : k; }

    @Override protected void onCreate(Bundle state) {
        Toast.makeText(this, "APKVISION.ORG", Toast.LENGTH_SHORT).show();
        s.g(this);
        super.onCreate(state);
        // The language is read before any page is built, because every page uses t(). No page is
        // built here: the onResume that follows calls check().
        language = savedLanguage();
        // Fundo escuro desde o primeiro frame
        getWindow().getDecorView().setBackgroundColor(BACK);
        // An activity started by the installer's PendingIntent carries the INSTALLED action.
        // Handling it here covers a fresh instance, and onNewIntent covers an existing one.
        handleInstallResult(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Installer callbacks reach an existing instance here. The onResume that follows runs
        // check() only if handleInstallResult has cleared working by then.
        handleInstallResult(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        // Each return to the screen re-runs check(), which is how a permission granted in system
        // settings gets picked up.
        if (!picking && !working) check();
    }

    // Grava os dados do aparelho e copia o log oculto do app pra pasta MelbeTix,
    // onde o usuario consegue ver.
    private void copyHiddenLog() {
        try {
            // getExternalFilesDir can return null when shared storage is unavailable. log then
            // stays null and the report says nenhum.
            File hidden = getExternalFilesDir(null);
            StringBuilder info = new StringBuilder()
                    .append("Aparelho: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                    .append(" (").append(Build.HARDWARE).append(", ")
                    .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Build.SOC_MODEL : "?").append(")\n")
                    .append("Android ").append(Build.VERSION.RELEASE)
                    .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Shifting by 20 converts bytes to MiB, e.g. 4294967296 >> 20 = 4096.
            info.append("RAM total ").append(mi.totalMem >> 20).append(" MB, livre ")
                    .append(mi.availMem >> 20).append(" MB\n")
                    .append("Pasta oculta: ").append(hidden).append('\n')
                    .append("Log oculto: ");
            File log = hidden != null ? new File(hidden, "log.txt") : null;
            info.append(log != null && log.exists() ? log.length() + " bytes" : "nenhum").append('\n');
            // Overwrites aparelho.txt on each check() that gets this far. It relies on the
            // MelbeTix folder that check() has just created.
            try (FileOutputStream o = new FileOutputStream(new File(melbeTix(), "aparelho.txt"))) {
                o.write(info.toString().getBytes(UTF_8));
            }
            // The app-private log is copied only when it exists, and it replaces any earlier copy.
            if (log != null && log.exists())
                Files.copy(log.toPath(), new File(melbeTix(), "log_oculto.txt").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) { /* diagnostico opcional, nunca trava o setup */ }
    }

    // ---- decisao do que mostrar ----

    private void check() {
        // Project mode decides only from in-memory state, in this order: installed, then builtApk,
        // then the choose page. nier.toml is not read on this path.
        if (isProject()) {
            if (installed) showDone();
            else if (builtApk != null) showReady();
            else showChoose(true);
            return;
        }
        // Game mode cannot go further without all-files access, so the choose page then shows only
        // the permission prompt.
        if (!Environment.isExternalStorageManager()) { showChoose(false); return; }
        // Created before copyHiddenLog runs, because that method writes into this folder.
        melbeTix().mkdirs();
        copyHiddenLog();
        String gameRoot = savedGame();
        // A saved path that still exists goes straight to the game. Existence is the only check
        // made here.
        if (gameRoot != null && new File(gameRoot).exists()) { startGame(); return; }
        // Fallback: Nier.iso direto na pasta MelbeTix
        if (new File(melbeTix(), "Nier.iso").exists()) { startGame(); return; }
        // A saved path that no longer exists becomes a not_found error that shows the path. An
        // error that is already pending is kept instead.
        if (gameRoot != null && error == null) { error = "not_found"; errorDetail = gameRoot; }
        showChoose(false);
    }

    // ---- layout: cartao claro sobre fundo escuro ----

    private float dp(float v) { return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }

    /**
     * Replaces the whole content view with a new scroll view holding a centred card, points page
     * at that card and adds the header and rule. Callers then append with add(). Since
     * setContentView runs on every call, the views of the previous page are detached.
     */
    private LinearLayout newPage(String subtitle, boolean languages) {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BACK);
        scroll.setFillViewport(true);
        LinearLayout holder = new LinearLayout(this);
        holder.setGravity(Gravity.CENTER_HORIZONTAL);
        int margin = (int) dp(16);
        holder.setPadding(margin, (int) dp(12), margin, (int) dp(12));
        scroll.addView(holder, new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable card = new GradientDrawable();
        card.setColor(PAPER);
        card.setCornerRadius(dp(4));
        card.setStroke((int) dp(1), SOFT);
        page.setBackground(card);
        int pad = (int) dp(24);
        page.setPadding(pad, (int) dp(18), pad, (int) dp(18));
        // Card width is the screen width minus 16 dp on each side, capped at 820 dp. For example,
        // a 400 dp screen gives 368 dp, and a 1000 dp screen gives 820 dp.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - (int) dp(32), (int) dp(820));
        holder.addView(page, new LinearLayout.LayoutParams(width, WRAP_CONTENT));

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(this);
        icon.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        head.addView(icon, new LinearLayout.LayoutParams((int) dp(52), (int) dp(52)));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding((int) dp(14), 0, 0, 0);
        titles.addView(label(isProject() ? "Project Gestalt" : "NieR Gestalt", 28, INK, true));
        titles.addView(label(subtitle, 15, SOFT, false));
        head.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (languages) {
            // Three language tabs, one per TEXTS column, with the selected tab drawn inverted.
            // Tapping a tab saves the choice and calls check(), which rebuilds the page in the new
            // language.
            for (int i = 0; i < 3; i++) {
                TextView tab = label(t("lang" + i), 14, i == language ? LIGHT : INK, true);
                tab.setPadding((int) dp(10), (int) dp(6), (int) dp(10), (int) dp(6));
                if (i == language) tab.setBackground(round(INK, 0));
                final int which = i;
                tab.setOnClickListener(v -> { language = which; saveLanguage(); check(); });
                head.addView(tab);
            }
        }
        page.addView(head);
        View rule = new View(this);
        rule.setBackgroundColor(SOFT);
        // The rule is at least one pixel tall, even where 1 dp comes to less than a pixel.
        LinearLayout.LayoutParams ruleP = new LinearLayout.LayoutParams(MATCH_PARENT, (int) Math.max(1, dp(1)));
        ruleP.setMargins(0, (int) dp(12), 0, (int) dp(14));
        page.addView(rule, ruleP);

        setContentView(scroll);
        return page;
    }

    /**
     * Shared text factory. Every text on these pages uses the serif face, bold or normal.
     */
    private TextView label(String text, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setTypeface(Typeface.create(Typeface.SERIF, bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    /**
     * A stroke of 0 means no border, so 0 cannot be used to ask for a transparent border.
     */
    private GradientDrawable round(int fill, int stroke) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(dp(4));
        if (stroke != 0) shape.setStroke((int) dp(1.5f), stroke);
        return shape;
    }

    /**
     * Appends to the current card at full width with a top margin in dp. It must run after newPage
     * has set page.
     */
    private void add(View view, int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        p.setMargins(0, (int) dp(topDp), 0, 0);
        page.addView(view, p);
    }

    /**
     * A TextView that acts as a button. The touch listener inverts its colours while it is pressed
     * and returns false, so the click listener still fires.
     */
    private TextView button(String text, float sp, View.OnClickListener listener) {
        TextView view = label(text, sp, INK, true);
        view.setGravity(Gravity.CENTER);
        view.setPadding((int) dp(16), (int) dp(12), (int) dp(16), (int) dp(12));
        view.setBackground(round(PAPER_DARK, INK));
        view.setOnTouchListener((v, e) -> {
            // Any action other than DOWN or MOVE, such as UP or CANCEL, restores the normal
            // colours.
            boolean dark = e.getAction() == MotionEvent.ACTION_DOWN
                    || e.getAction() == MotionEvent.ACTION_MOVE;
            v.setBackground(round(dark ? INK : PAPER_DARK, INK));
            ((TextView) v).setTextColor(dark ? LIGHT : INK);
            return false;
        });
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * Adds nothing when no error is set. Otherwise it shows the translated message, plus
     * errorDetail on a second line when that is non-empty, e.g. not_found followed by the missing
     * path.
     */
    private void showError() {
        if (error == null) return;
        String line = t(error) + (errorDetail != null && !errorDetail.isEmpty() ? "\n" + errorDetail : "");
        add(label(line, 15, RED, true), 10);
    }

    /**
     * project selects the installer texts, and the language tabs are always shown. Without
     * all-files access, in either mode, only the permission prompt and button are built. The two
     * picker cards appear only after access is granted.
     */
    private void showChoose(boolean project) {
        newPage(t(project ? "project_sub" : "game_sub"), true);
        add(label(t(project ? "why" : "game_why"), 16, INK, false), 0);
        // Sem acesso a todos os arquivos o jogo nao consegue ler a ISO direto do armazenamento
        if (!Environment.isExternalStorageManager()) {
            add(label(t("perm"), 16, INK, false), 14);
            showError();
            add(button(t("perm_btn"), 18, v -> openPermission()), 16);
            return;
        }
        showError();
        add(label(t("choose"), 20, INK, true), 16);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        // Baseline alignment is off so the two cards line up by their tops, not by the baseline of
        // their first text.
        row.setBaselineAligned(false);
        // Two equal-weight cards separated by a 14 dp spacer. The left card opens the document
        // picker for an ISO file, and the right card opens the folder-tree picker.
        row.addView(card(t("iso"), t("iso_hint"), true, v -> pick(false)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        row.addView(new View(this), new LinearLayout.LayoutParams((int) dp(14), 1));
        row.addView(card(t("folder"), t("folder_hint"), false, v -> pick(true)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        add(row, 10);
        if (project) add(label(t("text_lang"), 14, SOFT, false), 12);
    }

    /**
     * Clickable tile holding a Glyph (a disc outline when disc is true, a folder otherwise), a
     * title and a hint. The touch listener recolours all three while the tile is pressed and
     * returns false, so clicks still reach listener.
     */
    private View card(String title, String hint, boolean disc, View.OnClickListener listener) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding((int) dp(16), (int) dp(14), (int) dp(16), (int) dp(14));
        view.setBackground(round(PAPER_DARK, INK));
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        Glyph glyph = new Glyph(this, disc);
        head.addView(glyph, new LinearLayout.LayoutParams((int) dp(40), (int) dp(40)));
        TextView name = label(title, 20, INK, true);
        name.setPadding((int) dp(12), 0, 0, 0);
        head.addView(name);
        view.addView(head);
        TextView tip = label(hint, 14, SOFT, false);
        tip.setPadding(0, (int) dp(10), 0, 0);
        view.addView(tip);
        view.setOnTouchListener((v, e) -> {
            boolean dark = e.getAction() == MotionEvent.ACTION_DOWN
                    || e.getAction() == MotionEvent.ACTION_MOVE;
            v.setBackground(round(dark ? INK : PAPER_DARK, INK));
            name.setTextColor(dark ? LIGHT : INK);
            tip.setTextColor(dark ? LIGHT : SOFT);
            glyph.color = dark ? LIGHT : INK;
            glyph.invalidate();
            return false;
        });
        view.setClickable(true);
        view.setMinimumHeight((int) dp(110));
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * Builds the progress page and the views that progress() updates. It runs on the UI thread
     * before the worker starts, so bar already exists when the first posted update runs.
     */
    private void showPreparing() {
        newPage(t("preparing"), false);
        stepText = label(t("step0"), 18, INK, false);
        add(stepText, 30);
        bar = new Bar(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH_PARENT, (int) dp(26));
        p.setMargins(0, (int) dp(14), 0, 0);
        page.addView(bar, p);
        percentText = label("0%", 16, INK, true);
        percentText.setGravity(Gravity.CENTER);
        add(percentText, 8);
    }

    /**
     * Shown once builtApk exists. If this app may not install packages, only the settings shortcut
     * appears, and the check() from onResume rebuilds this page after the user comes back.
     */
    private void showReady() {
        newPage(t("ready"), false);
        add(label(t("ready_hint"), 16, INK, false), 0);
        // Antes de instalar libera a fonte desconhecida do proprio app
        if (!getPackageManager().canRequestPackageInstalls()) {
            add(label(t("unknown"), 16, INK, false), 14);
            add(button(t("unknown_btn"), 18, v -> startActivity(
                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName())))), 16);
            return;
        }
        showError();
        add(button(t("install"), 20, v -> install()), 18);
        // Clears only the builtApk reference and the error, so check() falls back to the choose
        // page.
        add(button(t("other"), 15, v -> { builtApk = null; error = null; check(); }), 12);
    }

    /**
     * Final project page. Open launches the game package when a launch intent is found, and
     * uninstall asks the system to remove this installer package.
     */
    private void showDone() {
        newPage(t("done"), false);
        add(label(t("done_hint"), 16, INK, false), 0);
        add(button(t("open"), 20, v -> {
            Intent open = getPackageManager().getLaunchIntentForPackage(GAME);
            if (open != null) startActivity(open);
        }), 18);
        add(button(t("uninstall"), 15, v -> startActivity(
                new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + PROJECT)))), 12);
    }

    /**
     * Tries the per-app all-files settings screen first. If that intent cannot be started, it
     * falls back to the general list.
     */
    private void openPermission() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
        }
    }

    // ---- algum caminho chegou: preparar ----

    private void pick(boolean folder) {
        // Folder picks return a tree URI. File picks accept any MIME type, so .iso files are not
        // filtered out.
        Intent request = folder ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                : new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        // Blocks the check() in onResume until onActivityResult clears the flag.
        picking = true;
        startActivityForResult(request, folder ? PICK_FOLDER : PICK_FILE);
    }

    /**
     * Turns the picked URI into a filesystem path, because GestaltBuilder and nier.toml work with
     * File paths. A URI that cannot be mapped, or whose path does not exist, leads to the not_path
     * error and the choose page again. A cancelled pick just calls check().
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        picking = false;
        if ((code == PICK_FILE || code == PICK_FOLDER) && result == RESULT_OK && data != null && data.getData() != null) {
            String path = code == PICK_FOLDER ? treePath(data.getData()) : pathOf(data.getData());
            if (path != null && new File(path).exists()) {
                File source = new File(path);
                // Escolheram o default.xex no lugar da pasta:
                // a pasta do jogo é a que contem esse arquivo
                if (source.isFile() && source.getName().equalsIgnoreCase("default.xex"))
                    source = source.getParentFile();
                // Clearing the error keeps a message from an earlier attempt off the next pages.
                error = null;
                if (isProject()) prepare(source); else prepareGame(source);
                return;
            }
            error = "not_path";
            errorDetail = null;
        }
        check();
    }

    // Caminho so do jogo: valida e salva o nier.toml,
    // sem montar app nem copiar traducao.
    private void prepareGame(File source) {
        // working is set before the page swap, so onResume cannot replace the progress page while
        // the job runs.
        working = true;
        showPreparing();
        // GestaltBuilder runs off the UI thread. The only result kept is the saved path, written
        // with lang null so any nier_language already in nier.toml stays.
        new Thread(() -> {
            try {
                GestaltBuilder gestalt = new GestaltBuilder(this, this::progress);
                gestalt.check(source);
                // Moves the bar to the config step at 100 percent. A done value of 1 always passes
                // the 50 ms throttle in progress().
                progress(GestaltBuilder.STEP_CONFIG, 1f);
                // A failed write is turned into a Failure, so it reaches the same fail() path as
                // validation errors.
                if (!saveGame(source.getPath(), null))
                    throw new GestaltBuilder.Failure("save_failed");
                runOnUiThread(() -> { working = false; startGame(); });
            } catch (GestaltBuilder.Failure fail) {
                fail(fail);
            }
        }).start();
    }

    /**
     * Full installer flow on a worker thread: validate the copy and get its icon tile, copy the
     * translation into MelbeTix, save nier.toml with the language, build the APK, then show the
     * install page.
     */
    private void prepare(File source) {
        working = true;
        showPreparing();
        // The game gets only two languages here. UI language 0 maps to Portugues, and both 1 and 2
        // map to English, which is what the Spanish text_lang notice says.
        String languageName = language == 0 ? "Portugues" : "English";
        new Thread(() -> {
            try {
                GestaltBuilder gestalt = new GestaltBuilder(this, this::progress);
                byte[] tile = gestalt.check(source);
                gestalt.copyTranslation(melbeTix());
                // 0.19 is the fraction reported for the config step. Because it is below 1, the 50
                // ms throttle may drop it.
                progress(GestaltBuilder.STEP_CONFIG, 0.19f);
                if (!saveGame(source.getPath(), languageName))
                    throw new GestaltBuilder.Failure("save_failed");
                // The icon comes from the nxeart tile returned by check().
                File apk = gestalt.buildApk(GestaltBuilder.launcherIcon(tile));
                progress(GestaltBuilder.STEP_SIGN, 1f);
                // A short pause that lets the full bar show before the page changes.
                Thread.sleep(400);
                // builtApk is set on the UI thread, the same thread on which check() and the
                // buttons read it.
                runOnUiThread(() -> { working = false; builtApk = apk; showReady(); });
            } catch (GestaltBuilder.Failure fail) {
                fail(fail);
            } catch (InterruptedException ignored) { }
        }).start();
    }

    /**
     * Copies a Failure's key and detail into error and errorDetail on the UI thread, clears
     * working and lets check() choose the page. While builtApk is still set in project mode, that
     * page is the install page with the message.
     */
    private void fail(GestaltBuilder.Failure fail) {
        runOnUiThread(() -> {
            working = false;
            error = fail.key;
            errorDetail = fail.detail;
            check();
        });
    }

    /**
     * Time in ms of the last update posted to the UI thread.
     */
    private long lastProgress;

    private void progress(int step, float done) {
        long now = System.currentTimeMillis();
        // Updates less than 50 ms apart are dropped unless done has reached 1, so the finished
        // state of a step is always posted. For example, calls at 0, 30 and 60 ms with done 0.2,
        // 0.3 and 0.4 post only 0.2 and 0.4.
        if (now - lastProgress < 50 && done < 1f) return; // ~20fps basta pra uma barra
        lastProgress = now;
        runOnUiThread(() -> {
            Bar bar = this.bar;
            if (bar == null) return;
            bar.value = done;
            // The step number is clamped to STEP_SIGN, so larger numbers reuse the last step text.
            stepText.setText(t("step" + Math.min(step, GestaltBuilder.STEP_SIGN)));
            // Rounded percent, e.g. done 0.19 shows 19%.
            percentText.setText(Math.round(done * 100) + "%");
        });
    }

    /**
     * Vector icon for the choice cards, drawn relative to the smaller side u: a ring with a hub
     * for a disc, or a rounded body with a tab for a folder. The card's touch listener changes
     * color and then calls invalidate().
     */
    private static final class Glyph extends View {
        int color = INK;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean disc;
        Glyph(Context c, boolean disc) { super(c); this.disc = disc; }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), u = Math.min(w, h);
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(0.07f * u);
            if (disc) {
                c.drawCircle(w / 2, h / 2, 0.44f * u, p);
                c.drawCircle(w / 2, h / 2, 0.12f * u, p);
            } else {
                // The folder body spans 5 to 95 percent across and 25 to 90 percent down. The
                // filled tab sits above its left part, from 14 to 27 percent down.
                c.drawRoundRect(new RectF(0.05f * u, 0.25f * u, 0.95f * u, 0.90f * u), 0.06f * u, 0.06f * u, p);
                p.setStyle(Paint.Style.FILL);
                c.drawRect(0.05f * u, 0.14f * u, 0.42f * u, 0.27f * u, p);
            }
        }
    }

    /**
     * Progress bar whose drawn fill, shown, moves toward the target value by a fifth of the gap on
     * each frame and snaps once within 0.002. From 0 toward 0.5 it draws 0.1, then 0.18, then
     * 0.244.
     */
    private static final class Bar extends View {
        float value, shown;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bar(Context c) { super(c); }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), r = h * 0.15f;
            shown += (value - shown) * 0.2f;
            if (Math.abs(value - shown) < 0.002f) shown = value;
            p.setStyle(Paint.Style.FILL);
            p.setColor(PAPER_DARK);
            c.drawRoundRect(new RectF(0, 0, w, h), r, r, p);
            p.setColor(INK);
            c.drawRoundRect(new RectF(0, 0, w * shown, h), r, r, p);
            // brilho correndo, pra parecer vivo
            float head = (System.currentTimeMillis() % 1700) / 1700f * w * shown;
            p.setShader(new LinearGradient(head - h * 2, 0, head, 0, 0x00FFFFFF, 0x40FFFFFF, Shader.TileMode.CLAMP));
            // The shine band is two bar heights wide and is clamped so it never starts left of x =
            // 0.
            c.drawRect(Math.max(0, head - h * 2), 0, head, h, p);
            // The shader is cleared so the outline is drawn in solid INK.
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(h * 0.06f);
            p.setColor(INK);
            c.drawRoundRect(new RectF(0, 0, w, h), r, r, p);
            // Schedules another frame each time it draws, which drives both the easing and the
            // moving shine.
            postInvalidateOnAnimation();
        }
    }

    // ---- instalar, confirmar, terminar ----

    private void install() {
        // Streams builtApk into a PackageInstaller session for GAME on a worker thread. The
        // outcome comes back later to handleInstallResult through the PendingIntent given to
        // commit, not from this method.
        if (builtApk == null) return;
        working = true;
        newPage(t("installing"), false);
        add(label(t("installing"), 18, INK, false), 30);
        new Thread(() -> {
            try {
                PackageInstaller installer = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params =
                        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Ties the session to the game package name.
                params.setAppPackageName(GAME);
                int id = installer.createSession(params);
                try (PackageInstaller.Session session = installer.openSession(id)) {
                    // Os streams precisam estar fechados antes do commit
                    try (OutputStream out = session.openWrite("base.apk", 0, builtApk.length());
                         InputStream in = new FileInputStream(builtApk)) {
                        // Copies in 64 KiB chunks until read reports end of file.
                        byte[] buffer = new byte[65536];
                        for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
                        // Flushes the staged bytes to storage before the stream closes and commit
                        // runs.
                        session.fsync(out);
                    }
                    // The callback targets this activity with the INSTALLED action. On Android 12
                    // and later FLAG_MUTABLE lets the installer fill in its status extras, and
                    // FLAG_UPDATE_CURRENT reuses the one PendingIntent for request code 0.
                    session.commit(PendingIntent.getActivity(this, 0,
                            new Intent(this, SetupActivity.class).setAction(INSTALLED),
                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)
                                    | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                } catch (Exception failed) {
                    // Nothing is installed: drop the session and the data it staged.
                    installer.abandonSession(id);
                    // Rethrown so the outer catch reports install_failed with the message.
                    throw failed;
                }
            } catch (Exception failed) {
                // A null message becomes an empty detail, which showError leaves out.
                fail(new GestaltBuilder.Failure("install_failed",
                        failed.getMessage() == null ? "" : failed.getMessage()));
            }
        }).start();
    }

    private void handleInstallResult(Intent intent) {
        if (intent == null || !INSTALLED.equals(intent.getAction())) return;
        // A missing status extra counts as STATUS_FAILURE.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The installer asks for user confirmation first. Starting its intent shows the system
        // prompt, and a second callback with the final status arrives later through the same
        // PendingIntent. This activity is exported, so the prompt must lie outside this app and
        // gets none of its URI grants.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system confirmation intent travels in EXTRA_INTENT. When it is absent or
            // resolves to no activity, nothing is started and the current page stays.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            ComponentName prompt = confirm == null ? null : confirm.resolveActivity(getPackageManager());
            if (prompt != null && !prompt.getPackageName().equals(getPackageName())) {
                confirm.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                startActivity(confirm);
            }
            return;
        }
        // Any final status ends the install job, so onResume may run check() again.
        working = false;
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // Success deletes the built APK file and sets installed, so check() keeps showing the
            // done page.
            if (builtApk != null) builtApk.delete();
            builtApk = null;
            installed = true;
            showDone();
        } else {
            error = "install_failed";
            String detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            errorDetail = detail != null ? detail : "";
            // While the APK reference is still held, the install page is rebuilt with the error.
            // Without it, for example in a new instance, check() decides the page.
            if (builtApk != null) {
                showReady();
                // Versao com assinatura diferente ja instalada: desinstale e tente de novo
                if (status == PackageInstaller.STATUS_FAILURE_CONFLICT
                        || status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)
                    add(button(t("uninstall_old"), 15, v -> startActivity(
                            new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + GAME)))), 12);
            } else {
                check();
            }
        }
    }

    // ---- caminhos ----

    private String pathOf(Uri uri) {
        // Maps a document URI to a path through its document ID. Any exception from the lookup
        // yields null.
        try {
            return idToPath(DocumentsContract.getDocumentId(uri));
        } catch (Exception e) { return null; }
    }
    private String treePath(Uri uri) {
        // Same as pathOf, but for the root document of a picked folder tree.
        try { return idToPath(DocumentsContract.getTreeDocumentId(uri)); }
        catch (Exception e) { return null; }
    }
    /**
     * Decodes document IDs of the form volume:relative. raw:/storage/emulated/0/x.iso returns the
     * part after raw:, and primary:Games/x.iso gives the external storage path plus /Games/x.iso.
     * primary: alone gives the storage root, and ABCD-1234:Games gives /storage/ABCD-1234/Games.
     * An ID with no colon returns null, which onActivityResult turns into not_path.
     */
    private static String idToPath(String id) {
        if (id.startsWith("raw:")) return id.substring(4);
        int colon = id.indexOf(':');
        if (colon < 0) return null;
        String volume = id.substring(0, colon), rest = id.substring(colon + 1);
        String storage = Environment.getExternalStorageDirectory().getPath();
        if (volume.equals("primary")) return rest.isEmpty() ? storage : storage + "/" + rest;
        // O volume "home" aponta pra pasta Documents do armazenamento interno
        if (volume.equals("home")) return storage + "/Documents/" + rest;
        return "/storage/" + volume + (rest.isEmpty() ? "" : "/" + rest);
    }

    /**
     * Returns the value of the first line that starts with game_data_root. The text after = is
     * trimmed, and if it begins with a quote, its first and last characters are dropped:
     * game_data_root = '/sdcard/x.iso' returns /sdcard/x.iso. A missing file, key or value, or a
     * read error, returns null.
     */
    private String savedGame() {
        try {
            File toml = new File(melbeTix(), "nier.toml");
            if (!toml.exists()) return null;
            for (String line : Files.readAllLines(toml.toPath(), UTF_8)) {
                String l = line.trim();
                if (!l.startsWith("game_data_root")) continue;
                int eq = l.indexOf('=');
                if (eq < 0) continue;
                String v = l.substring(eq + 1).trim();
                if (v.length() >= 2 && (v.charAt(0) == '\'' || v.charAt(0) == '"'))
                    v = v.substring(1, v.length() - 1);
                return v.isEmpty() ? null : v;
            }
        } catch (Exception ignored) { }
        return null;
    }

    // Salva o caminho do jogo preservando o resto do nier.toml (idioma, etc.)
    private static boolean saveGame(String game, String lang) {
        // Rewrites nier.toml with game_data_root first, then nier_language when lang is given,
        // then every other old line in its original order. The path goes in single quotes, TOML's
        // literal-string form, with backslashes turned into slashes. Any I/O error returns false,
        // which callers turn into save_failed.
        try {
            melbeTix().mkdirs();
            File toml = new File(melbeTix(), "nier.toml");
            List<String> out = new ArrayList<>();
            out.add("game_data_root = '" + game.replace('\\', '/') + "'");
            // No fluxo completo (lang != null) atualiza nier_language; no fluxo
            // so-do-jogo, preserva o idioma que ja estava gravado.
            if (lang != null) out.add("nier_language = \"" + lang + "\"");
            if (toml.exists())
                for (String line : Files.readAllLines(toml.toPath(), UTF_8)) {
                    String l = line.trim();
                    // A leading byte-order mark is stripped only for the key test, and the line is
                    // copied unchanged.
                    if (l.startsWith("\uFEFF")) l = l.substring(1);
                    // Old game_data_root lines are always dropped. Old nier_language lines are
                    // dropped only when a new one was added above.
                    if (!l.startsWith("game_data_root") && (lang == null || !l.startsWith("nier_language")))
                        out.add(line);
                }
            try (FileOutputStream o = new FileOutputStream(toml))   {
                // readAllLines strips the old line terminators, so the file is written back with
                // \n endings and one trailing newline.
                o.write((String.join("\n", out) + "\n").getBytes(UTF_8));
            }
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * idioma.txt wins when it holds pt, en or es. Otherwise a Portuguese or Spanish device locale
     * picks that language, and any other locale gets English (1).
     */
    private int savedLanguage() {
        try {
            File file = new File(melbeTix(), "idioma.txt");
            if (file.exists()) {
                String saved = new String(Files.readAllBytes(file.toPath()), UTF_8).trim();
                if (saved.equals("pt")) return 0;
                if (saved.equals("en")) return 1;
                if (saved.equals("es")) return 2;
            }
        } catch (Exception ignored) { }
        String lang = Locale.getDefault().getLanguage();
        return lang.equals("pt") ? 0 : lang.equals("es") ? 2 : 1;
    }

    /**
     * Writes the two-letter code matching the language index. Errors are ignored, so the choice
     * then lasts only for this activity instance.
     */
    private void saveLanguage() {
        try {
            melbeTix().mkdirs();
            try (FileOutputStream o = new FileOutputStream(new File(melbeTix(), "idioma.txt"))) {
                o.write(new String[]{"pt", "en", "es"}[language].getBytes(UTF_8));
            }
        } catch (Exception ignored) { }
    }

    private void startGame() {
        // finish() removes the setup screen, so going back from the game does not return to it.
        startActivity(new Intent(this, NierActivity.class));
        finish();
    }

    static {
        // Each call stores the Portuguese, English and Spanish versions of one key, in the column
        // order used by language. progress() builds the step0 to step8 keys, and Failure keys are
        // looked up here as error texts.
        text("lang0", "Português", "Português", "Português");
        text("lang1", "English", "English", "English");
        text("lang2", "Español", "Español", "Español");
        text("project_sub", "Instalador do NieR Gestalt para Android", "NieR Gestalt installer for Android", "Instalador de NieR Gestalt para Android");
        text("game_sub", "Falta só um passo para jogar.", "Just one step left before you play.", "Solo falta un paso para jugar.");
        text("why", "Este app não traz nenhum arquivo do jogo. Ele lê a sua própria cópia de NieR Gestalt (Xbox 360), confere se está tudo certo e cria o app \"NieR Gestalt\" com o ícone do seu disco. Depois disso, este instalador pode ser desinstalado.",
                "This app carries none of the game's files. It reads your own copy of NieR Gestalt (Xbox 360), checks it and creates the \"NieR Gestalt\" app with your disc's icon. After that, this installer can be uninstalled.",
                "Esta app no trae ningún archivo del juego. Lee tu propia copia de NieR Gestalt (Xbox 360), la comprueba y crea la app \"NieR Gestalt\" con el icono de tu disco. Después, este instalador se puede desinstalar.");
        text("game_why", "Os gráficos, sons e textos são lidos da sua própria cópia de NieR Gestalt (Xbox 360).",
                "The graphics, sound and text are read from your own copy of NieR Gestalt (Xbox 360).",
                "Los gráficos, el sonido y los textos se leen de tu propia copia de NieR Gestalt (Xbox 360).");
        text("perm", "Primeiro, permita o acesso a todos os arquivos: o jogo lê a sua ISO direto do armazenamento. Toque no botão, ative a permissão e volte para cá.",
                "First, allow access to all files: the game reads your ISO straight from storage. Tap the button, turn the permission on and come back.",
                "Primero, permite el acceso a todos los archivos: el juego lee tu ISO directamente del almacenamiento. Toca el botón, activa el permiso y vuelve.");
        text("perm_btn", "Dar permissão", "Allow", "Dar permiso");
        text("choose", "Onde está a sua cópia?", "Where is your copy?", "¿Dónde está tu copia?");
        text("iso", "Arquivo ISO", "ISO file", "Archivo ISO");
        text("iso_hint", "A imagem do disco (.iso), do jeito que está. Não precisa extrair nada.",
                "The disc image (.iso), as it is. Nothing needs to be extracted.",
                "La imagen del disco (.iso), tal como está. No hace falta extraer nada.");
        text("folder", "Pasta extraída", "Extracted folder", "Carpeta extraída");
        text("folder_hint", "A pasta onde a ISO foi extraída: a que tem o default.xex e a pasta media.",
                "The folder the ISO was extracted to: the one with default.xex and the media folder.",
                "La carpeta donde se extrajo la ISO: la que tiene default.xex y la carpeta media.");
        // Shown under the choose cards in project mode. It states the game language that prepare()
        // writes for each UI language.
        text("text_lang", "Os textos do jogo ficarão em português.", "The game's text will be in English.", "El juego no trae español: los textos estarán en inglés.");
        text("preparing", "Preparando o NieR Gestalt", "Preparing NieR Gestalt", "Preparando NieR Gestalt");
        text("step0", "Abrindo a sua cópia...", "Opening your copy...", "Abriendo tu copia...");
        text("step1", "Lendo o default.xex...", "Reading default.xex...", "Leyendo default.xex...");
        text("step2", "Conferindo se é o NieR Gestalt...", "Checking that it is NieR Gestalt...", "Comprobando que sea NieR Gestalt...");
        text("step3", "Conferindo os arquivos do jogo...", "Checking the game files...", "Comprobando los archivos del juego...");
        text("step4", "Extraindo o ícone do disco...", "Taking the icon from the disc...", "Sacando el icono del disco...");
        text("step5", "Copiando a tradução...", "Copying the translation...", "Copiando la traducción...");
        text("step6", "Salvando a configuração...", "Saving the settings...", "Guardando la configuración...");
        text("step7", "Montando o app NieR Gestalt...", "Building the NieR Gestalt app...", "Montando la app NieR Gestalt...");
        text("step8", "Assinando o app...", "Signing the app...", "Firmando la app...");
        text("ready", "Pronto para instalar", "Ready to install", "Listo para instalar");
        text("ready_hint", "O app NieR Gestalt foi criado com o ícone do seu disco. Agora é só instalar.",
                "The NieR Gestalt app was created with your disc's icon. Now just install it.",
                "La app NieR Gestalt se creó con el icono de tu disco. Ahora solo hay que instalarla.");
        text("install", "Instalar o NieR Gestalt", "Install NieR Gestalt", "Instalar NieR Gestalt");
        text("unknown", "O Android precisa deixar o Project Gestalt instalar apps. Toque no botão, ative \"Permitir desta fonte\" e volte para cá.",
                "Android must allow Project Gestalt to install apps. Tap the button, turn on \"Allow from this source\" and come back.",
                "Android debe permitir que Project Gestalt instale apps. Toca el botón, activa \"Permitir de esta fuente\" y vuelve.");
        text("unknown_btn", "Permitir", "Allow", "Permitir");
        text("installing", "Instalando...", "Installing...", "Instalando...");
        text("done", "NieR Gestalt instalado!", "NieR Gestalt installed!", "¡NieR Gestalt instalado!");
        text("done_hint", "O app NieR Gestalt já está na sua tela inicial. Este instalador não é mais necessário.",
                "The NieR Gestalt app is on your home screen. This installer is no longer needed.",
                "La app NieR Gestalt ya está en tu pantalla de inicio. Este instalador ya no hace falta.");
        text("open", "Abrir o NieR Gestalt", "Open NieR Gestalt", "Abrir NieR Gestalt");
        text("uninstall", "Desinstalar o Project Gestalt", "Uninstall Project Gestalt", "Desinstalar Project Gestalt");
        text("other", "Escolher outra cópia", "Choose another copy", "Elegir otra copia");
        text("retry", "Tentar de novo", "Try again", "Intentar de nuevo");
        text("install_failed", "A instalação não terminou. Se já existe um NieR instalado por outro APK, desinstale-o e tente de novo.",
                "The installation did not finish. If a NieR from another APK is installed, uninstall it and try again.",
                "La instalación no terminó. Si ya hay un NieR instalado desde otro APK, desinstálalo e inténtalo de nuevo.");
        text("uninstall_old", "Desinstalar o antigo", "Uninstall the old one", "Desinstalar el antiguo");
        // check() puts the missing saved path in errorDetail, so it appears on the line after this
        // text.
        text("not_found", "Não encontrei o jogo em:", "The game was not found at:", "No encontré el juego en:");
        text("not_path", "Não consegui abrir esse arquivo direto. Escolha pelo armazenamento interno ou cartão SD (não por \"Recentes\" ou \"Downloads\" do menu lateral).",
                "That file could not be opened directly. Pick it from internal storage or the SD card (not from \"Recent\" or \"Downloads\" in the side menu).",
                "No pude abrir ese archivo directamente. Elígelo desde el almacenamiento interno o la tarjeta SD (no desde \"Recientes\" o \"Descargas\" del menú lateral).");
        text("open_failed", "Não consegui abrir esse arquivo.", "That file could not be opened.", "No pude abrir ese archivo.");
        text("not_xbox", "Esse arquivo não parece uma imagem de disco de Xbox 360.",
                "That file does not look like an Xbox 360 disc image.",
                "Ese archivo no parece una imagen de disco de Xbox 360.");
        text("no_xex", "Não achei o default.xex nessa cópia.", "default.xex was not found in this copy.", "No encontré default.xex en esta copia.");
        text("bad_xex", "O default.xex está danificado ou não é um executável de Xbox 360.",
                "default.xex is damaged or is not an Xbox 360 executable.",
                "default.xex está dañado o no es un ejecutable de Xbox 360.");
        text("wrong_game", "Essa cópia não é o NieR Gestalt de Xbox 360. ID do título encontrado:",
                "This copy is not NieR Gestalt for the Xbox 360. Title ID found:",
                "Esta copia no es NieR Gestalt de Xbox 360. ID de título encontrado:");
        text("no_media", "Faltam os arquivos do jogo (a pasta media) nessa cópia.",
                "The game files (the media folder) are missing from this copy.",
                "Faltan los archivos del juego (la carpeta media) en esta copia.");
        text("save_failed", "Não consegui gravar na pasta MelbeTix.", "Could not write to the MelbeTix folder.", "No pude escribir en la carpeta MelbeTix.");
        text("apk_failed", "Não consegui montar o app.", "Could not build the app.", "No pude montar la app.");
    }

    /**
     * Helper for the static block. A repeated key replaces the earlier entry in the HashMap.
     */
    private static void text(String key, String pt, String en, String es) {
        TEXTS.put(key, new String[]{pt, en, es});
    }
}
