/*
 * Trims a string and shrinks every run of spaces inside it to one space.
 */
package app.dravelia;

public class TextUtil {

	private static final String tag = TextUtil.class.getSimpleName() + "::";
	
	public static String collapseSpaces(final String value)
	{
		String result = value.trim();
		while (result.contains("  "))
		{
			result = result.replace("  ", " ");
		}
		return result;
	}
	
}
