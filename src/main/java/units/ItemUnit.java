/*
 * Nine constants with codes 0 to 8, plus a code-to-constant map filled once at class
 * initialisation; any other code looks up as null.
 */
package units;

import java.util.HashMap;

public enum ItemUnit
{
	A(0), G(1), D(2), DZ(3), E(4), Z(5),I(6),J(7),K(8);

	public final int code;
	public static final HashMap<Integer, ItemUnit> byCode = new HashMap<Integer, ItemUnit>();

	private ItemUnit(final int code)
	{
		this.code = code;
	}

	static
	{
		for (int i = 0; i < values().length; i++)
			byCode.put(values()[i].code, values()[i]);
	}
}
