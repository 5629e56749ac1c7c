/*
 * Validates a user-supplied game dump, either an extracted folder or a disc image, and then
 * assembles an installable Android package from it. check reads default.xex, requires the expected
 * title id and a media directory, and pulls the launcher tile out of the nxeart package header.
 * copyTranslation copies the bundled TEXT assets into the game folder, and launcherIcon rescales
 * the tile. buildApk merges a bundled base APK with this app's own classes.dex and native
 * libraries, then signs the result. Each stage reports progress through Listener as a step index
 * plus an overall fraction, and errors surface as Failure, whose key names a message and whose
 * detail adds context.
 */
package com.melbetix.gestalt;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.android.apksig.ApkSigner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Checks the dumped game and produces the patched APK. */
final class GestaltBuilder {

    /**
     * Step indices passed to Listener.step, numbered in the order that check, copyTranslation and
     * buildApk report them.
     */
    static final int STEP_OPEN = 0;
    static final int STEP_XEX = 1;
    static final int STEP_CHECK = 2;
    static final int STEP_FILES = 3;
    static final int STEP_ICON = 4;
    static final int STEP_TEXT = 5;
    static final int STEP_CONFIG = 6;
    static final int STEP_APK = 7;
    static final int STEP_SIGN = 8;
    /**
     * Count of the step indices above, from STEP_OPEN at 0 through STEP_SIGN at 8.
     */
    static final int STEPS = 9;

    /**
     * Title id that check demands from default.xex; any other nonzero id raises wrong_game, with
     * the id as eight hex digits in the detail.
     */
    static final int NIER_TITLE_ID = 0x535107E8;

    /**
     * Called synchronously on the builder's thread; fraction is overall completion, not completion
     * of the given step.
     */
    interface Listener {
        void step(int step, float fraction);
    }

    /** A failure carrying the message key plus an optional detail string. */
    static final class Failure extends Exception {
        /**
         * Key names the message to show; the one-argument constructor sets detail to an empty
         * string.
         */
        final String key;
        final String detail;

        Failure(String key) { this(key, ""); }

        Failure(String key, String detail) {
            // The key also becomes the exception message, so logs show it even where detail is
            // dropped.
            super(key);
            this.key = key;
            this.detail = detail;
        }
    }

    private final Context context;
    private final Listener listener;

