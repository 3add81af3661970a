package app.galois;

import app.holder.ErrorReporter;

import app.checks.Checks;

/**
 * <p>Represents a polynomial whose coefficients are elements of a GF.
 * Instances of this class are immutable.</p>
 *
 */
public final class GenericGFPoly
	{

	public final GenericGF field;
	public final int[] coefficients;

	/**
	 * @param field     the {@link GenericGF} instance representing the field to use
	 *                  to perform computations
	 * @param coefficients coefficients as ints representing elements of GF(size), arranged
	 *                  from most significant (highest-power term) coefficient to least significant
	 */
	public GenericGFPoly(GenericGF field, int[] coefficients)
		{
		// An empty array is rejected. The throw ends the branch so the final fields need no
		// assignment on this path.
		if(coefficients.length == 0)
			{
			// fail() does not return
			Checks.fail();
			throw null;
			}

		this.field = field;
		int coefficientsLength = coefficients.length;
		// Leading zeros are stripped so that the length is always degree + 1. For example,
		// {0,0,3,1} becomes {3,1} with degree 1, and all zeros become {0}.
		if(coefficientsLength > 1 && coefficients[0] == 0)
			{
			// Leading term must be non-zero for anything except the constant polynomial "0"
			int firstNonZero = 1;
			while(firstNonZero < coefficientsLength && coefficients[firstNonZero] == 0)
				{
				firstNonZero++;
				}
			if(firstNonZero == coefficientsLength)
				{
				this.coefficients = new int[]{0};
				}
			else
				{
				this.coefficients = new int[coefficientsLength - firstNonZero];
				System.arraycopy(coefficients,
					firstNonZero,
					this.coefficients,
					0,
					this.coefficients.length);
				}
			}
		else
			{
			// The caller's array is stored as is, not copied. It must not be changed afterwards,
			// or this instance changes with it.
			this.coefficients = coefficients;
			}
		}

	/**
	 * @return degree of this polynomial
	 */
	public int getDegree()
		{
		return this.coefficients.length - 1;
		}

	public GenericGFPoly addOrSubtract(GenericGFPoly other)
		{
		// On a field mismatch this returns null, so callers must handle a null result.
		if(!this.field.equals(other.field))
			{
			ErrorReporter.report("GenericGFPolys do not have same GenericGF field");
			return null;
			}
		// After normalization a leading 0 only occurs in the zero polynomial, which is the
		// identity for XOR.
		if(this.coefficients[0] == 0)
			{
			return other;
			}
		if(other.coefficients[0] == 0)
			{
			return this;
			}

		int[] smallerCoefficients = this.coefficients;
		int[] largerCoefficients = other.coefficients;
		if(smallerCoefficients.length > largerCoefficients.length)
			{
			int[] temp = smallerCoefficients;
			smallerCoefficients = largerCoefficients;
			largerCoefficients = temp;
			}
		// For lengths 4 and 2, lengthDiff is 2. Terms 0 and 1 are copied from the longer array,
		// and terms 2 and 3 are XORed.
		int[] sumDiff = new int[largerCoefficients.length];
		int lengthDiff = largerCoefficients.length - smallerCoefficients.length;
		// Copy high-order terms only found in higher-degree polynomial's coefficients
		System.arraycopy(largerCoefficients, 0, sumDiff, 0, lengthDiff);

		for(int i = lengthDiff; i < largerCoefficients.length; i++)
			{
			// addition and subtraction are both XOR in GF(size)
			sumDiff[i] = smallerCoefficients[i - lengthDiff] ^ largerCoefficients[i];
			}

		// The result is normalized again because XOR can cancel leading terms.
		return new GenericGFPoly(this.field, sumDiff);
		}

	@Override
	public String toString()
		{
		StringBuilder result = new StringBuilder(8 * getDegree());
		for(int degree = getDegree(); degree >= 0; degree--)
			{
			int coefficient = this.coefficients[this.coefficients.length - 1 - degree];
			if(coefficient != 0)
				{
				if(coefficient < 0)
					{
					result.append(" - ");
					coefficient = -coefficient;
					}
				else
					{
					if(result.length() > 0)
						{
						result.append(" + ");
						}
					}
				// A coefficient of 1 is omitted before x, but the constant term always prints.
				if(degree == 0 || coefficient != 1)
					{
					// Coefficients print as powers of alpha, so coefficient 2 shows as 'a'.
					int alphaPower = this.field.logTable[coefficient];
					if(alphaPower == 0)
						{
						result.append('1');
						}
					else if(alphaPower == 1)
						{
						result.append('a');
						}
					else
						{
						result.append("a^");
						result.append(alphaPower);
						}
					}
				if(degree != 0)
					{
					if(degree == 1)
						{
						result.append('x');
						}
					else
						{
						result.append("x^");
						result.append(degree);
						}
					}
				}
			}
		return result.toString();
		}

	}
