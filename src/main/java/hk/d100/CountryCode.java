/*
 * Plain holder for one country's names, its region code and one dialling code.
 */
package hk.d100;

public class CountryCode { 
    
    public String englishName, localisedName, regionCode, countryCode;
        
}
