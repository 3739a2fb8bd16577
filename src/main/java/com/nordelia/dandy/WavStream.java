/*
 * Keeps PCM audio in a temp file in the cache directory and uses it as a bounded window that drops
 * the oldest audio as new audio is written. A list of Segments maps stream byte positions to file
 * byte offsets, and four 16384-byte CacheBlocks, evicted least recently used, sit between every
 * read or write and the RandomAccessFile. Audio comes from one of three constructors: an empty
 * stream, a WAV or MP3 file decoded on a background thread that posts WriteJobs to ProcessQueue,
 * or a Bundle written earlier by toBundle. The read, write, adjustLength, save and export paths
 * call ProcessQueue.checkThread, and close only queues closeFile, so a reopen that runs first
 * keeps the file open. startIndex and endIndex, in frames, bound the readable data, and
 * reserveIndex hands out byte offsets for writes.
 */
package com.nordelia.dandy;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.nordelia.analysis.CompletableTask;
import com.nordelia.analysis.ProcessQueue;
import com.nordelia.analysis.Series;
import com.nordelia.analysis.TimeAxis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class WavStream extends TimeAxis implements Series {

    /**
     * Largest per-channel sample count that decode has returned in any instance; getDebugInfo is
     * the only reader.
     */
    private static int maxDecodedSize;                                      // for debugging

    /**
     * Shared by all instances; createTempFile uses it to find leftover temp files.
     */
    private static TempFileFilter tempFileFilter = new TempFileFilter();

    private double sampleRate = 0;                                          // from original file
    private int channels = 2;                                               // from original file (eg 2)
    private int bytesPerSample = 2;                                         // from original file (eg 2)
    /**
     * Bytes per frame across all channels, for example 2 channels of 2 bytes give 4; it is
     * recomputed whenever channels or bytesPerSample are set.
     */
    private int frameSize = channels * bytesPerSample;                      // bytes per frame
    private boolean bigEndian = false;
    private double durationSeconds = 0.0;
    public boolean loadedFromFile = false;

    /**
     * Byte size that createTempFile compares with free space; adjustLength raises it on growth and
     * lowers it only when trimming the segment that is last in file order.
     */
    private int requiredSize = 0;                   // full size
    /**
     * Sum of the lengths of all live segments, in bytes; this is the size of the in-use window.
     */
    private int length = 0;                         // current size of file in use
    /**
     * Next byte offset returned by advanceReserve; initBuffers seeds it from endIndex when it is
     * still zero or less.
     */
    private long reserveIndex = 0;                  // index to advance

    private File file = null;                       // temp file
    /**
     * read, write, saveAsWav and exportMp3 return at once while this is null.
     */
    private RandomAccessFile randomAccessFile = null;   // null if not open

    private PlaybackStream playback = null;

    /**
     * Bytes of WAV data the loader thread copies, capped so that it fits in an int.
     */
    private long fileSize = 0;                      // while reading wav file

    // loading a wav file
    private WavFile wavSource = null;
    /**
     * The loader threads poll this and stop when it is cleared, either by setReading or by a
     * failed ExtendFileRequest.
     */
    private boolean reading = false;

    // needed when loading an mp3 file
    private byte[] mp3InputBuffer = null;
    /**
     * Decoded left and right samples filled by decode; they are allocated once with 65536 entries
     * and reused for every chunk.
     */
    private short[] mp3Left = null;
    private short[] mp3Right = null;

    private static boolean libraryLoaded = false;
    private InputStream mp3Input = null;
    /**
     * Per-channel sample count from the last readMp3Chunk; 0 means the input has ended.
     */
    private int decodedCount = 0;

    // caching disk reads!
    private long accessCounter = 0;
    /**
     * LRU cache of the temp file; lastUse stamps come from accessCounter, which only increases.
     */
    private CacheBlock[] blocks = new CacheBlock[4];

    /**
     * Head of the file-order list, which is linked through next.
     */
    private Segment firstSegment = null;
    /**
     * Head of the stream-order list, which is linked through after; it holds the oldest retained
     * audio.
     */
    private Segment oldestSegment = null;
    /**
     * Highest segment id seen, so new segments get ids that are not already in use.
     */
    private int maxSegmentId = 0;

    /**
     * Byte buffer for read(double[],...); it grows to the largest request and never shrinks.
     */
    private byte[] scratch = new byte[4096];
    private double[] sampleBuf = new double[1];

    /**
     * Sample buffer for getRms; it is replaced with a larger array when a window exceeds
     * rmsBufSize.
     */
    private double[] rmsBuf = null;
    private int rmsBufSize = 128;

    /**
     * Set by close and cleared by reopen; closeFile closes the file only while it is set.
     */
    private boolean closing = false;

    private byte[] saveBuf = null;

    /**
     * Set by cancel and polled between chunks by saveAsWav and exportMp3; both clear it when they
     * start.
     */
    private boolean cancelled = false;
    private boolean saveComplete = false;

    /**
     * MP3 export buffers, sized for 1152 frames and allocated on the first export.
     */
    private byte[] encodeBytes = null;
    private short[] encodePcm = null;
    private byte[] encodeOut = null;

    /**
     * Builds an empty stream whose window is size bytes. A single segment maps stream position 0
     * to file offset 0. OutOfSpaceException comes from createTempFile when size exceeds the free
     * cache space.
     */
    public WavStream(double sampleRate, int channels, int bytesPerSample, boolean bigEndian, int size) throws IOException, OutOfSpaceException {
        // creates a new empty file (not loaded from wav)

        this.rmsBuf = new double[rmsBufSize];

        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bytesPerSample = bytesPerSample;
        this.frameSize = channels * bytesPerSample;
        this.bigEndian = bigEndian;
        // step is seconds per frame, so 44100 Hz gives about 22.7 microseconds.
        setStep(1.0 / sampleRate);

        this.length = size;
        // requiredSize must be set before createTempFile, which checks it against free space.
        this.requiredSize = this.length;

        // Equal start and end indices mean no frames have been written yet.
        startIndex = 0;
        endIndex = 0;           // empty

        createTempFile();

        // With one segment, the same object heads both the file-order and the stream-order list.
        firstSegment = oldestSegment = new Segment(0, 0, length);

        // initBuffers needs bytesPerSample and endIndex already set; here it seeds reserveIndex to
        // 0.
        initBuffers();
    }


    /**
     * Picks a loader from the file extension. Each loader sizes and creates the temp file,
     * registers this stream with playback and starts a background thread before it returns.
     */
    public WavStream(PlaybackStream playback, File file) throws IOException, OutOfSpaceException {
        // open existing file

        this.rmsBuf = new double[rmsBufSize];

        // The stream must be built on the queue thread, the same thread that later serves reads
        // and writes.
        ProcessQueue.checkThread();
        // playback must be set first, because both loaders call playback.setWavStream and
        // ExtendFileRequest resizes through it.
        this.playback = playback;

        // either wav or mp3
        String ext = "";
        String name = file.getName();
        // The extension is taken from the last dot, so "a.b.MP3" yields ".MP3", which matches
        // case-insensitively; a name with no dot yields "" and falls through to the IOException.
        int pos = name.lastIndexOf('.');
        if (pos >= 0)
            ext = name.substring(pos);

        if (ext.equalsIgnoreCase(".wav"))
            loadWav(WavFile.open(file));

        else if (ext.equalsIgnoreCase(".mp3"))
            loadMp3(new FileInputStream(file));

        else
            throw new IOException("File is neither WAV nor MP3");

        loadedFromFile = true;
    }

    /**
     * Restores a stream saved by toBundle under the same keys. It reopens the existing temp file
     * instead of creating a new one, so the audio written before saving is still on disk.
     */
    public WavStream(Bundle b) throws FileNotFoundException {
        // persisted

        this.rmsBuf = new double[rmsBufSize];

        this.sampleRate = b.getDouble("w1");
        this.channels = b.getInt("w2");
        this.bytesPerSample = b.getInt("w3");
        this.frameSize = channels * bytesPerSample;
        this.bigEndian = b.getBoolean("w4");
        setStep(1.0 / sampleRate);

        this.requiredSize = b.getInt("w5");
        this.startIndex = b.getLong("w6");
        this.endIndex = b.getLong("w7");

        length = b.getInt("w9");
        durationSeconds = b.getDouble("w12");
        loadedFromFile = b.getBoolean("w13");

        // The list holds six ints per segment in file order: id, file offset, low and high halves
        // of position, length, and the id of the after segment.
        ArrayList<Integer> list = b.getIntegerArrayList("w10");

        Segment last = null;
        int pos = 0;
        // The first pass builds the file-order chain; after links are filled in a second pass,
        // because an after target may come later in file order.
        while (pos < list.size()) {
            int id = list.get(pos++);
            int fileOffset = list.get(pos++);
            // The low half is masked so that its sign bit does not spread into the high half; for
            // example a low half of -1 with a high half of 0 gives 4294967295.
            long position = (list.get(pos++) & 0xffffffffL) | ((long)list.get(pos++) << 32);
            int length = list.get(pos++);
            pos++;          // "after" id, resolved below

            // The four-argument constructor keeps the saved id and raises maxSegmentId, so
            // segments created later get fresh ids.
            Segment segment = new Segment(id, fileOffset, position, length);

            if (last == null)
                firstSegment = segment;
            else
                last.next = segment;

            last = segment;
        }

        // Index 5 is the first segment's after id; each loop step then moves by six ints to the
        // next one.
        pos = 5;
        Segment ptr = firstSegment;
        while (ptr != null) {
            int afterId = list.get(pos++);
            // 0 stands for no after segment; ids from the three-argument constructor start at 1.
            if (afterId > 0)
                ptr.after = findSegment(afterId);

            pos += 5;
            ptr = ptr.next;
        }

        // findSegment throws RuntimeException if the saved id is not in the list.
        oldestSegment = findSegment(b.getInt("w11"));

        this.file = new File(b.getString("w8"));
        // Cache blocks are recreated free by initBuffers, so the first reads load their data from
        // this file.
        randomAccessFile = new RandomAccessFile(file, "rw"); // throws FileNotFoundException
        
        // reserveIndex is still 0 here, so initBuffers sets it to endIndex times frameSize.
        initBuffers();
    }

    public double getDuration() {
        // Seconds (at original resolution)
        return durationSeconds;
    }

    public double getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getBytesPerSample() {
        return bytesPerSample;
    }

    public double getMaxValue() {
        // Full scale for 16-bit samples; any other sample size is treated as 8-bit.
        return (bytesPerSample == 2) ? 32768.0 : 128.0;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public long getStartOffset() {
        // absolute bytes in current file
        return getStartIndex() * frameSize;
    }

    public long getEndOffset() {
        // absolute bytes in current file
        return getLength() * frameSize;
    }



    public int getFrameCount() {
        // frames in the file in use
        return length / frameSize;
    }

    public double getSeconds() {
        // This counts the whole in-use window, not only the frames written so far.
        double n = getFrameCount();
        return n * getStep();
    }



    /**
     * Clearing closing under the lock makes a closeFile already queued leave the file open; if the
     * file was already closed, it is opened again.
     */
    public void reopen() throws FileNotFoundException {
        synchronized(this) {
            closing = false;
            if (randomAccessFile == null)
                randomAccessFile = new RandomAccessFile(file, "rw"); // may throw FileNotFoundException
        }
    }

    private Segment findSegment(int id) {
        // Walks the file-order chain; an unknown id throws.
        Segment ptr = firstSegment;
        while (ptr != null) {
            if (ptr.id == id)
                return ptr;
            ptr = ptr.next;
        }
        throw new RuntimeException("segment not found");
    }


    public boolean isReading() {
        return reading;
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    /**
     * Segments map stream byte positions to temp-file byte offsets. "next" orders segments by file
     * layout. "after" orders them by stream position, starting from oldestSegment. tailSegment() is
     * the segment with the highest stream position.
     */
    private class Segment {
        // file offsets (fixed) + time offsets (change when shifting)

        public int id = 0;
        /**
         * Byte offset of this segment's data in the temp file.
         */
        public int fileOffset = 0;
        /**
         * Stream byte position of the segment's first byte; getEnd adds length to it.
         */
        public long position = 0;
        public Segment next = null;
        public Segment after = null;
        public int length;


        /**
         * Keeps the given id and raises maxSegmentId so that later generated ids do not repeat it.
         */
        public Segment(int id, int fileOffset, long position, int length) {
            // creates a segment
            this.id = id;
            maxSegmentId = Math.max(maxSegmentId, id);

            this.fileOffset = fileOffset;
            this.position = position;
            this.length = length;
        }

        /**
         * Takes the next unused id.
         */
        public Segment(int fileOffset, long position, int length) {
            // creates a segment
            this.id = ++maxSegmentId;

            this.fileOffset = fileOffset;
            this.position = position;
            this.length = length;
        }

        public long getEnd() {
            return position + length;
        }

        @SuppressLint("DefaultLocale")
        public String describe() {
            // Converts bytes to seconds, for example 176400 bytes with 4-byte frames at 44100 Hz
            // gives 1.00.
            double scale = getStep() / frameSize;
            return String.format("%d f %,d(%.2f) s %,d(%.2f) l %,d(%.2f) nf %d ns %d\n",
                    id,
                    fileOffset, scale * fileOffset,
                    position, scale * position,
                    length, scale * length,
                    (next == null) ? 0 : next.id,
                    (after == null) ? 0: after.id);
        }

        /**
         * Removes this segment from the file-order chain only. Its own next and every after link
         * stay as they are, so the caller must fix the after chain and oldestSegment. If the
         * segment is not in the chain, nothing changes.
         */
        public void unlink() {
            // remove but keep references
            if (firstSegment != this) {
                Segment ptr = firstSegment;

                while (ptr != null) {
                    Segment next = ptr.next;
                    if (next == this) {
                        ptr.next = this.next;
                        break;
                    }
                    ptr = next;
                }
            } else {
                firstSegment = next;
            }
        }

        /**
         * Links this segment into file order just before seg, moving firstSegment when seg is the
         * head.
         */
        public void insertBefore(Segment seg) {
            // insert explicit
            if (firstSegment != seg) {
                Segment ptr = firstSegment;
                while (ptr != null) {
                    Segment next = ptr.next;
                    if (next == seg) {
                        ptr.next = this;
                        break;
                    }
                    ptr = next;
                }
            } else {
                firstSegment = this;
            }
            this.next = seg;
        }


    }

    /**
     * Cached 16384-byte window of the temp file, starting at a multiple of 16384. validLength
     * counts the bytes that hold file or written data, and flush writes back exactly those bytes.
     */
    private class CacheBlock {

        public int index = 0;
        public byte[] data = new byte[16384];
        public int validLength = 16384;
        public int offset = 0;
        /**
         * A free block holds no data yet; getBlock treats it as a miss and as an eviction
         * candidate.
         */
        public boolean free = true;
        public boolean dirty = false;
        /**
         * Stamped from the shared counter; getBlock evicts the block with the lowest stamp.
         */
        public long lastUse = accessCounter++;

        public CacheBlock(int index) {
            this.index = index;
        }

        /**
         * Writes the valid bytes back only when the block is dirty; an IOException is rethrown
         * unchecked.
         */
        public void flush() {
            // write back if dirty
            try {
                if (dirty) {
                    randomAccessFile.seek(offset);
                    randomAccessFile.write(data, 0, validLength);
                }
                dirty = false;
            } catch (IOException e) {
                throw new RuntimeException("I/O error in WavStream\n" + e.getMessage(), e);
            }
        }


    }

    private static class TempFileFilter implements FilenameFilter {
        public TempFileFilter() {

        }

        @Override
        public boolean accept(File dir, String filename) {
            // Matches the prefix and suffix that createTempFile passes to File.createTempFile.
            return filename.matches("Nordelia.*\\.tmp");
        };
    }

    /**
     * Runs on the queue thread through ProcessQueue.runBlocking from the MP3 loader. It asks the
     * PitchStream for room for position bytes and then grows this stream's window to that size.
     */
    private class ExtendFileRequest implements CompletableTask {
        int position = 0;
        boolean done = false;

        public ExtendFileRequest(int position) {
            this.position = position;
        }

        @Override
        public void setDone(boolean done) {

            this.done = done;
        }

        @Override
        public boolean isDone() {
            return this.done;
        }

        @Override
        public void run() {
            // Whole frames are taken before scaling, so position 176402 with 4-byte frames at
            // 44100 Hz gives 1.0 second.
            double seconds = (double)(position / frameSize) * getStep();

            if (!playback.getPitchStream().tryResize(seconds)) {
                // When the resize fails, the decoder is stopped and reading is cleared here, so
                // the loader loop sees isReading false and ends.
                ErrorReporter.showError(R.string.nospace_truncated);
                
                exitDecoder();
                setReading(false);
                AppState.refreshMainActivity();
                return;
            }

            // Grows the window to the byte size the next job needs.
            adjustLength(position);
        }

        @Override
        public String toString() {
            return "ExtendFileRequest " + position;
        }
    }

    /**
     * Reads the WAV header, sizes the temp file and then copies the data on a new thread in
     * 16384-byte WriteJobs at increasing stream offsets.
     */
    private void loadWav(WavFile wav) throws IOException, OutOfSpaceException {
        // helper for constructor

        this.wavSource = wav;

        this.sampleRate = wav.getSampleRate();
        this.channels = wav.getChannels();
        // Bits are rounded up to whole bytes, so 24 bits gives 3 and 12 gives 2.
        this.bytesPerSample = (wav.getBitsPerSample() + 7) / 8;
        this.frameSize = channels * bytesPerSample;
        this.bigEndian = wav.isBigEndian();
        setStep(1.0 / sampleRate);

        this.startIndex = 0;    // empty
        this.endIndex = 0;

        this.fileSize = wav.getFrameCount() * frameSize;
        // Capping below Integer.MAX_VALUE keeps the later int cast positive.
        if (fileSize > Integer.MAX_VALUE)
            fileSize = Integer.MAX_VALUE - 15;

        int size = (int)fileSize;

        // The window is the larger of the file's data and getMaxSeconds worth of bytes; if
        // getMaxSeconds returned 60 at 44100 Hz stereo 16-bit, that would be 10,584,000 bytes.
        this.requiredSize = this.length = Math.max(size, (int)(PlaybackStream.getMaxSeconds() * sampleRate * frameSize));
        // Set before initBuffers, so offsets from advanceReserve start after the copied data
        // unless the file has no data.
        this.reserveIndex = fileSize;

        createTempFile();

        firstSegment = oldestSegment = new Segment(0, 0, length);

        initBuffers();

        playback.setWavStream(this);

        setReading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Read into memory, just like mp3

                long readPosition = 0;
                try {
                    // Stops once all data is posted or when reading is cleared from outside.
                    while (isReading() && readPosition < fileSize) {

                        WriteJob job = WriteJob.acquire(playback, 16384);
                        int n;
                        // A read of zero or less before fileSize is reached counts as a truncated
                        // file.
                        if ((n = wavSource.read(job.buffer, 16384)) <= 0)
                            throw new IOException("Incomplete file");

                        job.setLength(n);
                        job.setOffset(readPosition);

                        // Throttles the producer: with more than 25 queued tasks, it sleeps once
                        // for 100 ms before posting.
                        if (ProcessQueue.pendingCount() > 25)
                            ErrorReporter.sleep(100);

                        ProcessQueue.postProcess(job);

                        readPosition += n;
                    }

                    wavSource.close();
                } catch (IOException e) {
                    // The error is reported and the reader is closed; jobs already posted stay
                    // queued.
                    ErrorReporter.showError(e, ErrorReporter.getString(R.string.file_open_failed));
                    try {
                        wavSource.close();
                    } catch (IOException ignored) {
                    }
                }

                setReading(false);

                // getSeconds measures the whole window, which for short files is at least
                // getMaxSeconds long.
                durationSeconds = getSeconds();
                // Traces the seconds actually read, counting whole frames only.
                ErrorReporter.trace("Wav file read %f seconds", (double)(readPosition / frameSize) / getSampleRate());

                AppState.refreshMainActivity();
            }
        }).start();
    }

    /**
     * Decodes the first chunk on the calling thread so that the sample rate and channel count are
     * known before the temp file is sized. A new thread then turns each decoded chunk into
     * interleaved 16-bit little-endian bytes, grows the window through ExtendFileRequest when a
     * chunk would pass the current length, and posts the result as a WriteJob.
     */
    private void loadMp3(InputStream inputStream) throws IOException, OutOfSpaceException {
        // helper for constructor

        mp3Input = inputStream;

        loadNativeLibrary();
        initDecoder();

        // The decode buffers are allocated once and reused for every chunk.
        if (mp3InputBuffer == null) {
            // expensive init for reading the file
            mp3InputBuffer = new byte[4096];
            mp3Left = new short[65536];
            mp3Right = new short[65536];
        }

        // inputs to readMp3Chunk()
        //  mp3Input is input stream
        //  mp3InputBuffer is working buffer
        //
        // outputs from readMp3Chunk()
        //  decodedCount is output count (per channel 0 or sampleCount)
        //  mp3Left / mp3Right are pcm values

        readMp3Chunk();

        // Read only after the first decoded chunk.
        sampleRate = getMp3SampleRate();
        channels = getMp3NChannels();
        bytesPerSample = 2;
        frameSize = channels * bytesPerSample;

        bigEndian = false;
        setStep(1.0 / sampleRate);

        // Unlike loadWav, the starting size comes from getMaxSeconds alone, because the decoded
        // length is not known in advance.
        this.requiredSize = this.length =
                (int)(PlaybackStream.getMaxSeconds() * sampleRate * frameSize);

        startIndex = 0;    // empty
        endIndex = 0;

        createTempFile();

        firstSegment = oldestSegment = new Segment(0, 0, length);

        initBuffers();

        playback.setWavStream(this);

        setReading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int readPosition = 0;

                while (true) {
                    // read all mp3Input buffers in from mp3 file

                    int writePosition = readPosition + (decodedCount * frameSize);
                    // The file is extended on the queue thread, and the call blocks, before a job
                    // can write past the current length. If the extension fails, ExtendFileRequest
                    // stops the decoder and clears reading, and decoding ends here.
                    if (writePosition > length) {
                        // Example: at length 1000, a job ending at 1200 blocks here until the
                        // window is 1200 bytes or the extension has failed.
                        ProcessQueue.runBlocking(new ExtendFileRequest(writePosition));
                        if (!isReading())
                            break;
                    }

                    // copy from mp3Left,mp3Right to output job to be saved
                    int limit = decodedCount;

                    // limit is the per-channel count, so a stereo chunk of 1152 samples needs 4608
                    // bytes.
                    WriteJob job = WriteJob.acquire(playback, limit * frameSize);
                    int pos = 0;

                    for (int n = 0; n < limit; n++) {

                        // Low byte first, so -2 (0xfffe) is stored as 0xfe then 0xff.
                        short sample = mp3Left[n];
                        job.buffer[pos++] = (byte)(sample & 0xff);
                        job.buffer[pos++] = (byte)((sample >> 8) & 0xff);

                        // Mono output writes the left channel only, 2 bytes per frame.
                        if (channels > 1) {
                            sample = mp3Right[n];
                            job.buffer[pos++] = (byte)(sample & 0xff);
                            job.buffer[pos++] = (byte)((sample >> 8) & 0xff);
                        }
                    }

                    job.setLength(limit * frameSize);
                    job.setOffset(readPosition);
                    // Tracks the end of decoded data, so advanceReserve hands out offsets after
                    // it.
                    reserveIndex = writePosition;

                    if (ProcessQueue.pendingCount() > 25)
                        ErrorReporter.sleep(100);

                    ProcessQueue.postProcess(job);
                    readPosition = writePosition;

                    // read next buffer

                    try {
                        // A read error is reported and then treated as end of input, because
                        // decodedCount is set to 0.
                        readMp3Chunk();
                    } catch (IOException e) {
                        ErrorReporter.showError(e, ErrorReporter.getString(R.string.file_open_failed));
                        decodedCount = 0;
                    }

                    // Ends on end of input or when reading was cleared by a failed extension or
                    // from outside.
                    if (!isReading() || decodedCount <= 0)
                        break;
                }

                // After a failed extension ExtendFileRequest has already stopped the decoder.
                if (isReading())
                    exitDecoder();
                try {
                    mp3Input.close();
                } catch (IOException ignored) {
                }
                durationSeconds = getSeconds();
                // Whole frames only, divided by the sample rate.
                ErrorReporter.trace("Mp3 file read %f seconds", (double)(readPosition / frameSize) / getSampleRate());
                setReading(false);

                AppState.refreshMainActivity();
            }
        }).start();

    }

    /**
     * A buffer can be consumed without yielding samples, so reading repeats until decode returns
     * samples or the stream returns zero or less. decodedCount is reset on each pass, so end of
     * input leaves it at 0.
     */
    private void readMp3Chunk() throws IOException {
        // loops until some samples are decoded or the input ends

        int n;
        do {
            n = mp3Input.read(mp3InputBuffer, 0, mp3InputBuffer.length);
            decodedCount = 0;
            if (n > 0) {
                decodedCount = decode(mp3InputBuffer, n, mp3Left, mp3Right);
                maxDecodedSize = Math.max(decodedCount, maxDecodedSize);
                // Checks the count against the 65536-entry buffers after decoding.
                if (decodedCount > mp3Left.length)
                    ErrorReporter.handleCrash(null, "Buffer overflow reading MP3 file");
            }
        } while (n > 0 && decodedCount <= 0);
    }



    private native int decode(byte[] mp3buf, int len, short[] pcm_l, short[] pcm_r);

    private native int encode(int inputChannels, short[] input, int numSamples, byte[] mp3buf, int mp3bufSize);

    private native int flushEncoder(byte[] mp3buf, int mp3bufSize);

    private native int initDecoder();

    private native int exitDecoder();

    private native int initEncoder(int numChannels, int sampleRate);

    private native int destroyEncoder();

    private native int getMp3SampleRate();

    private native int getMp3NChannels();

    private void initBuffers() {
        // just before data arrives

        if (reserveIndex <= 0)
            reserveIndex = endIndex * frameSize;

        // Symmetric signed range of one sample: 16-bit gives 1 << 15 = 32768 and 8-bit gives 128.
        int range = 1 << ((bytesPerSample * 8) - 1);
        setRange(-range, range);

        // All blocks are recreated free, so cached data from before is dropped, not flushed.
        for (int n = 0; n < blocks.length; n++)
            blocks[n] = new CacheBlock(n);
    }

    public double getLengthSeconds() {
        // length in seconds, resolution of total file
        return (length / frameSize) / sampleRate;
    }

    public boolean seek(double seconds) {

        // Sets the window size rather than a read position: 2.5 s at 44100 Hz is 110250 frames,
        // which with 4-byte frames is 441000 bytes; it must run on the queue thread.
        return adjustLength((int)(seconds * sampleRate) * frameSize);
    }

    /**
     * Resizes the in-use window to newSize bytes and runs on the queue thread. Returns false,
     * changing nothing, if the cache directory has less free space than newSize. Shrinking first
     * drops space in the tail that was never written, then drops the oldest data from oldestSegment.
     * Growing adds file space after the segment that is last in file order.
     */
    private boolean adjustLength(int newSize) {
        // SHIFT input buffers to new start point
        ProcessQueue.checkThread();

        // The whole new size, not only the growth, is compared with the free space.
        long maxSpace = ErrorReporter.freeSpace(ErrorReporter.getCacheDir());
        if (newSize > maxSpace)
            return false;

        int delta = newSize - length;

        if (delta < 0) {
            // positive bytes to delete

            // first delete unused segments
            int n = (int)(oldestSegment.position + length - endIndex * frameSize);
            // n is the unwritten space at the end of the window (its stream end minus the bytes up
            // to endIndex); for example, oldest position 0, length 1000 and 600 written bytes give
            // 400, so shrinking by 300 trims only unwritten tail space.
            while (n > 0 && delta < 0) {
                Segment last = tailSegment();
                Segment beforeLast = penultimateSegment();
                int remove = Math.min(n, -delta);
                // Shortens the tail if it is long enough; otherwise the whole tail is dropped and
                // the loop moves on to the segment before it.
                if (remove < last.length)           // shorten segment
                    last.length -= remove;
                else {
                    remove = last.length;
                    // The tail is detached from stream order before it is unlinked from file
                    // order.
                    beforeLast.after = null;
                    last.unlink();                  // remove segment
                }

                length -= remove;
                delta += remove;

                // requiredSize only follows space at the end of the file, so it changes only when
                // the trimmed segment is last in file order.
                if (last.next == null)
                    requiredSize -= remove;

                n -= remove;
            }

            // now remove from start
            while (delta < 0) {
                // position is at shift
                if (-delta < oldestSegment.length) {
                    // A partial trim moves the oldest segment's start forward in both file offset
                    // and stream position, so the audio that remains keeps its mapping.
                    oldestSegment.fileOffset += -delta;
                    oldestSegment.position += -delta;
                    oldestSegment.length -= -delta;
                    length -= -delta;
                    delta = 0;
                } else {
                    // A fully consumed oldest segment is dropped, and its after successor becomes
                    // the oldest.
                    Segment removed = oldestSegment;
                    removed.unlink();              // remove
                    oldestSegment = removed.after;

                    length -= removed.length;
                    delta += removed.length;
                }

                startIndex -= delta / frameSize;
            }

        } else if (delta > 0) {
            // positive bytes to add, same file offsets

            // find start and end, adjust start if end extended
            Segment start = firstSegment;
            // Finds the segment last in file order; new file space can only be added after it.
            while (start.next != null)
                start = start.next;

            // find end, adjust old end or add new segment
            Segment tail = tailSegment();

            // If that segment also ends the stream it simply grows; otherwise a new segment is
            // appended at the end of both the file order and the stream order.
            if (start == tail)
                start.length += delta;
            else {
                // add after old start
                tail.after = start.next = new Segment(
                        start.fileOffset + start.length,
                        tail.position + tail.length,
                        delta);
            }

            requiredSize += delta;
            length += delta;
        }

        // maximum in use
        startIndex = Math.max(0, (tailSegment().getEnd() - length) / frameSize);

        return true;
    }

    private Segment tailSegment() {
        // segment from last
        Segment last = oldestSegment;
        // Follows after links from the oldest segment to the one with the highest stream position.
        while (last.after != null)
            last = last.after;
        return last;
    }

    private Segment penultimateSegment() {
        // segment before tail
        Segment beforeLast = null;
        // Returns null when the oldest segment is also the tail.
        for (Segment last = oldestSegment; last.after != null; last = last.after)
            beforeLast = last;
        return beforeLast;
    }

    /**
     * Deletes every file in the cache directory that matches Nordelia*.tmp, including files left by
     * other instances. It throws OutOfSpaceException before creating the new file if requiredSize
     * exceeds the free space.
     */
    private void createTempFile() throws IOException, OutOfSpaceException {
        // destroys previous file

        // delete any old files
        File cacheDir = ErrorReporter.getCacheDir();
        String[] names = cacheDir.list(tempFileFilter);
        // Deletes every matching file, including files other instances may still use; delete
        // results are ignored.
        for (String name : names) {
            File file = new File(cacheDir, name);
            file.delete();
        }

        long freeSpace = ErrorReporter.freeSpace(cacheDir);
        // The free-space check runs after the old files are deleted, so their space counts as
        // free.
        if (requiredSize > freeSpace)
            throw new OutOfSpaceException();

        // File.createTempFile adds a unique part between the prefix and the suffix.
        file = File.createTempFile("Nordelia", ".tmp", cacheDir);
        randomAccessFile = new RandomAccessFile(file, "rw"); // throws FileNotFoundException
    }

    public Bundle toBundle() {
        // persist

        // make sure disk is up to date
        for (CacheBlock block : blocks)
            block.flush();

        Bundle b = new Bundle();
        b.putDouble("w1", sampleRate);
        b.putInt("w2", channels);
        b.putInt("w3", bytesPerSample);
        b.putBoolean("w4", bigEndian);
        b.putInt("w5",requiredSize);

        b.putInt("w9", length);
        b.putString("w8", file.toString());       // full path
        b.putLong("w6", startIndex);
        b.putLong("w7", endIndex);

        ArrayList<Integer> list = new ArrayList<Integer>();
        // Writes six ints per segment in file order, the layout the Bundle constructor parses.
        Segment ptr = firstSegment;
        while (ptr != null) {
            list.add(ptr.id);
            list.add(ptr.fileOffset);
            // The 64-bit position is split into low and high ints.
            list.add((int)(ptr.position & 0xffffffffL));
            list.add((int)(ptr.position >> 32));
            list.add(ptr.length);
            list.add((ptr.after == null) ? 0 : ptr.after.id);
            ptr = ptr.next;
        }
        b.putIntegerArrayList("w10", list);
        b.putInt("w11", oldestSegment.id);

        b.putDouble("w12", durationSeconds);
        b.putBoolean("w13", loadedFromFile);

        return b;
    }

    /**
     * Returns the block that covers offset, or loads one. While searching, it keeps the least
     * recently used block among the misses, so a hit is never evicted.
     */
    private CacheBlock getBlock(int offset) {
        // fetch or evict LRU
        CacheBlock oldest = null;

        for (int n = 0; n < blocks.length; n++) {
            CacheBlock block = blocks[n];

            // A free block, or one whose 16384-byte range misses offset, is a candidate for
            // eviction.
            if (block.free || offset < block.offset || offset >= block.offset + 16384) {
                if (oldest == null || block.lastUse < oldest.lastUse)
                    oldest = block;
                continue;
            }

            block.lastUse = accessCounter++;
            return block;
        }

        try {
            // The victim is written back before it is reused for a new range.
            oldest.flush();
            // Aligns down to a block boundary, so offset 40000 maps to 32768.
            oldest.offset = (offset / 16384) * 16384;

            if (oldest.offset >= 0 && oldest.offset < randomAccessFile.length()) {
                randomAccessFile.seek(oldest.offset);
                // The last block may be partial: a file of 40000 bytes leaves 7232 bytes from
                // 32768.
                int n = Math.min(16384, (int)(randomAccessFile.length()) - oldest.offset);
                // A single read call must return all n bytes; a short result throws.
                oldest.validLength = randomAccessFile.read(oldest.data, 0, n);
                if (oldest.validLength != n)
                    throw new RuntimeException("Unexpected end of file in WavStream");
            } else {
                // A block past the end of the file starts with no valid bytes; writes then extend
                // validLength.
                oldest.validLength = 0;
            }

            oldest.free = false;
            oldest.lastUse = accessCounter++;
            return oldest;
        } catch (IOException e) {
            throw new RuntimeException("I/O error in WavStream\n" + e.getMessage(), e);
        }
    }

    @SuppressLint("DefaultLocale")
    public String describe() {
        StringBuilder builder = new StringBuilder();

        builder.append(String.format("min %f max %f\n", getStartTime(), getEndTime()));

        double scale = getStep() / frameSize;
        
        builder.append(String.format("ff %d fs %d fsz %,d(%.2f) szu %,d(%.2f)\n",
                firstSegment.id, oldestSegment.id, requiredSize, scale * requiredSize, length, scale * length));

        Segment ptr = firstSegment;
        while (ptr != null) {
            builder.append(ptr.describe());
            ptr = ptr.next;
        }

        return builder.toString();
    }

    /**
     * Copies stream bytes starting at offset by following the "after" chain from oldestSegment.
     * Returns the count copied. This is 0 if the file is closed or offset lies before the oldest
     * retained data. It stops at endIndex and at the end of the cached data.
     */
    public int read(long offset, byte[] data, int len) {
        // read and return bytes read
        ProcessQueue.checkThread();

        if (randomAccessFile == null)
            return 0;

        // Offsets before the oldest retained byte were dropped when their space was reused.
        if (offset < oldestSegment.position)      // missing data
            return 0;

        int result = 0;
        int pos = 0;
        // Stops at the last written frame, endIndex, converted to bytes.
        while (len > 0 && offset < endIndex * frameSize) {
            // identify segment
            Segment ptr = oldestSegment;
            // Walks stream order from the oldest segment to the one holding offset.
            while (ptr != null && offset >= ptr.position + ptr.length)
                ptr = ptr.after;

            if (ptr == null)    // past end
                break;

            int startAt = (int)(offset - ptr.position);
            // The copy is limited by the bytes requested, the bytes left in the segment and the
            // bytes before endIndex.
            int toCopy = (int)Math.min(Math.min(len, ptr.length - startAt), endIndex * frameSize - offset);
            int fileOffset = ptr.fileOffset + startAt;

            CacheBlock b = getBlock(fileOffset);
            // startAt is reused as the offset inside the cache block.
            startAt = fileOffset - b.offset;

            // A copy never crosses a block boundary: file offset 16000 in block 0 yields at most
            // 384 bytes, and the loop continues from 16384.
            toCopy = Math.min(toCopy, b.validLength - startAt);
            // Stops where the block holds no valid data yet.
            if (toCopy <= 0)
                break;

            System.arraycopy(b.data, startAt, data, pos, toCopy);
            offset += toCopy;
            result += toCopy;
            pos += toCopy;
            len -= toCopy;
        }

        return result;
    }

    public long advanceReserve(int requestedAmount) {
        // returns the previous reserve index and advances it
        long result = reserveIndex;
        // Example: reserve 1000 with a request of 200 returns 1000 and leaves 1200.
        reserveIndex += requestedAmount;
        return result;
    }

    public double getReserveSeconds() {
        // Whole frames times step, so 176402 bytes with 4-byte frames at 44100 Hz gives 1.0.
        return (reserveIndex / frameSize) * step;
    }

    public double toSeconds(long bytes) {
        // bytes to seconds
        return (bytes / frameSize) * step;
    }

    public long secondsToBytes(double seconds) {
        // Truncates to whole frames: 1.0 s at 44100 Hz with 4-byte frames gives 176400.
        return (long)(seconds / step) * frameSize;
    }



    /**
     * Writes inside existing segments in place. Past the tail, the write takes space from
     * oldestSegment, the segment holding the oldest data, and reuses it as new tail space. Each pass
     * is limited to one cache block, so a long write loops.
     */
    public void write(byte[] data, int len, long offset) {
        // in-place or extended
        ProcessQueue.checkThread();

        if (randomAccessFile == null)
            return;

        int dataOffset = 0;
        while (len > 0) {
            // identify a segment to absorb data
            Segment ptr = oldestSegment;
            // When offset is past the tail, before ends on the tail segment.
            Segment before = null;
            while (ptr != null && offset >= ptr.position + ptr.length) {
                before = ptr;
                ptr = ptr.after;
            }

            int avail;
            if (ptr == null) {
                // past end, extend file

                int gap = (int)(offset - (before.position + before.length));
                // last is the oldest segment, whose space is reused for the new data.
                Segment last = oldestSegment;

                // The tail sits just before oldestSegment in file order, so the tail can grow into
                // oldestSegment's file bytes and keep the file offsets contiguous.
                if (before.next == last) {
                    // Takes no more than the oldest segment holds beyond the gap.
                    avail = Math.min(len, last.length - gap);
                    before.length += avail;

                    // Only part of oldestSegment was used. The remainder moves forward in both file
                    // offset and stream position.
                    if (avail < last.length) {
                        // non-empty tail
                        last.length -= avail;
                        // Trims the consumed front of the oldest segment.
                        last.fileOffset += avail;
                        last.position += avail;
                    } else {
                        // empty tail, bring along
                        oldestSegment = last.after;
                        // The fully consumed oldest segment leaves the file-order chain; its bytes
                        // now belong to the tail.
                        last.unlink();
                    }
                } else {
                    // not at end
                    int minLength = gap + len;
                    // The write would use up all of oldestSegment, so the whole segment is moved to
                    // the end of the "after" chain at the write position.
                    if (minLength >= last.length) {
                        // fill tail
                        avail = last.length;
                        // The oldest segment moves, with its file offset unchanged, to the end of
                        // stream order at the write position.
                        oldestSegment = last.after;

                        before.after = last;

                        last.length = avail;
                        last.position = offset;
                        last.after = null;
                        before = last;

                    } else {
                        // split segment
                        Segment inserted = new Segment(
                                last.fileOffset,
                                offset,
                                minLength);
                        // The new segment takes the oldest segment's first file bytes and is
                        // placed at the write position.
                        before.after = inserted;

                        last.length -= len;
                        last.fileOffset += len;
                        last.position += len;

                        // insert new segment BEFORE segment removed from oldestSegment
                        inserted.insertBefore(last);

                        // The whole remaining write fits into the split-off segment.
                        avail = len;
                        before = inserted;
                    }
                }

                // The new tail now holds offset, so the write goes through it.
                ptr = before;

            } else {
                // in written data, writing is in place
                avail = Math.min(len, ptr.length - (int)(offset - ptr.position));
            }

            // write to block
            int putOffset = ptr.fileOffset + (int)(offset - ptr.position);

            CacheBlock block = getBlock(putOffset);
            int startOffset = putOffset - block.offset;

            // Clamped to the end of the block: startOffset 16000 with 1000 bytes available writes
            // 384 on this pass.
            int toCopy = Math.min(avail, 16384 - startOffset);
            System.arraycopy(data, dataOffset, block.data, startOffset, toCopy);
            block.dirty = true;
            // validLength grows to cover the new bytes so that reads and flush see them.
            block.validLength = Math.max(block.validLength, startOffset + toCopy);

            dataOffset += toCopy;
            offset += toCopy;
            len -= toCopy;

            // endIndex becomes the last whole frame written: offset 4002 with 4-byte frames gives
            // 1000.
            endIndex = Math.max(endIndex, offset / frameSize);
        }

        // startIndex is the first frame still in the window: a tail end of 5000 with length 4000
        // and 4-byte frames gives 250.
        startIndex = Math.max(0, (tailSegment().getEnd() - length) / frameSize);
        // Wakes the queue, presumably so that consumers waiting for data run.
        ProcessQueue.wake();
    }

    /**
     * Reads sampleCount frames starting at frame index, decodes signed PCM and returns one value
     * per frame, the mean of its channels.
     */
    @Override
    public int read(double[] outputBuffer, long index, int sampleCount) {
        // read pcm into double buffer
        // return number of values read

        ProcessQueue.checkThread();

        if (randomAccessFile == null)
            return 0;

        // extract actual sample count

        int requiredBytes = sampleCount * frameSize;
        // The scratch buffer grows to the largest request.
        if (scratch.length < requiredBytes)
            scratch = new byte[requiredBytes];

        int bytesRead = read(index * frameSize, scratch, requiredBytes);
        int result = 0;
        int pos = 0;

        // A trailing partial frame is ignored.
        int samplesRead = bytesRead / frameSize;
        for (int n = 0; n < samplesRead; n++) {
            // channels are averaged into one value per frame

            long total = 0;
            for (int ch = 0; ch < channels; ch++) {
                long sample = 0;

                for (int pass = 0; pass < bytesPerSample; pass++) {
                    long b = scratch[pos++];
                    // shift is the byte's place in the sample: little-endian takes the low byte
                    // first, big-endian the high byte first.
                    int shift = bigEndian ? (bytesPerSample - pass - 1) : pass;
                    // Only the most significant byte keeps its sign; the others are masked to 0 to
                    // 255. Little-endian bytes 0xfe, 0xff give 254 OR -256 = -2.
                    if (shift != bytesPerSample - 1)
                        b &= 0xff;
                    sample |= (b << (shift * 8));
                }

                total += sample;
            }

            // Channel values 100 and -300 give -100.
            outputBuffer[result++] = (double)total / channels;
        }

        return result;
    }

    // return RMS level, -1 no data in range
    public double getRms(double startTime, double endTime) {
        // read in a buffer and find rms

        long start = Math.max(toIndexRounded(startTime), getStartIndex());
        // start and last are clamped to the readable frame range.
        long last = Math.min(toIndexRounded(endTime), getLength());

        if (start > last)
            return -1;

        // A zero window still reads one frame.
        int window = (int)(last - start);
        if (window == 0)
            window = 1;

        if (window > rmsBufSize) {
            rmsBufSize = window;
            rmsBuf = new double[rmsBufSize];
        }

        // read can return fewer frames than asked; the mean uses the count actually read.
        int samplesRead = read(rmsBuf, start, window);
        if (samplesRead <= 0)
            return -1;

        double sum = 0;
        for (int n = 0; n < samplesRead; n++)
            sum += rmsBuf[n] * rmsBuf[n];

        sum /= samplesRead;
        // Values 3 and -4 give the square root of (9+16)/2, about 3.54.
        return Math.sqrt(sum);
    }

    public void close() {
        // closing is set at once, but the file is closed later on the queue thread; a reopen that
        // runs before then keeps it open.
        closing = true;
        ProcessQueue.postPriority(new Runnable() {
            @Override
            public void run() {
                closeFile();
            }

            @Override
            public String toString() {
                return "WavStream.close";
            }
        });
    }

    /**
     * The lock makes the check-and-close atomic with respect to reopen(). randomAccessFile is set
     * to null even if close() throws, but kept when reopen() has cleared the closing flag.
     */
    private void closeFile() {
        // call from queue thread only

        ProcessQueue.checkThread();

        synchronized (this) {
            try {
                // Close errors are ignored.
                if (closing && randomAccessFile != null)
                    randomAccessFile.close();
            } catch (Exception ignored) {

            } finally {
                if (closing) randomAccessFile = null;
            }
        }
    }

    // close the file if still open when collected
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Posts the same queued close as a direct call.
        close();
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isSaved() {
        return saveComplete;
    }

    /**
     * Writes frames startIndex to endIndex to a WAV file in 16384-byte chunks and reports
     * progress. On cancel, the partial file is deleted.
     */
    public void saveAsWav(File file, ProgressListener listener) throws IOException {
        // call from queue thread only

        ProcessQueue.checkThread();

        if (randomAccessFile == null)
            return;

        cancelled = false;
        saveComplete = false;

        WavFile wav;
        try {
            // open for write
            wav = WavFile.create(file, channels, (endIndex - startIndex), bytesPerSample * 8, (long)sampleRate);
        } catch (IOException e) {
            throw new IOException("Cannot open " + file.toString(), e);
        }

        if (saveBuf == null)
            saveBuf = new byte[16384];

        long startOffset = startIndex * frameSize;
        long endOffset = endIndex * frameSize;

        long offset = startOffset;
        while (offset < endOffset && !cancelled) {
            int n = read(offset, saveBuf, saveBuf.length);
            // read returns 0 for data that was dropped or never written, which ends the save with
            // an error.
            if (n <= 0) {
                wav.close();
                throw new IOException("WavStream.saveAsWav: incomplete file");
            }

            wav.write(saveBuf, n);
            offset += n;
            if (listener != null)
                listener.onProgress((double)(offset - startOffset) / (endOffset - startOffset));
        }

        synchronized (this) {
            // Set under the lock, the same lock reopen and closeFile use.
            saveComplete  = !cancelled;
        }

        if (cancelled) {
            try {
                file.delete();
            } catch (Exception ignored) {
            }
        }

        wav.close();
    }

    /**
     * Reads up to 1152 frames at a time, converts them to interleaved 16-bit shorts and feeds them
     * to the native mp3lame encoder, writing each result to the file. The encoder is flushed at
     * the end unless cancelled.
     */
    public void exportMp3(File file, ProgressListener listener) throws IOException {
        // call from queue thread only

        ProcessQueue.checkThread();

        if (randomAccessFile == null)
            return;

        loadNativeLibrary();

        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(file);
        } catch (IOException e) {
            throw new IOException("Cannot open " + file.toString(), e);
        }

        //  interface is pairs of shorts (left,right)
        if (encodeBytes == null) {
            // Sized from the frameSize at the first export and reused afterwards.
            encodeBytes = new byte[1152 * frameSize];
            encodePcm = new short[1152 * channels];
            encodeOut =  new byte[16384];
        }

        long startOffset = startIndex * frameSize;
        long endOffset = endIndex * frameSize;

        initEncoder(channels, (int)sampleRate);

        cancelled = false;
        saveComplete = false;

        long offset = startOffset;
        while (offset < endOffset && !cancelled) {
            int n = read(offset, encodeBytes, 1152 * frameSize);
            if (n <= 0) {
                outputStream.close();
                destroyEncoder();
                throw new IOException("WavStream.saveAsWav: incomplete file");
            }

            int p = 0;
            int q = 0;
            // Converts each frame in channel order; 8-bit bytes keep their signed value without
            // scaling.
            while (p < n) {
                for (int channel = 0; channel < channels; channel += 1) {
                    int sample;

                    if (bytesPerSample < 2)
                        sample = encodeBytes[p++];
                    else if (bigEndian) {
                        // The high byte comes first and carries the sign; the low byte is masked.
                        sample = encodeBytes[p++] << 8;
                        sample |= (encodeBytes[p++] & 0xff);
                    } else {
                        // Little-endian: 0x34 then 0x12 gives 0x1234.
                        sample = encodeBytes[p++] & 0xff;
                        sample |= (encodeBytes[p++] << 8);
                    }

                    encodePcm[q++] = (short)sample;
                }
            }

            // The sample count is whole frames, n divided by frameSize.
            int encoded = encode(channels, encodePcm, n / frameSize, encodeOut, encodeOut.length);
            outputStream.write(encodeOut, 0, encoded);

            offset += n;
            if (listener != null)
                listener.onProgress((double)(offset - startOffset) / (endOffset - startOffset));
        }

        if (!cancelled) {
            // Remaining encoder output is written only when the export was not cancelled.
            int tail = flushEncoder(encodeOut, encodeOut.length);
            outputStream.write(encodeOut, 0, tail);
        }

        synchronized (this) {
            saveComplete = !cancelled;
        }

        if (cancelled) {
            try {
                file.delete();
            } catch (Exception ignored) {
            }
        }

        outputStream.close();
        destroyEncoder();
    }

    private static void loadNativeLibrary() {
        // The static flag means System.loadLibrary runs once per process.
        if (!libraryLoaded) {
            System.loadLibrary("mp3lame");
            libraryLoaded = true;
        }
    }

    @SuppressLint("DefaultLocale")
    public String getDebugInfo() {
        // Adds a closed marker when the file is closed, then format details, byte indices and the
        // segment dump from describe.
        return String.format(
                    "%sSample rate %f\n" +
                            "nChannels %d\n" +
                            "bytesPerValue %d\n" +
                            "maxSamplesRead %d\n" +
                            "Min byte index %,d\n" +
                            "Max byte index %,d\n" +
                            "Reserve Byte index %,d\n" +
                            "File size in use %f\n" +
                            "Original seconds %f\n" +
                            "Segments: %s",

                    (randomAccessFile == null) ? "WavStream CLOSED\n" : "",
                    sampleRate,
                    channels,
                    bytesPerSample,
                    maxDecodedSize,
                    getStartOffset(),
                    getEndOffset(),
                    reserveIndex,
                    getSeconds(),
                    durationSeconds,
                    describe());
    }

}