    GestaltBuilder(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Reads four bytes at o as an unsigned little-endian value into a long, so the result is never
     * negative; bytes 78 56 34 12 give 0x12345678.
     */
    static long le32(byte[] a, int o) {
        return (a[o] & 0xffL) | ((a[o + 1] & 0xffL) << 8)
                | ((a[o + 2] & 0xffL) << 16) | ((a[o + 3] & 0xffL) << 24);
    }

    /**
     * Big-endian counterpart returning an int, so a value with the top bit set comes back
     * negative; bytes 12 34 56 78 give 0x12345678.
     */
    static int be32(byte[] a, int o) {
        return ((a[o] & 0xff) << 24) | ((a[o + 1] & 0xff) << 16)
                | ((a[o + 2] & 0xff) << 8) | (a[o + 3] & 0xff);
    }

    /** Title id from the XEX2 execution-info header (id 0x40006), stored big-endian, or 0. */
    static int titleId(byte[] xex) {
        // 24 bytes covers the magic and the header count read at offset 20.
        if (xex == null || xex.length < 24) {
            return 0;
        }
        if (!new String(xex, 0, 4, StandardCharsets.US_ASCII).equals("XEX2")) {
            return 0;
        }
        // Optional headers follow at offset 24 as 8-byte pairs of id and value; for the
        // execution-info id, the value is an offset into the file.
        int count = be32(xex, 20);
        for (int i = 0; i < count; i++) {
            // Entry i starts at 24 + 8i, so entry 2 sits at byte 40; a count that runs past the
            // buffer ends the search with 0.
            int o = 24 + i * 8;
            if (o + 8 > xex.length) {
                return 0;
            }
            int id = be32(xex, o);
            int data = be32(xex, o + 4);
            // data >= 0 rejects offsets whose top bit be32 turned into a sign; the title id is
            // read at data + 12, so the block must leave 16 bytes in the buffer.
            if (id == 0x0004_0006 && data >= 0 && data + 16 <= xex.length) {
                return be32(xex, data + 12);
            }
        }
        return 0;
    }

    /** PNG tile out of a PIRS/LIVE/CON package header (fixed layout), or null. */
    static byte[] tile(byte[] pkg) {
        // 0x1722 is the smallest size that holds the length word at 0x1712 and eight image bytes
        // from 0x171A.
        if (pkg == null || pkg.length < 0x1722) {
            return null;
        }
        String magic = new String(pkg, 0, 4, StandardCharsets.US_ASCII);
        if (!magic.equals("PIRS") && !magic.equals("LIVE") && !magic.equals("CON ")) {
            return null;
        }
        int len = be32(pkg, 0x1712);
        // The image must be longer than eight bytes, fit in the buffer, and begin with 0x89, the
        // first byte of the PNG signature.
        if (len <= 8 || 0x171A + len > pkg.length || (pkg[0x171A] & 0xff) != 0x89) {
            return null;
        }
        byte[] out = new byte[len];
        System.arraycopy(pkg, 0x171A, out, 0, len);
        return out;
    }

    /**
     * Returns null rather than throwing when the path is missing, is a directory or is larger than
     * limit, so callers can map each case to their own failure key.
     */
    static byte[] readAll(File f, long limit) throws IOException {
        if (!f.isFile() || f.length() > limit) {
            return null;
        }
        return Files.readAllBytes(f.toPath());
    }

    // -- check --

    /** @return the launcher tile from the package header, or null when there is none. */
    byte[] check(File source) throws Failure {
        // Both branches end with xex validated and pkg holding either the nxeart bytes or null; a
        // missing nxeart is not an error and only means there is no tile.
        try {
            listener.step(STEP_OPEN, 0.01f);
            byte[] xex;
            byte[] pkg;
            // An extracted folder is read through the normal filesystem; anything else is treated
            // as a disc image and parsed with Disc.
            if (source.isDirectory()) {
                listener.step(STEP_XEX, 0.03f);
                xex = readAll(new File(source, "default.xex"), 64 * 1024 * 1024);
                if (xex == null) {
                    throw new Failure("no_xex");
                }
                // Validation runs before the media check, so a wrong game is reported as
                // wrong_game even if it also lacks media.
                check(xex);
                listener.step(STEP_FILES, 0.07f);
                if (!new File(source, "media").isDirectory()) {
                    throw new Failure("no_media");
                }
                listener.step(STEP_ICON, 0.09f);
                pkg = readAll(new File(source, "nxeart"), 32 * 1024 * 1024);
            } else {
                // Checked up front so an unreadable image gives open_failed before Disc tries to
                // open it.
                if (!source.canRead()) {
                    throw new Failure("open_failed");
                }
                // try-with-resources closes the image even when a Failure is thrown inside the
                // block.
                try (Disc disc = new Disc(source)) {
                    if (!disc.isXbox()) {
                        throw new Failure("not_xbox");
                    }
                    listener.step(STEP_XEX, 0.03f);
                    xex = disc.readFile("default.xex", 64 * 1024 * 1024);
                    if (xex == null) {
                        throw new Failure("no_xex");
                    }
                    check(xex);
                    listener.step(STEP_FILES, 0.07f);
                    long[] media = disc.find("media");
                    // find returns {sector, size, isDirectory}; index 2 being 0 means media exists
                    // but is a file, which counts as missing.
                    if (media == null || media[2] == 0) {
                        throw new Failure("no_media");
                    }
                    listener.step(STEP_ICON, 0.09f);
                    pkg = disc.readFile("nxeart", 32 * 1024 * 1024);
                }
            }
            // tile returns null for a null or malformed header, so the result is a null icon
            // rather than a failure.
            return tile(pkg);
        } catch (IOException e) {
            // Any read error, including those from Disc, becomes open_failed; a null message turns
            // into an empty detail.
            throw new Failure("open_failed", e.getMessage() == null ? "" : e.getMessage());
        }
    }

    /**
     * Reports STEP_CHECK and separates two cases: 0 means no title id was found, and any other
     * mismatch means a different game.
     */
    private void check(byte[] xex) throws Failure {
        listener.step(STEP_CHECK, 0.05f);
        int title = titleId(xex);
        if (title == 0) {
            throw new Failure("bad_xex");
        }
        if (title != NIER_TITLE_ID) {
            throw new Failure("wrong_game", String.format("%08X", title));
        }
    }

    // -- translations --

    /** Copies the bundled TEXT assets into the game folder. */
    void copyTranslation(File folder) throws Failure {
        try {
            listener.step(STEP_TEXT, 0.10f);
            // Paths are collected first so the progress fraction can be based on the total count.
            List<String> assets = new ArrayList<>();
            listAssets(context.getAssets(), "TEXT", assets);
            byte[] buf = new byte[64 * 1024];
            for (int i = 0; i < assets.size(); i++) {
                // Asset paths keep their TEXT/ prefix, so files land under folder/TEXT with the
                // same subfolders; an existing file is overwritten.
                File target = new File(folder, assets.get(i));
                // The mkdirs result is not checked, so a failure to create the folder shows up as
                // an IOException from FileOutputStream.
                target.getParentFile().mkdirs();
                try (InputStream in = context.getAssets().open(assets.get(i));
                     OutputStream out = new FileOutputStream(target)) {
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
                // Progress moves from 0.10 to 0.18 across the files; with four assets the second
                // reports 0.10 + 0.08 * 2 / 4 = 0.14. An empty list skips the loop, so the
                // division never sees zero.
                listener.step(STEP_TEXT, 0.10f + 0.08f * (i + 1) / assets.size());
            }
        } catch (IOException e) {
            throw new Failure("save_failed", e.getMessage() == null ? "" : e.getMessage());
        }
    }

    /**
     * Walks the asset tree depth first, adding leaf paths in listing order.
     */
    private static void listAssets(AssetManager mgr, String path, List<String> out) throws IOException {
        String[] entries = mgr.list(path);
        if (entries == null) {
            return;
        }
        for (String e : entries) {
            String child = path + "/" + e;
            String[] grand = mgr.list(child);
            // AssetManager.list gives an empty array for a file, so an entry with no children is
            // treated as a leaf and added.
            if (grand != null && grand.length > 0) {
                listAssets(mgr, child, out);
            } else {
                out.add(child);
            }
        }
    }

    // -- icon --

    /** Rescales a PNG tile to a 192x192 PNG launcher icon, or null if it can't be decoded. */
    static byte[] launcherIcon(byte[] png) {
        if (png == null) {
            return null;
        }
        // decodeByteArray returns null for bytes it cannot decode, and that becomes a null icon.
        Bitmap src = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (src == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The whole source is stretched to 192x192 without keeping its aspect ratio, with
        // filtering for smoother scaling.
        new Canvas(out).drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),
                new Rect(0, 0, 192, 192), paint);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        out.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    // -- apk --

    File buildApk(byte[] icon) throws Failure {
        // Work files live in the app cache under gestalt; outputs from an earlier run are deleted
        // first so a stale APK is not returned.
        File dir = new File(context.getCacheDir(), "gestalt");
        dir.mkdirs();
        File unsigned = new File(dir, "nier-unsigned.apk");
        File signed = new File(dir, "NieR Gestalt.apk");
        unsigned.delete();
        signed.delete();
        try {
            listener.step(STEP_APK, 0.20f);
            // The running app's own installed APK, which supplies classes.dex and the native
            // libraries.
            File installed = new File(context.getApplicationInfo().sourceDir);
            File base = new File(dir, "game_base.apk");
            // The bundled base APK is copied to a real file because ZipFile needs a file, which an
            // asset stream cannot give.
            try (InputStream in = context.getAssets().open("game_base.apk")) {
                Files.copy(in, base.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            try (ZipFile baseZip = new ZipFile(base);
                 ZipFile self = new ZipFile(installed);
                 ZipOutputStream out = new ZipOutputStream(new FileOutputStream(unsigned))) {
                for (Enumeration<? extends ZipEntry> e = baseZip.entries(); e.hasMoreElements(); ) {
                    ZipEntry ze = e.nextElement();
                    String name = ze.getName();
                    // Existing signature files are dropped because the contents change.
                    if (name.startsWith("META-INF/")) {
                        continue; // rebuilt signature blocks come from v2 signing below
                    }
                    // Every res/ entry ending in ic_launcher.png is replaced by the new icon,
                    // covering all density folders; with no icon, the base image is kept.
                    byte[] data = icon != null && name.startsWith("res/")
                            && name.endsWith("ic_launcher.png") ? icon : readEntry(baseZip, ze);
                    // resources.arsc is written uncompressed; every other base entry uses the
                    // stream's default deflate level.
                    put(out, name, data, name.equals("resources.arsc"));
                }
                // classes.dex comes from this app and is written after the base entries, so the
                // base must not hold its own classes.dex, or ZipOutputStream rejects the duplicate
                // name.
                put(out, "classes.dex", readEntry(self, self.getEntry("classes.dex")), false);

                // Move the native libraries bundled under assets/lib into lib/arm64-v8a.
                List<ZipEntry> libs = new ArrayList<>();
                // total sums entry sizes for progress; an unknown size of -1 counts as 1, so total
                // is never zero.
                long total = 0;
                for (Enumeration<? extends ZipEntry> e = self.entries(); e.hasMoreElements(); ) {
                    ZipEntry ze = e.nextElement();
                    if (ze.getName().startsWith("assets/lib/") && ze.getName().endsWith(".so")) {
                        libs.add(ze);
                        total += Math.max(1, ze.getSize());
                    }
                }
                // With no libraries found, the build stops as apk_failed, with the searched folder
                // as detail.
                if (libs.isEmpty()) {
                    throw new Failure("apk_failed", "assets/lib");
                }
                // Applies only to entries written from here on, trading size for speed on the
                // large libraries.
                out.setLevel(Deflater.BEST_SPEED);
                long done = 0;
                byte[] buf = new byte[64 * 1024];
                for (ZipEntry lib : libs) {
                    // assets/lib/libfoo.so becomes lib/arm64-v8a/libfoo.so; any subfolders under
                    // assets/lib stay in the new path.
                    String name = "lib/arm64-v8a/" + lib.getName().substring("assets/lib/".length());
                    out.putNextEntry(new ZipEntry(name));
                    try (InputStream in = self.getInputStream(lib)) {
                        for (int n; (n = in.read(buf)) > 0; ) {
                            out.write(buf, 0, n);
                            done += n;
                            // Libraries fill 0.20 to 0.80; the min cap holds the fraction at 0.80
                            // if the bytes read exceed the recorded sizes.
                            listener.step(STEP_APK, 0.20f + 0.6f * Math.min(1f, (float) done / total));
                        }
                    }
                    out.closeEntry();
                }
            }
            // The temporary base copy is removed once the zip is closed; on a failure it stays in
            // the cache.
            base.delete();

            listener.step(STEP_SIGN, 0.82f);
            PrivateKey key;
            X509Certificate cert;
            // Key and certificate are bundled assets, so every built APK carries the same signer.
            try (InputStream keyIn = context.getAssets().open("sign/key.pk8");
                 InputStream certIn = context.getAssets().open("sign/cert.der")) {
                // The key must be an unencrypted PKCS#8 RSA key; any other format throws and
                // becomes apk_failed.
                key = KeyFactory.getInstance("RSA")
                        .generatePrivate(new PKCS8EncodedKeySpec(readStream(keyIn)));
                cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(certIn);
            }
            ApkSigner.SignerConfig cfg = new ApkSigner.SignerConfig.Builder(
                    "gestalt", key, Collections.singletonList(cert)).build();
            // Only the v2 scheme is applied, with minimum SDK 30 given to ApkSigner; output goes
            // to a separate file so the unsigned copy can be deleted afterwards.
            new ApkSigner.Builder(Collections.singletonList(cfg))
                    .setInputApk(unsigned).setOutputApk(signed)
                    .setMinSdkVersion(30)
                    .setV1SigningEnabled(false).setV2SigningEnabled(true).setV3SigningEnabled(false)
                    .build().sign();
            unsigned.delete();
            listener.step(STEP_SIGN, 0.97f);
            return signed;
        } catch (Failure e) {
            // Failures raised inside keep their own key instead of being wrapped as apk_failed.
            throw e;
        } catch (Exception e) {
            // Any other exception, including IOException and key parsing errors, becomes
            // apk_failed carrying its class name and message.
            throw new Failure("apk_failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Writes one whole entry from memory; stored selects no compression.
     */
    private static void put(ZipOutputStream out, String name, byte[] data, boolean stored) throws IOException {
        ZipEntry e = new ZipEntry(name);
        // ZipOutputStream needs the size, compressed size and CRC before a STORED entry starts, so
        // they are computed from data here.
        if (stored) {
            CRC32 crc = new CRC32();
            crc.update(data);
            e.setMethod(ZipEntry.STORED);
            e.setSize(data.length);
            e.setCompressedSize(data.length);
            e.setCrc(crc.getValue());
        }
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
    }

    private static byte[] readEntry(ZipFile zip, ZipEntry e) throws IOException {
        if (e == null) {
            // A null entry, such as a missing classes.dex, becomes an IOException and therefore
            // apk_failed.
            throw new IOException("missing entry");
        }
        try (InputStream in = zip.getInputStream(e)) {
            return readStream(in);
        }
    }

    private static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        // Reads until the end of the stream into memory; the 64 KiB buffer only sets the chunk
        // size.
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    // -- Xbox disc filesystem --

    static final class Disc implements AutoCloseable {
        /**
         * Sector numbers in the descriptor and directory entries count from gameOffset, not from
         * the start of the file.
         */
        private static final long SECTOR = 2048;
        // Probe the known offsets of the game filesystem instead of assuming one.
        private static final long[] GAME_OFFSETS = {
                0x00000, 0x0FB20, 0x20600, 0x2080000, 0xFD90000
        };

        private final RandomAccessFile raf;
        /**
         * Stays -1 until a descriptor and its root directory are found; root then holds the root
         * directory table.
         */
        private long gameOffset = -1;
        private byte[] root;

        Disc(File file) throws IOException {
            raf = new RandomAccessFile(file, "r");
            for (long offset : GAME_OFFSETS) {
                // Each candidate puts the volume descriptor 0x10000 bytes past the offset;
                // candidates past the end of the file read as null and are skipped.
                byte[] desc = read(0x10000 + offset, 28);
                if (desc == null) {
                    continue;
                }
                // The first candidate with the magic ends the search even if its root proves
                // invalid, so later offsets are not tried and isXbox reports false.
                if (!new String(desc, 0, 20, StandardCharsets.US_ASCII).equals("MICROSOFT*XBOX*MEDIA")) {
                    continue;
                }
                // Bytes 20 and 24 of the descriptor give the root directory's sector and byte
                // size, both little-endian.
                long rootSector = le32(desc, 20);
                long rootSize = le32(desc, 24);
                if (rootSize >= 13 && rootSize <= 32L * 1024 * 1024) {
                    root = read(rootSector * SECTOR + offset, (int) rootSize);
                    if (root != null) {
                        gameOffset = offset;
                    }
                }
                break;
            }
        }

        boolean isXbox() {
            return gameOffset >= 0;
        }

        /** {startSector, size, 1 if directory else 0} of the entry at the given path. */
        long[] find(String path) throws IOException {
            // Resolves one path component per level, starting at the root table.
            byte[] table = root;
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length; i++) {
                long[] hit = findIn(table, 0, parts[i], 0);
                if (hit == null) {
                    return null;
                }
                // The last component is returned whether it is a file or a directory; callers
                // check index 2.
                if (i == parts.length - 1) {
                    return hit;
                }
                // Intermediate components must be directories of at most 32 MiB, since their whole
                // table is loaded next.
                if (hit[2] == 0 || hit[1] > 32L * 1024 * 1024) {
                    return null;
                }
                table = read(gameOffset + hit[0] * SECTOR, (int) hit[1]);
                if (table == null) {
                    return null;
                }
            }
            // Reached only when split yields no parts, as for a path made only of slashes.
            return null;
        }

        byte[] readFile(String path, long limit) throws IOException {
            long[] entry = find(path);
            // Directories and entries larger than limit read as null; callers pass limits of at
            // most 64 MiB, so the int cast below keeps the size.
            if (entry == null || entry[2] != 0 || entry[1] > limit) {
                return null;
            }
            return read(gameOffset + entry[0] * SECTOR, (int) entry[1]);
        }

        /**
         * The directory table is a binary tree searched recursively; off counts 4-byte units, so
         * off 3 is byte 12.
         */
        private static long[] findIn(byte[] data, int off, String name, int depth) {
            // The depth limit stops looping child links in a damaged table.
            if (depth > 64) {
                return null;
            }
            // Each entry holds left and right child offsets as 16-bit little-endian, then start
            // sector and size as 32-bit, an attribute byte at 12, the name length at 13 and the
            // name.
            int base = off * 4;
            if (base + 14 > data.length) {
                return null;
            }
            int left = (data[base] & 0xff) | ((data[base + 1] & 0xff) << 8);
            int right = (data[base + 2] & 0xff) | ((data[base + 3] & 0xff) << 8);
            int nameLen = data[base + 13] & 0xff;
            if (base + 14 + nameLen > data.length) {
                return null;
            }
            String entryName = new String(data, base + 14, nameLen, StandardCharsets.US_ASCII);
            // Names match case-insensitively; bit 0x10 of the attribute byte marks a directory.
            if (entryName.equalsIgnoreCase(name)) {
                return new long[]{le32(data, base + 4), le32(data, base + 8),
                        (data[base + 12] & 0x10) != 0 ? 1 : 0};
            }
            // 0 and 0xFFFF mark an absent child; the left subtree is searched fully before the
            // right.
            if (left != 0 && left != 0xFFFF) {
                long[] hit = findIn(data, left, name, depth + 1);
                if (hit != null) {
                    return hit;
                }
            }
            if (right != 0 && right != 0xFFFF) {
                return findIn(data, right, name, depth + 1);
            }
            return null;
        }

        private byte[] read(long offset, int size) throws IOException {
            // Out-of-range reads return null rather than throwing, so bad sector numbers read as
            // missing entries.
            if (offset < 0 || offset + size > raf.length()) {
                return null;
            }
            byte[] out = new byte[size];
            raf.seek(offset);
            raf.readFully(out);
            return out;
        }

        @Override
        public void close() throws IOException {
            raf.close();
        }
    }
}
