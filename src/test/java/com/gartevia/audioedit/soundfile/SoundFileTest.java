/*
 * Checks SoundFile against five sine samples of about three seconds each, in MP3, WAV and Ogg.
 * Each sample must read with the right duration, and a one-second cut must read back in the same
 * format. MP3 output must drop the ID3 tag and the Info frame, a join must add the durations and
 * keep the format, and bad input must throw IOException. Every output goes into a per-test
 * TemporaryFolder, and files are read as ISO-8859-1 text so that headers can be matched as
 * strings.
 */
package com.gartevia.audioedit.soundfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoundFileTest {
    /**
     * Relative to the working directory, so the tests must run from the project root.
     */
    private static final String DIR = "stubs/samples/";
    private static final String[] SAMPLES = {"sine_a.mp3", "sine_b.mp3", "sine_c.wav", "sine_d.wav", "sine_e.ogg"};

    /**
     * A fresh folder for each test, removed afterwards; newFile throws if the name already exists,
     * so output names carry the sample name.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void readsFramesOfEachFormat() throws IOException {
        for (String name : SAMPLES) {
            assertEquals(name, 3.0, SoundFile.create(DIR + name).getDuration(), 0.1);
        }
    }

    @Test
    public void writesRangeAsFileOfSameFormat() throws IOException {
        for (String name : SAMPLES) {
            File out = mTemp.newFile("cut_" + name);
            SoundFile.create(DIR + name).writeFile(out, 1.0, 2.0);
            // The test holds WAV cuts to an exact second, but allows compressed formats a tenth of
            // a second either way.
            double delta = name.endsWith(".wav") ? 1e-9 : 0.1;
            assertEquals(name, 1.0, SoundFile.create(out.getPath()).getDuration(), delta);
            // text() maps each byte to one char, so these four chars are the first four bytes of
            // the output.
            String head = text(out).substring(0, 4);
            if (name.endsWith(".mp3")) {
                // An MPEG audio frame begins with an 11-bit sync: 0xFF, then a byte whose top
                // three bits are set. Passing means the output starts directly at a frame.
                assertTrue(name, head.charAt(0) == 0xff && (head.charAt(1) & 0xe0) == 0xe0);
            } else {
                assertEquals(name, name.endsWith(".wav") ? "RIFF" : "OggS", head);
            }
        }
    }

    @Test
    public void mp3SkipsId3TagAndVbrInfoFrame() throws IOException {
        // Preconditions on the sample itself, so the later assertFalse checks prove something was
        // stripped.
        assertTrue(text(new File(DIR + "sine_a.mp3")).startsWith("ID3"));
        assertTrue(text(new File(DIR + "sine_a.mp3")).contains("Info"));
        File out = mTemp.newFile("all.mp3");
        // An end of 10 s lies past the roughly 3 s sample; the test expects this to succeed and
        // not throw.
        SoundFile.create(DIR + "sine_a.mp3").writeFile(out, 0, 10);
        assertFalse(text(out).startsWith("ID3"));
        assertFalse(text(out).contains("Info"));
    }

    @Test
    public void joinsFilesOfOneFormatInOrder() throws IOException {
        assertJoined("sine_a.mp3", "sine_b.mp3");
        assertJoined("sine_c.wav", "sine_d.wav");
        // The same Ogg sample is used twice, so the joined file should last about 6 s.
        assertJoined("sine_e.ogg", "sine_e.ogg");
    }

    @Test
    public void joinRejectsMixedFormatsAndEmptyList() throws IOException {
        // Made with new File and not newFile, so the output does not exist before join is called.
        File out = new File(mTemp.getRoot(), "out.mp3");
        SoundFile mp3 = SoundFile.create(DIR + "sine_a.mp3");
        SoundFile wav = SoundFile.create(DIR + "sine_c.wav");
        assertThrows(IOException.class, () -> SoundFile.join(Arrays.asList(mp3, wav), out));
        assertThrows(IOException.class, () -> SoundFile.join(Collections.emptyList(), out));
    }

    @Test
    public void unreadableFilesThrowIOException() throws IOException {
        File text = mTemp.newFile("x.mp3");
        Files.write(text.toPath(), "not audio at all".getBytes(StandardCharsets.US_ASCII));
        File wav = truncated("sine_c.wav");
        File ogg = truncated("sine_e.ogg");
        for (File f : new File[] {text, wav, ogg, new File(mTemp.getRoot(), "missing.wav")}) {
            assertThrows(f.getName(), IOException.class, () -> SoundFile.create(f.getPath()));
        }
    }

    @Test
    public void filenameSupportIgnoresCase() {
        assertTrue(SoundFile.isFilenameSupported("a.MP3"));
        assertTrue(SoundFile.isFilenameSupported("b.Wav"));
        assertTrue(SoundFile.isFilenameSupported("c.ogg"));
        assertFalse(SoundFile.isFilenameSupported("d.flac"));
        // A name that only equals an extension, with no dot before it, is rejected.
        assertFalse(SoundFile.isFilenameSupported("mp3"));
    }

    private void assertJoined(String first, String second) throws IOException {
        SoundFile a = SoundFile.create(DIR + first);
        SoundFile b = SoundFile.create(DIR + second);
        File out = mTemp.newFile("joined_" + first);
        SoundFile.join(Arrays.asList(a, b), out);
        SoundFile joined = SoundFile.create(out.getPath());
        // Built from both inputs' own durations; e.g. two samples of about 3 s must give about 6
        // s, within 1e-6.
        assertEquals(first, a.getDuration() + b.getDuration(), joined.getDuration(), 1e-6);
        assertEquals(first, a.getExtension(), joined.getExtension());
    }

    private File truncated(String name) throws IOException {
        File file = mTemp.newFile("short_" + name);
        byte[] bytes = Files.readAllBytes(new File(DIR + name).toPath());
        // Keeps the first half of the bytes, e.g. 1000 of 2000, so the header survives but the
        // data runs short.
        Files.write(file.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
        return file;
    }

    private static String text(File file) throws IOException {
        // ISO-8859-1 decodes every byte value 0–255 to the char of the same value, so no byte is
        // lost or merged.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }
}
