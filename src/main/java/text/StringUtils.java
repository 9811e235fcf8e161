/*
 * Plain concatenation, so a null part becomes the text "null".
 */
package text;

public class StringUtils {
	public static String concat(String a, String b) {
		return a + b;
	}
}
