package hk.d100;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This Class Contains methods allowing to pass the given String through some filter.
 *	 Content filtering:
 *	 - HTML encoding
 *	 */
 
public class HTMLEncoder {
	
	/**
	 * Escapes Special Characters in String and returns the escaped result.
	 * @param s a string to escape

	 * @return s escaped
	 */
	
	public static String escapedString(int i) {
		// Digits need no escaping, so this returns the decimal text; for example 42 gives 42.
		return HTMLEncoder.escapedString(""+i);
	}
	
	public static String escapedString(CharSequence s) {
		return (s==null) ? null
				: HTMLEncoder.escapedString(s.toString());
	}
	
	/**
	 * Null in gives null out. Otherwise HTML 4 entities are used, for example < becomes &lt;.
	 */
	public static String escapedString(String s) {
		String resultStringString = null;
		if(s!=null)
			resultStringString = StringEscapeUtils.escapeHtml4(s);
		
		return resultStringString;
	}
}
