package com.nordelia.dandy;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PCM WAV files: reads RIFF (little-endian) and RIFX (big-endian) headers and data, and writes
 * RIFF files. Sample bytes are passed through in the file's byte order.
 */
public class WavFile {
    private static final int HEADER_SIZE = 44;

    private RandomAccessFile file;
    private boolean bigEndian = false;
    private int channels;
    private int bitsPerSample;
    private long sampleRate;
    private long frameCount;
    private long dataLeft;          // bytes of data still to read
    private long dataWritten = 0;
    private boolean writing = false;

    private WavFile(RandomAccessFile file) {
        this.file = file;
    }

    /** Opens a PCM WAV file for reading; throws IOException when the file is not one. */
    public static WavFile open(File f) throws IOException {
        WavFile wav = new WavFile(new RandomAccessFile(f, "r"));
        try {
            wav.readHeader();
        } catch (IOException e) {
            wav.file.close();
            throw e;
        }
        return wav;
    }

    /** Creates a RIFF PCM file whose header gives the sizes of frames frames. */
    public static WavFile create(File f, int channels, long frames, int bitsPerSample, long sampleRate) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "rw");
        raf.setLength(0);
        WavFile wav = new WavFile(raf);
        wav.writing = true;
        wav.channels = channels;
        wav.bitsPerSample = bitsPerSample;
        wav.sampleRate = sampleRate;
        wav.frameCount = frames;
        wav.writeHeader(frames * wav.getBlockAlign());
        return wav;
    }

    private int getBlockAlign() {
        return channels * ((bitsPerSample + 7) / 8);
    }

    private void readHeader() throws IOException {
        String riff = readTag();
        if (riff.equals("RIFX"))
            bigEndian = true;
        else if (!riff.equals("RIFF"))
            throw new IOException("Not a WAV file");
        readInt();
        if (!readTag().equals("WAVE"))
            throw new IOException("Not a WAV file");

        boolean haveFormat = false;
        while (true) {
            String id = readTag();
            long size = readInt() & 0xffffffffL;
            if (id.equals("fmt ")) {
                int format = readShort();
                channels = readShort();
                sampleRate = readInt() & 0xffffffffL;
                readInt();                          // byte rate
                readShort();                        // block align
                bitsPerSample = readShort();
                // 1 is PCM; 0xFFFE (extensible) also holds integer PCM of the sizes read here.
                if ((format != 1 && format != 0xFFFE) || channels < 1 || channels > 2
                        || bitsPerSample < 8 || bitsPerSample > 24 || sampleRate == 0)
                    throw new IOException("Unsupported WAV format");
                skip(size - 16);
                haveFormat = true;
            } else if (id.equals("data")) {
                if (!haveFormat)
                    throw new IOException("WAV data before format");
                long available = file.length() - file.getFilePointer();
                dataLeft = Math.min(size, available);
                frameCount = dataLeft / getBlockAlign();
                dataLeft = frameCount * getBlockAlign();
                return;
            } else {
                skip(size);
            }
            // Chunks are padded to an even size.
            if ((size & 1) != 0)
                skip(1);
        }
    }

    private void skip(long n) throws IOException {
        if (n < 0 || file.getFilePointer() + n > file.length())
            throw new IOException("Truncated WAV file");
        file.seek(file.getFilePointer() + n);
    }

    private String readTag() throws IOException {
        byte[] b = new byte[4];
        file.readFully(b);
        return new String(b, "ISO-8859-1");
    }

    private int readInt() throws IOException {
        int v = file.readInt();
        return bigEndian ? v : Integer.reverseBytes(v);
    }

    private int readShort() throws IOException {
        int v = file.readUnsignedShort();
        return bigEndian ? v : ((v & 0xff) << 8) | (v >> 8);
    }

    private void writeHeader(long dataSize) throws IOException {
        file.seek(0);
        file.writeBytes("RIFF");
        file.writeInt(Integer.reverseBytes((int) (dataSize + HEADER_SIZE - 8)));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) channels));
        file.writeInt(Integer.reverseBytes((int) sampleRate));
        file.writeInt(Integer.reverseBytes((int) (sampleRate * getBlockAlign())));
        file.writeShort(Short.reverseBytes((short) getBlockAlign()));
        file.writeShort(Short.reverseBytes((short) bitsPerSample));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes((int) dataSize));
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public boolean isBigEndian() {
        return bigEndian;
    }

    public long getFrameCount() {
        return frameCount;
    }

    /** Reads up to len bytes of sample data; returns the count read, or -1 at the end. */
    public int read(byte[] buffer, int len) throws IOException {
        if (dataLeft <= 0)
            return -1;
        int n = file.read(buffer, 0, (int) Math.min(len, dataLeft));
        if (n > 0)
            dataLeft -= n;
        return n;
    }

    public void write(byte[] buffer, int len) throws IOException {
        file.write(buffer, 0, len);
        dataWritten += len;
    }

    /** A written file gets the sizes of the data actually written in its header. */
    public void close() throws IOException {
        if (writing && dataWritten != frameCount * getBlockAlign())
            writeHeader(dataWritten);
        file.close();
    }
}
