package app.galois;

/**
 * <p>This class contains utility methods for performing mathematical operations over
 * the Galois Fields. Operations use a given primitive polynomial in calculations.</p>
 *
 * <p>Throughout this package, elements of the GF are represented as an {@code int}
 * for convenience and speed (but at the cost of memory).
 * </p>
 *
 */
public final class GenericGF
	{

	public static final GenericGF QR_CODE_FIELD_256;

	static
		{
		// Each field is built from its primitive polynomial, but only the QR_CODE_FIELD_256
		// instance is kept in a field.
		new GenericGF(0x1069, 4096, 1); // x^12 + x^6 + x^5 + x^3 + 1
		new GenericGF(0x409, 1024, 1); // x^10 + x^3 + 1
		new GenericGF(0x43, 64, 1); // x^6 + x + 1
		new GenericGF(0x13, 16, 1); // x^4 + x + 1
		QR_CODE_FIELD_256 = new GenericGF(0x11D, 256, 0); // x^8 + x^4 + x^3 + x^2 + 1
		new GenericGF(0x12D, 256, 1); // x^8 + x^5 + x^3 + x^2 + 1
		}

	public final int size;
	public final int primitivePolynomial;
	public final int generatorBase;

	public final int[] expTable;
	public final int[] logTable;

	public final GenericGFPoly zero;

	/**
	 * Create a representation of GF(size) using the given primitive polynomial.
	 *
	 * @param pp        the primitive polynomial whose coefficients are represented by
	 *                  the bits on an int, least significant bit (x^0) first
	 * @param size      size of the field
	 * @param generatorBase the factor b in the generator polynomial can be: 0 =>
	 *                  {@code (x - a^(0+i)) }, 1 => {@code (x - a^(1+i)) }
	 */
	public GenericGF(int pp, int size, int generatorBase)
		{
		this.primitivePolynomial = pp;
		this.size = size;
		this.generatorBase = generatorBase;
		this.expTable = new int[size];
		this.logTable = new int[size];
		int x = 1;
		for(int i = 0; i < size; i++)
			{
			this.expTable[i] = x;
			// Doubling past the top bit is reduced by XOR with the polynomial. For 0x11D, 0x80
			// becomes 0x100, and 0x100 ^ 0x11D = 0x1D. The mask relies on size being a power of
			// two.
			x <<= 1; // x = x * 2; we're assuming the generator alpha is 2
			if(x >= size)
				{
				x ^= pp;
				x &= size - 1;
				}
			}
		// This stops at size - 1 because with a primitive polynomial expTable[size - 1] wraps back
		// to 1, which would overwrite logTable[1] = 0.
		for(int i = 0; i < size - 1; i++)
			{
			this.logTable[this.expTable[i]] = i;
			}
		// logTable[0] == 0 but this should never be used

		this.zero = new GenericGFPoly(this, new int[]{0});
		}

	/**
	 * @return product of a and b in GF(size)
	 */
	public int multiply(int a, int b)
		{
		// Zero has no logarithm, so it is handled before the table lookup.
		if(a == 0 || b == 0)
			{
			return 0;
			}
		// Powers of alpha repeat every size - 1 steps. In GF(256), 254 + 254 = 508, and 508 % 255
		// = 253.
		return this.expTable[(this.logTable[a] + this.logTable[b]) % (this.size - 1)];
		}

	@Override
	public String toString()
		{
		return "GF(0x" + Integer.toHexString(this.primitivePolynomial) + ',' + this.size + ')';
		}

	}
