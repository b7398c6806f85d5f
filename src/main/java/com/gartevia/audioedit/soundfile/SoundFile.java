/*
 * Splits an mp3, wav or ogg file into frames without decoding. create reads the whole file into
 * memory, and readMp3, readWav or readOgg fills mFrames with byte offset, byte length and start
 * sample, plus the sample rate, the total samples and, for wav and ogg, header bytes to reuse.
 * writeFile and join both go through write, which copies the frames whose start falls in a time
 * range from files of one format, rebuilds the wav header or renumbers the Ogg pages, and writes
 * the result.
 */
package com.gartevia.audioedit.soundfile;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** An mp3, wav or ogg file split into frames without decoding; ranges of frames can be written back. */
public class SoundFile {
    private static final String[] EXTENSIONS = {"mp3", "wav", "ogg"};
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] MP3_RATES = {44100, 48000, 32000};

    private String mExtension;
    private byte[] mBytes;
    private byte[] mHeader;
    private final List<long[]> mFrames = new ArrayList<>(); // {byte offset, byte length, start sample}
    private long mTotalSamples;
    private int mSampleRate;

    private SoundFile() {}

    /** The lower-case extensions this class can read and write. */
    public static String[] getSupportedExtensions() {
        return EXTENSIONS.clone();
    }

    /** Whether the name ends with "." and a supported extension, ignoring case. */
    public static boolean isFilenameSupported(String filename) {
        return filename != null && extensionOf(filename) != null;
    }

    /** Reads and splits the whole file; throws IOException if it is unsupported, missing or unreadable. */
    public static SoundFile create(String path) throws IOException {
        File file = new File(String.valueOf(path));
        if (!isFilenameSupported(path) || !file.isFile()) {
            throw new IOException((file.isFile() ? "Unsupported file type: " : "No such file: ") + path);
        }
        SoundFile s = new SoundFile();
        s.mExtension = extensionOf(path);
        s.mBytes = new byte[(int) Math.min(file.length(), Integer.MAX_VALUE)];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(s.mBytes);
        }
        try {
            if (s.mExtension.equals("mp3")) {
                s.readMp3();
            } else if (s.mExtension.equals("wav")) {
                s.readWav();
            } else {
                s.readOgg();
            }
        } catch (RuntimeException e) {
            throw new IOException("Cannot parse " + path, e);
        }
        // A file that parses but yields no frames or no sample rate is rejected, so getDuration
        // never divides by zero.
        if (s.mFrames.isEmpty() || s.mSampleRate <= 0) {
            throw new IOException("No audio frames found in " + path);
        }
        return s;
    }

    /** The format: "mp3", "wav" or "ogg". */
    public String getExtension() {
        return mExtension;
    }

    /** The length in seconds. */
    public double getDuration() {
        return mTotalSamples / (double) mSampleRate;
    }

    /** Writes the frames starting at a time t with startSeconds <= t < endSeconds, in this format. */
    public void writeFile(File out, double startSeconds, double endSeconds) throws IOException {
        // Times are compared with each frame's start, so the output can run up to one frame past
        // endSeconds.
        write(Arrays.asList(this), startSeconds, endSeconds, out);
    }

    /** Writes all frames of the files, in order, as one file; they must all have the same format. */
    public static void join(List<SoundFile> files, File out) throws IOException {
        if (files == null || files.isEmpty()) {
            throw new IOException("Nothing to join");
        }
        write(files, 0, Double.POSITIVE_INFINITY, out);
    }

    private static String extensionOf(String name) {
        for (String ext : EXTENSIONS) {
            if (name.toLowerCase(Locale.ROOT).endsWith("." + ext)) {
                return ext;
            }
        }
        return null;
    }

    private void readMp3() {
        // A leading ID3 tag is skipped: its size is four 7-bit bytes, e.g. bytes 0, 0, 2, 1 give 2
        // << 7 | 1 = 257, so frames start at 10 + 257 = 267, plus 10 more when flag bit 0x10 of
        // byte 5 is set.
        int pos = tag(0, "ID3") ? 10 + (int) (le(6, 1) << 21 | le(7, 1) << 14 | le(8, 1) << 7 | le(9, 1))
                + ((mBytes[5] & 0x10) != 0 ? 10 : 0) : 0;
        for (int length; pos + 4 <= mBytes.length; pos += length) {
            // le reads the four bytes little-endian; reversing the long and shifting back by 32
            // yields the big-endian header word.
            long h = Long.reverseBytes(le(pos, 4)) >>> 32;
            int version = (int) (h >> 19) & 3;
            int bitrateIndex = (int) (h >> 12) & 15;
            int rateIndex = (int) (h >> 10) & 3;
            if ((h >> 21) != 0x7ff || version == 1 || ((h >> 17) & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                break;
            }
            int rate = MP3_RATES[rateIndex] / (version == 3 ? 1 : version == 2 ? 2 : 4);
            int samples = version == 3 ? 1152 : 576;
            // e.g. version 3, bitrate 128 at 44100 Hz: 1152 / 8 * 128 * 1000 / 44100 = 417 bytes,
            // plus 1 when the padding bit is set.
            length = samples / 8 * (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000 / rate
                    + (int) ((h >> 9) & 1);
            if (pos + length > mBytes.length) {
                break;
            }
            int side = pos + 4 + (((h >> 6) & 3) == 3 ? (version == 3 ? 17 : 9) : (version == 3 ? 32 : 17));
            // mSampleRate is still 0 only for the first frame, so only that frame can be dropped,
            // and only when it carries a Xing, Info or VBRI tag; it is then left out of the
            // timeline and of any output.
            if (mSampleRate != 0 || !(tag(side, "Xing") || tag(side, "Info") || tag(pos + 36, "VBRI"))) {
                mFrames.add(new long[] {pos, length, mTotalSamples});
                mTotalSamples += samples;
            }
            mSampleRate = rate;
        }
    }

    private void readWav() throws IOException {
        int blockAlign = 0;
        for (int pos = 12, next; tag(0, "RIFF") && tag(8, "WAVE") && pos + 8 <= mBytes.length; pos = next) {
            long size = le(pos + 4, 4);
            // Chunk bodies are padded to an even size, e.g. a 16-byte chunk at 12 leads to the
            // next chunk at 36, and a 7-byte one at 12 to 28.
            next = pos + 8 + (int) (size + (size & 1));
            if (pos + 8 + size > mBytes.length) {
                throw new IOException("Truncated WAV chunk");
            } else if (tag(pos, "fmt ") && size >= 16) {
                // The sample rate sits 4 bytes into the fmt body and the block align 12 bytes in;
                // mHeader keeps the whole fmt chunk, header included, for write to reuse.
                mSampleRate = (int) le(pos + 12, 4);
                blockAlign = (int) le(pos + 20, 2);
                mHeader = Arrays.copyOfRange(mBytes, pos, next);
            } else if (tag(pos, "data") && mHeader != null) {
                mTotalSamples = size / blockAlign;
                // Frames are cut every hundredth of a second, e.g. 44100 Hz with 4-byte blocks and
                // 176400 data bytes gives 44100 samples in 100 frames of 441 samples, 1764 bytes
                // each.
                int perFrame = Math.max(1, mSampleRate / 100);
                for (long s = 0; s < mTotalSamples; s += perFrame) {
                    long n = Math.min(perFrame, mTotalSamples - s);
                    mFrames.add(new long[] {pos + 8 + s * blockAlign, n * blockAlign, s});
                }
                return;
            }
        }
        throw new IOException("Not a WAV file with fmt and data chunks");
    }

    private void readOgg() throws IOException {
        int packets = 0;
        long granule = 0;
        for (int pos = 0, length; pos < mBytes.length; pos += length) {
            if (!tag(pos, "OggS") || pos + (length = pageLength(mBytes, pos)) > mBytes.length) {
                throw new IOException("Bad or truncated Ogg page at byte " + pos);
            }
            int body = pos + 27 + (mBytes[pos + 26] & 0xff);
            if (pos == 0 && (mBytes[body] != 1 || !tag(body + 1, "vorbis"))) {
                throw new IOException("Not an Ogg Vorbis stream");
            }
            mSampleRate = pos == 0 ? (int) le(body + 12, 4) : mSampleRate;
            // A lacing value under 255 ends a packet; pages up to the one that completes the third
            // packet are header pages, and mHeader ends up holding every byte up to that page's
            // end.
            if (packets < 3) {
                for (int i = pos + 27; i < body; i++) {
                    packets += (mBytes[i] & 0xff) < 255 ? 1 : 0;
                }
                mHeader = Arrays.copyOfRange(mBytes, 0, pos + length);
            } else {
                // Each audio page starts at the last granule seen before it, 0 for the first; a
                // granule of -1 marks a page on which no packet ends, so the last known position
                // carries over.
                mFrames.add(new long[] {pos, length, granule});
                granule = le(pos + 6, 8) == -1 ? granule : le(pos + 6, 8);
            }
        }
        mTotalSamples = granule;
    }

    private static void write(List<SoundFile> files, double start, double end, File out) throws IOException {
        SoundFile first = files.get(0);
        boolean ogg = first.mExtension.equals("ogg");
        List<byte[]> chunks = new ArrayList<>();
        // For ogg the header is copied page by page; each copy keeps only the continuation bit of
        // its flags, and the page at offset 0 also gains the first-page bit.
        for (int pos = 0; ogg && pos < first.mHeader.length; pos += pageLength(first.mHeader, pos)) {
            chunks.add(Arrays.copyOfRange(first.mHeader, pos, pos + pageLength(first.mHeader, pos)));
            chunks.get(chunks.size() - 1)[5] = (byte) ((first.mHeader[pos + 5] & 1) | (pos == 0 ? 2 : 0));
        }
        long done = 0;
        int size = 0;
        for (SoundFile f : files) {
            if (!f.mExtension.equals(first.mExtension)) {
                throw new IOException("Cannot join ." + f.mExtension + " with ." + first.mExtension);
            }
            long base = -1;
            long next = done;
            for (long[] frame : f.mFrames) {
                // Frames are chosen by start sample, e.g. 1 s to 2 s at 44100 Hz keeps starts from
                // 44100 up to 88199; with 441-sample wav frames that is 100 frames, exactly 1 s.
                if (frame[2] >= start * f.mSampleRate && frame[2] < end * f.mSampleRate) {
                    base = base < 0 ? frame[2] : base;
                    byte[] chunk = Arrays.copyOfRange(f.mBytes, (int) frame[0], (int) (frame[0] + frame[1]));
                    if (ogg) {
                        long granule = f.le((int) frame[0] + 6, 8);
                        // Rebased granule: e.g. a page ending at 50000 in a range whose first
                        // chosen page starts at 44100, after 30000 samples of earlier files,
                        // becomes 50000 - 44100 + 30000 = 35900.
                        next = granule == -1 ? next : granule - base + done;
                        chunk[5] &= 1;
                        putLe(chunk, 6, granule == -1 ? -1 : next, 8);
                    }
                    size += chunk.length;
                    chunks.add(chunk);
                }
            }
            done = next;
        }
        if (first.mExtension.equals("wav")) {
            // Each 4-space gap is filled below; ISO-8859-1 maps every byte to one char and back,
            // so the fmt bytes survive the round trip unchanged.
            String head = "RIFF    WAVE" + new String(first.mHeader, "ISO-8859-1") + "data    ";
            chunks.add(0, head.getBytes("ISO-8859-1"));
            // The RIFF size counts everything after its own 8 bytes, e.g. a 24-byte fmt chunk
            // gives a 44-byte head and, for 176400 data bytes, 36 + 176400 = 176436.
            putLe(chunks.get(0), 4, head.length() - 8 + size + (size & 1), 4);
            putLe(chunks.get(0), head.length() - 4, size, 4);
            chunks.add(new byte[size & 1]);
        }
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
            for (int i = 0; i < chunks.size(); i++) {
                if (ogg) {
                    // Every page is renumbered from 0 under the first file's serial, with the last
                    // page flagged, so the output reads as one stream; the checksum in setPage is
                    // computed after these fields are set.
                    setPage(chunks.get(i), first.le(14, 4), i, i == chunks.size() - 1);
                }
                os.write(chunks.get(i));
            }
        }
    }

    private static void setPage(byte[] page, long serial, int sequence, boolean last) {
        page[5] |= last ? 4 : 0;
        putLe(page, 14, serial, 4);
        putLe(page, 18, sequence, 4);
        putLe(page, 22, crc(page), 4);
    }

    private static int crc(byte[] b) {
        int crc = 0;
        for (int i = 0; i < b.length; i++) {
            // Bytes 22 to 25, the checksum field itself, are fed as zero; the CRC runs most
            // significant bit first from 0 with no final inversion.
            crc ^= (i >= 22 && i < 26 ? 0 : b[i] & 0xff) << 24;
            for (int k = 0; k < 8; k++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
            }
        }
        return crc;
    }

    private static int pageLength(byte[] b, int pos) {
        // Length is the 27-byte fixed header, one byte per segment, and the sum of the lacing
        // values, e.g. segments 255 and 10 give 27 + 2 + 265 = 294.
        int segments = b[pos + 26] & 0xff;
        int length = 27 + segments;
        for (int i = 0; i < segments; i++) {
            length += b[pos + 27 + i] & 0xff;
        }
        return length;
    }

    private static void putLe(byte[] b, int pos, long value, int count) {
        for (int i = 0; i < count; i++) {
            b[pos + i] = (byte) (value >> (8 * i));
        }
    }

    private long le(int pos, int count) {
        long v = 0;
        for (int i = count - 1; i >= 0; i--) {
            v = (v << 8) | (mBytes[pos + i] & 0xff);
        }
        return v;
    }

    private boolean tag(int pos, String s) {
        for (int i = 0; i < s.length(); i++) {
            if (mBytes[pos + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }
}
