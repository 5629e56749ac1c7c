/*
 * Unit-tests GestaltBuilder's static parsers and its disc reader on fixture bytes. The builder
 * gets no first argument and a progress callback that records each step, so a full check can be
 * compared against the expected step order.
 */
package com.melbetix.gestalt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the copy check rests on: the XEX header, the package tile and the disc reader. */
public class GestaltBuilderTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final List<Integer> steps = new ArrayList<>();
    /**
     * The fraction is ignored; only the step ids are kept, in the order reported.
     */
    private final GestaltBuilder builder = new GestaltBuilder(null, (step, fraction) -> steps.add(step));

    @Test
    public void titleIdComesFromTheExecutionInfoHeaderElseZero() {
        assertEquals(GestaltBuilder.NIER_TITLE_ID, GestaltBuilder.titleId(Fixtures.xex(GestaltBuilder.NIER_TITLE_ID)));
        byte[] magic = Fixtures.xex(GestaltBuilder.NIER_TITLE_ID);
        // Each variant breaks one rule: the magic's last byte, a header count of 4 that runs past
        // the 48 bytes, a negative block offset, and an offset of 40 that puts the title id past
        // the end. An array of 20 zero bytes and null must also give 0.
        magic[3] = '1';
        byte[] pastHeaders = ByteBuffer.wrap(Fixtures.xex(GestaltBuilder.NIER_TITLE_ID)).putInt(20, 4).putInt(24, 1).array();
        byte[] negative = ByteBuffer.wrap(Fixtures.xex(GestaltBuilder.NIER_TITLE_ID)).putInt(28, 0x80000000).array();
        byte[] pastEnd = ByteBuffer.wrap(Fixtures.xex(GestaltBuilder.NIER_TITLE_ID)).putInt(28, 40).array();
        for (byte[] xex : Arrays.asList(magic, pastHeaders, negative, pastEnd, new byte[20], null)) {
            assertEquals(0, GestaltBuilder.titleId(xex));
        }
    }

    @Test
    public void tileIsThePngInThePackageHeaderElseNull() {
        byte[] png = Fixtures.png(0x3060A0, 8);
        assertArrayEquals(png, GestaltBuilder.tile(Fixtures.nxeart(png)));
        byte[] magic = Fixtures.nxeart(png);
        magic[0] = 'X';
        // A declared length of 8, a length one byte past the array, a zeroed first tile byte, an
        // all-zero package 7 bytes past the tile offset, and null must all give null.
        byte[] tooShort = ByteBuffer.wrap(Fixtures.nxeart(png)).putInt(0x1712, 8).array();
        byte[] pastEnd = ByteBuffer.wrap(Fixtures.nxeart(png)).putInt(0x1712, png.length + 1).array();
        byte[] notPng = Fixtures.nxeart(png);
        notPng[0x171A] = 0;
        for (byte[] pkg : Arrays.asList(magic, tooShort, pastEnd, notPng, new byte[0x1721], null)) {
            assertNull(GestaltBuilder.tile(pkg));
        }
    }

    @Test
    public void discImageIsReadAtALaterGamePartitionAndThroughFolders() throws Exception {
        byte[] tile = Fixtures.png(0x3060A0, 8);
        // The partition starts 0x20600 bytes into the file, so the reader must find the descriptor
        // there rather than at the start.
        File iso = Fixtures.disc(temp.newFile(), 0x20600, Fixtures.xex(GestaltBuilder.NIER_TITLE_ID), true,
                Fixtures.nxeart(tile));
        assertArrayEquals(tile, builder.check(iso));
        assertEquals(Arrays.asList(GestaltBuilder.STEP_OPEN, GestaltBuilder.STEP_XEX, GestaltBuilder.STEP_CHECK,
                GestaltBuilder.STEP_FILES, GestaltBuilder.STEP_ICON), steps);
        try (GestaltBuilder.Disc disc = new GestaltBuilder.Disc(iso)) {
            assertArrayEquals("movie".getBytes(StandardCharsets.US_ASCII), disc.readFile("media/movie.bin", 100));
            // movie.bin is 5 bytes: a limit of 100 reads it, a limit of 4 gives null, and a folder
            // gives null at any limit.
            assertNull(disc.readFile("media/movie.bin", 4));
            assertNull(disc.readFile("media", 1 << 20));
        }
    }

    @Test
    public void truncatedDiscImageFailsAtWhatIsMissing() throws Exception {
        File iso = Fixtures.disc(temp.newFile(), 0, Fixtures.xex(GestaltBuilder.NIER_TITLE_ID), true,
                Fixtures.nxeart(Fixtures.png(0, 8)));
        try (RandomAccessFile file = new RandomAccessFile(iso, "rw")) {
            // 35 sectors plus 20 bytes keeps both tables but only 20 of the 48 xex bytes.
            file.setLength(35 * 2048 + 20);
        }
        expect("no_xex", iso);
        try (RandomAccessFile file = new RandomAccessFile(iso, "rw")) {
            // 33 sectors plus 100 bytes keeps the descriptor but cuts the root table short.
            file.setLength(33 * 2048 + 100);
        }
        expect("not_xbox", iso);
        try (GestaltBuilder.Disc disc = new GestaltBuilder.Disc(iso)) {
            assertFalse(disc.isXbox());
        }
    }

    private void expect(String key, File copy) {
        try {
            builder.check(copy);
            // fail throws AssertionError, which the catch below does not take, so a check that
            // succeeds fails the test.
            fail("no " + key);
        } catch (GestaltBuilder.Failure failure) {
            assertEquals(key, failure.key);
        }
    }
}
