/*
 * Builds small copies of the game in code and plays the user's part on an activity under
 * Robolectric. png feeds nxeart, and xex plus nxeart feed folder or disc, which lay out an
 * extracted folder or a sector-addressed image. The screen helpers read text in view order, find
 * and tap views by text, answer the system picker, and spin the main looper until a condition
 * holds, for at most 60 seconds.
 */
package com.melbetix.gestalt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Tiny copies of the game, made in code, and the user's part on the screen. */
final class Fixtures {
    /**
     * A title id other than the game's. The app shows it in hex, as 12345678.
     */
    static final int OTHER_TITLE = 0x12345678;

    /** default.xex with one optional header, the execution info, holding the title id. */
    static byte[] xex(int title) {
        // ByteBuffer is big-endian by default. Offset 20 holds 1, the count GestaltBuilderTest
        // raises to 4 to run the header list past the 48 bytes. Offsets 24 and 28 are the one
        // header's key and the offset 32 of its block, and the title id sits 12 bytes into that
        // block, at 44.
        ByteBuffer b = ByteBuffer.allocate(48);
        b.put("XEX2".getBytes(StandardCharsets.US_ASCII));
        b.putInt(20, 1).putInt(24, 0x0004_0006).putInt(28, 32).putInt(44, title);
        return b.array();
    }

    /** A solid square PNG of the given colour. */
    static byte[] png(int rgb, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }

    /** A CON package header with the tile at 0x171A. */
    static byte[] nxeart(byte[] tile) {
        // The layout is big-endian: the magic at 0, the tile length at 0x1712, and the tile bytes
        // from 0x171A to the end. The array is therefore exactly 0x171A plus the tile length.
        ByteBuffer b = ByteBuffer.allocate(0x171A + tile.length);
        b.put("CON ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(0x1712, tile.length);
        b.position(0x171A);
        b.put(tile);
        return b.array();
    }

    /** An extracted copy: default.xex, media/ and nxeart (when not null). */
    static File folder(File dir, byte[] xex, boolean media, byte[] nxeart) throws IOException {
        dir.mkdirs();
        Files.write(new File(dir, "default.xex").toPath(), xex);
        if (media) {
            new File(dir, "media").mkdirs();
        }
        if (nxeart != null) {
            Files.write(new File(dir, "nxeart").toPath(), nxeart);
        }
        return dir;
    }

    /**
     * An XDVDFS image whose game partition starts at offset: root table at sector 33 holding
     * default.xex (left link to media, right link to nxeart); media (a folder, or else a file)
     * holds movie.bin.
     */
    static File disc(File file, long offset, byte[] xex, boolean mediaFolder, byte[] nxeart)
            throws IOException {
        byte[] movie = "movie".getBytes(StandardCharsets.US_ASCII);
        // Sectors are 2048 bytes, counted from offset: 32 is the descriptor, 33 the root table, 34
        // the media table, then default.xex, nxeart and movie.bin follow each other. With a
        // 48-byte xex and an nxeart of 0x171A plus a small PNG, art lands at 36 and movie at 39.
        int xexSector = 35;
        int artSector = xexSector + sectors(xex.length);
        int movieSector = artSector + sectors(nxeart.length);
        ByteBuffer root = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        // entry returns the next aligned position: default.xex at 0 ends at 28, media at 28 ends
        // at 48, and nxeart goes at 48.
        int media = entry(root, 0, 0, 0, xexSector, xex.length, 0x80, "default.xex");
        // As a folder, media points at table 34 with attribute 0x10. Otherwise it is a plain 0x80
        // entry holding the movie bytes directly.
        int art = entry(root, media, 0, 0, mediaFolder ? 34 : movieSector,
                mediaFolder ? 2048 : movie.length, mediaFolder ? 0x10 : 0x80, "media");
        entry(root, art, 0, 0, artSector, nxeart.length, 0x80, "nxeart");
        // Links count in 4-byte units, so default.xex gets left 28/4 = 7 (media) and right 48/4 =
        // 12 (nxeart). The other two entries have no children.
        root.putShort(0, (short) (media / 4)).putShort(2, (short) (art / 4));
        ByteBuffer sub = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        entry(sub, 0, 0, 0, movieSector, movie.length, 0x80, "movie.bin");

        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // RandomAccessFile in rw mode keeps old contents, so the file is emptied first.
            out.setLength(0);
            ByteBuffer desc = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
            // Little-endian: the 20-byte magic, then root table sector 33 and its size 2048, 28
            // bytes in all.
            desc.put("MICROSOFT*XBOX*MEDIA".getBytes(StandardCharsets.US_ASCII)).putInt(33).putInt(2048);
            write(out, offset, 32, desc.array());
            write(out, offset, 33, root.array());
            write(out, offset, 34, sub.array());
            write(out, offset, xexSector, xex);
            write(out, offset, artSector, nxeart);
            write(out, offset, movieSector, movie);
        }
        return file;
    }

