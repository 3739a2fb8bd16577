package com.nordelia.analysis;

/**
 * FFT: Fast Fourier Transform.
 * (Warning: Works exclusively with arrays sized to a power of 2.)
 */

public class Fft
{
    /**
     * Transforms length values, read as length/2 complex numbers, into
     * length/2 + 1 magnitudes.  length/2 must be a power of 2.
     *
     * @param length is number of values in data (twice the number of complex numbers)
     * @param data is alternating real and imaginary complex numbers
     * @param magnitudes is magnitudes of the first length/2 + 1 frequency components
     */
    public static void transform(int length, double data[], double magnitudes[]) {
        // power is log2 of halflength, e.g. length 2048 gives halflength 1024 and power 10.
        int power = 0;
        // Number of complex numbers
        int halflength = length / 2;
        // A one-entry static memo skips the power search for repeated sizes; not synchronized.
        if (halflength == lastSize) {
            // Reuse what we last created
            power = lastLog2;
        } else {
            // Find the power of 2
            int n = halflength;
            // Strips trailing zero bits; a power of two leaves exactly 1, and 0 leaves 0 and
            // throws.
            while (n > 0 && (n & 1) == 0) {
                n >>= 1;
                ++power;
            }
            if (n != 1) {
                throw new RuntimeException("FFT size " + halflength + " is not a power of 2");
            }
            // The cache of transformers, indexed by power, grows only when a larger power is first
            // used.
            if (cache.length <= power) {
                // Expand cache
                Fft temp[] = new Fft[power + 1];
                for (int k = 0; k < cache.length; ++k) {
                    temp[k] = cache[k];
                }
                cache = temp;
            }
            if (cache[power] == null) {
                // Start a new one
                cache[power] = new Fft(power);
            }
            lastSize = halflength;
            lastLog2 = power;
        }
        // Checked after the cache update, so a failing call still changes lastSize.
        if (data.length < length) {
            throw new RuntimeException("FFT input array is too short");
        }
        if (magnitudes.length < halflength + 1) {
            throw new RuntimeException("FFT output array is too short");
        }
        cache[power].computeMagnitudes(data, magnitudes);
    }

    ///////////////////////////////////////////////////////////

    /** Constructs a transformer that will be reused many times. */
    public Fft(int log2Size) {
        // Fft(10) gives size 1024.
        this.log2Size = log2Size;
        size = 1;
        for (int n = 0; n < log2Size; ++n) {
            size *= 2;
        }
        work = new Complex[size];
        for (int k = 0; k < size; ++k) {
            work[k] = new Complex();
        }
        // Bit reversed indices
        bitReverse = new int[size];
        for (int i = 0; i < size; ++i) {
            int j = 0;
            // Mirrors the bits of i, e.g. size 8 maps 1 (001) to 4 (100).
            for (int k = 1, bit = size / 2; k < size; k *= 2, bit /= 2) {
                if ((i & bit) != 0) {
                    j += k;
                }
            }
            bitReverse[i] = j;
        }
        // Roots exp(-2*pi*i*j/size) used by the butterfly stages.
        twiddleHalf = new Complex[size / 2];
        for (int j = 0; j < size / 2; ++j) {
        	double angle = 2.0 * j * Math.PI / size;
            twiddleHalf[j] = new Complex(Math.cos(angle), -Math.sin(angle));
        }
        // Half-angle rotations used to split the packed real spectrum into its even and odd
        // halves.
        twiddle = new Complex[size];
        for (int j = 0; j < size; ++j) {
            double angle = 2.0 * j * Math.PI / (2.0 * size);
            twiddle[j] = new Complex(-Math.sin(angle), -Math.cos(angle));
        }
    }

    ///////////////

    private void computeMagnitudes(double data[], double magn[]) {
        // Load the input into complex numbers
        for (int k = 0; k < size; ++k) {
            // Input pairs are scattered into bit-reversed order so the in-place butterfly yields
            // natural order.
            work[bitReverse[k]].set(data[2*k], data[2*k+1]);
        }
        butterfly();
        // Separate out the pair of series from the complex result
        magn[0] = work[0].getMagnitude();
        for (int k = 0; k < size; ++k) {
            // Get the two signals transformed together
            if (k == 0) {
                // k=0 pairs with itself because work[size] does not exist.
                Complex.conjugate(work[0], tempConj);
            } else {
                Complex.conjugate(work[size-k], tempConj);
            }
            // Add them up and cancel the imaginary components
            Complex.add(work[k], tempConj, tempSum);
            Complex.subtract(work[k], tempConj, tempDiff);
            Complex.multiply(twiddle[k], tempDiff, tempDiff);
            Complex.add(tempSum, tempDiff, tempMagn);
            // The halving undoes the doubling from adding a value to its conjugate partner.
            magn[k] = 0.5 * tempMagn.getMagnitude();
        }
        // The top (Nyquist) bin is the real part minus the imaginary part of bin 0, as a
        // magnitude.
        magn[size] = work[0].getReal() - work[0].getImag();
        if (magn[size] < 0) {
            magn[size] = -magn[size];
        }
    }

    /** Immediately replaces input with its transform. */
    private void butterfly() {
        int halfsize = size / 2;
        int t = 1;
        for (int n = 0; n < log2Size; ++n) {
            for (int k = 0; k < t; ++k) {
                // The twiddle stride halves each stage, so stage n uses every halfsize-th root.
                Complex tempButterfly = twiddleHalf[k * halfsize];
                for (int j = 0; j < size; j += (2 * t)) {
                    Complex orig1 = work[j+k];
                    Complex orig2 = work[j+k+t];
                    Complex.multiply(tempButterfly, orig2, tempMult);
                    // orig2 is overwritten before orig1 because both updates use the original
                    // orig1.
                    Complex.subtract(orig1, tempMult, orig2);
                    Complex.add(orig1, tempMult, orig1);
                }
            }
            t *= 2;
            halfsize /= 2;
        }
    }

    ///////////////

    private static Fft cache[] = new Fft[20];
    private static int lastSize = 0;
    private static int lastLog2 = 0;
    private int log2Size = 0;
    private int size = 0;
    private Complex work[] = null;
    private int bitReverse[]  = null;
    private Complex twiddle[] = null;
    private Complex twiddleHalf[] = null;
    private Complex tempMult = new Complex();
    private Complex tempSum = new Complex();
    private Complex tempDiff = new Complex();
    private Complex tempConj = new Complex();
    private Complex tempMagn = new Complex();
}
