/*
 * Extracts text between simple <name> and </name> tags by plain string search, with no XML parser.
 * getArrayOnField repeats textInBetwwenField, cutting the input after each closing tag it passes.
 */
package hk.d100;

import java.util.ArrayList;

public class XMLTools {


	public static String textInBetwwenField(String messageName, String allPart)
	{
		String returnThis = null;
		
		
		if (messageName != null && messageName.length() >= 1 && allPart != null && allPart.length() >= 1) {

			try {


				String firstPart = "<" + messageName + ">";
				String lastPart = "</" + messageName + ">";


				// Example: field "a" in "x<a>1</a>" gives "1"; a missing closing tag makes indexOf
				// return -1, so substring throws and the catch returns all of allPart.
				returnThis = allPart.substring(
						allPart.indexOf(firstPart)
								+ firstPart.length(),
						allPart.indexOf(lastPart));


			} catch (Throwable e) 
			{     
				return allPart;


			}
		}		
		
		return returnThis;
	}
	
	public static ArrayList<String> getArrayOnField (String field, String allPart)
	{
		ArrayList<String> returnThis = null;
		String firstField = "<" + field + ">";

			if (field != null && field.length() >= 1 && allPart != null && allPart.length() >= 1) {
				// A null or empty field or allPart yields null; otherwise a list, possibly empty.
				returnThis = new ArrayList<String> ();
				while (allPart.contains(firstField)) {

					String thisField;

					try {
						thisField = textInBetwwenField(
								field, allPart);

						returnThis.add(thisField);

						allPart = allPart.substring(allPart
								.indexOf("</" + field + ">")
								+ ("</" + field + ">").length());		

						
					} catch (Throwable e) 
					{     
						continue;

					}

				}
			}
		

		return returnThis;
	}
	
	
}
