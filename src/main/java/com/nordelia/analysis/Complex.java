package com.nordelia.analysis;

/* Complex numbers. */

public class Complex {
    public double getReal() {
        return real;
    }

    public double getImag() {
        return imag;
    }

    public double getMagnitude() {
        return Math.sqrt(real*real+imag*imag);
    }

    public Complex() { }

    public Complex(double r, double i) {
        real = r;
        imag = i;
    }

    public void set(double r, double i) {
        real = r;
        imag = i;
    }

    /* Adds x and y, storing the result in z. */
    public static void add(Complex x, Complex y, Complex z) {
        z.real = x.real + y.real;
        z.imag = x.imag + y.imag;
    }

    /* Subtracts x and y, storing the result in z. */
    public static void subtract(Complex x, Complex y, Complex z) {
        z.real = x.real - y.real;
        z.imag = x.imag - y.imag;
    }

    /* Multiplies x and y, storing the result in z. */
    public static void multiply(Complex x, Complex y, Complex z) {
        // Inputs are copied first so z may be the same object as x or y.
        double xr = x.real;
        double yr = y.real;
        double xi = x.imag;
        double yi = y.imag;
        // The imaginary part is written before the real part, which is safe because both read only
        // the copies.
        z.imag = (xr * yi) + (xi * yr);
        z.real = (xr * yr) - (xi * yi);
    }

    /* Computes the conjugate of x (that is, two times the real part minus x). */
    public static void conjugate(Complex x, Complex y) {
        // y may be x itself, since each field is read once before its own write.
        y.real = x.real;
        y.imag = -x.imag;
    }

    /**
     * Fields are package-visible so the static helpers and Fft callers share them directly.
     */
    double real = 0.0;
    double imag = 0.0;
}
