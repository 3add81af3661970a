/*
 * Ten units of measure with codes 0 to 9. The static block fills byCode once at class load, so any
 * other code looks up as null.
 */
package units;

import java.util.HashMap;

public enum UnitOfMeasure
{
	KOM(0), KG(1), G(2), T(3), L(4), DL(5), M(6), M2(7), M3(8),
	H(9);

	public final int code;
	public static final HashMap<Integer, UnitOfMeasure> byCode = new HashMap<Integer, UnitOfMeasure>();

	private UnitOfMeasure(final int code)
	{
		this.code = code;
	}

	static
	{
		for (int i = 0; i < values().length; i++)
			byCode.put(values()[i].code, values()[i]);
	}
}
