/*
 * Pure static helpers for integer square root, byte sign conversion and bit extraction.
 */
package quickgame.client.util;

/**
 * sqrt returns 0 for any negative n because no step can subtract; toSignedByte maps 200 to -56,
 * and toUnsigned maps -56 back to 200.
 */
public final class MathUtil {				/* Integer square root, computed two bits at a time. */	public static final long sqrt(long n) {		long value = 0;		for (long x = 4611686018427387904l; x>0; x>>=2) {			if (n >= value + x) {				n -= value + x;				value = (value >> 1) + x;			}			else {				value >>= 1;			}		}		return value;	}	 	public static final byte toSignedByte(int unsigned){		return (byte)(unsigned > 127 ? -(256 - unsigned) : unsigned);	}			 	public static final int toUnsigned(int signed) {		if (signed < 0) {			signed = 256 + signed;		}		return signed;	}		public static final byte bitAt(long n, int index) {		return (byte)((n >> index) & 1);	}}