    private static int sectors(int bytes) {
        // Rounds up: 1 or 2048 bytes take 1 sector, 2049 bytes take 2, and 0 bytes take none.
        return (bytes + 2047) / 2048;
    }

    /** Writes one directory entry at pos and returns where the next one starts (4-byte aligned). */
    private static int entry(ByteBuffer table, int pos, int left, int right, int sector, int size,
                             int attributes, String name) {
        // Each entry holds the left and right links as shorts, the sector and size as ints, the
        // attributes and name length as bytes, and the name from byte 14.
        table.putShort(pos, (short) left).putShort(pos + 2, (short) right)
                .putInt(pos + 4, sector).putInt(pos + 8, size)
                .put(pos + 12, (byte) attributes).put(pos + 13, (byte) name.length());
        table.position(pos + 14);
        table.put(name.getBytes(StandardCharsets.US_ASCII));
        // Rounds pos plus 14 plus the name length up to a multiple of 4: 0 + 14 + 11 = 25 gives
        // 28.
        return (pos + 14 + name.length() + 3) & ~3;
    }

    private static void write(RandomAccessFile out, long offset, int sector, byte[] data)
            throws IOException {
        // The long multiply keeps large sector numbers from overflowing int before offset is
        // added.
        out.seek(offset + sector * 2048L);
        out.write(data);
    }

    // -- the device and the screen --

    /** Starts SetupActivity as the launcher does, under the package being run. */
    static ActivityController<SetupActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent comes from whichever manifest the runner loaded, so the same call
        // opens the installer or the game package.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(SetupActivity.class, launcher).setup();
    }

    /** Grants or takes back all-files access for the package being run. */
    static void allFilesAccess(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName(), mode);
    }

    /** Every text on the window, one a line. */
    static String page(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // Buttons are TextViews too, so their labels count. The walk is depth-first in child
        // order, which lets tests match several lines in sequence.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first view of that class on the window. */
    static <T extends View> T first(Activity activity, Class<T> type) {
        return type.cast(first(activity.getWindow().getDecorView(), type::isInstance));
    }

    private static View first(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = first(((ViewGroup) view).getChildAt(i), wanted);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    /** Taps the text, or the card that holds it. */
    static void tap(Activity activity, String text) {
        View view = first(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on the page:\n" + page(activity));
        }
        // Climbs to the nearest ancestor with a click listener, so tapping a card's title clicks
        // the card.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps a card and answers the system picker with the document id. */
    static void pick(Activity activity, String card, String documentId) {
        tap(activity, card);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Popping it here keeps later getNextStartedActivity calls in tests from seeing the picker
        // request.
        shadowOf(activity).getNextStartedActivity(); // the same request, in the list of all starts
        String authority = "com.android.externalstorage.documents";
        // A folder request gets a tree URI and a file request gets a document URI, both under the
        // external storage authority.
        Intent result = new Intent().setData(Intent.ACTION_OPEN_DOCUMENT_TREE.equals(request.getAction())
                ? DocumentsContract.buildTreeDocumentUri(authority, documentId)
                : DocumentsContract.buildDocumentUri(authority, documentId));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            // Idling runs what the worker threads posted to the main thread. The condition is read
            // only after that.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Waits until the preparing page, with its percentage, is gone or the activity ends. */
    static void awaitWork(Activity activity) throws InterruptedException {
        // While work runs, the page has a line made only of digits and %, such as 0%. (?s) lets .*
        // span lines, so waiting goes on while such a line exists.
        await(() -> activity.isFinishing() || !page(activity).matches("(?s).*\\n\\d+%\\n.*"));
    }
}
