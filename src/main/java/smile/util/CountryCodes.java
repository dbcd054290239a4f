/*
 * Converts phone numbers into country-code-first digit strings and formats them for display, using
 * two static tables keyed by two-letter country codes: the dialling prefix for calling abroad and
 * the country calling code. getE164 normalizes a number for a given country; formatToString strips
 * an international prefix, splits off a country code, then groups the rest into area, exchange and
 * line parts. Both tables and the display style flag are filled once in the static initializer,
 * which runs before any method can read them, and nothing writes them afterwards.
 */
package smile.util;

import java.util.HashMap;
import java.util.Iterator;

public class CountryCodes
{
    /**
     * Dialling prefix for calling abroad per country; countries absent here fall back to 00 in
     * getIntPrefix.
     */
    private static HashMap prefixes = new HashMap();
    private static HashMap codes;

    /**
     * Display style for formatToString: 0 gives plain spaced groups, 1 wraps the area part in
     * parentheses and splits a long line part after two digits. Set only in the static block.
     */
    private static int format = 0;

    static
    {
        // Many countries share one prefix; lookups are always by the country passed in, so only
        // that country's entry is ever used.
        prefixes.put("US", "011");
        prefixes.put("CA", "011");
        prefixes.put("AS", "011");
        prefixes.put("AI", "011");
        prefixes.put("AG", "011");
        prefixes.put("BS", "011");
        prefixes.put("BB", "011");
        prefixes.put("BM", "011");
        prefixes.put("KY", "011");
        prefixes.put("DM", "011");
        prefixes.put("DO", "011");
        prefixes.put("GD", "011");
        prefixes.put("GU", "011");
        prefixes.put("JM", "011");
        prefixes.put("FM", "011");
        prefixes.put("MS", "011");
        prefixes.put("MP", "011");
        prefixes.put("PR", "011");
        prefixes.put("KN", "011");
        prefixes.put("LC", "011");
        prefixes.put("VC", "011");
        prefixes.put("TT", "011");
        prefixes.put("TC", "011");					//Turks and Caicos Islands, British West Indies
        prefixes.put("VG", "011");					//British Virgin Islands
        prefixes.put("VI", "011");					//US Virgin Islands

        prefixes.put("SG", "001"); 					//Singapore
        prefixes.put("TH", "001"); 					//Thailand
        prefixes.put("MN", "001"); 					//Mongolia
        prefixes.put("HK", "001"); 					//Hong Kong, China
        prefixes.put("KR", "001"); 					//Korea

        prefixes.put("JP", "010"); 					//Japan

        prefixes.put("TW", "002"); 					//Taiwan
        prefixes.put("PY", "002"); 					//Paraguay

        prefixes.put("GL", "009"); 					//Greenland
        prefixes.put("NG", "009"); 					//Nigeria

        prefixes.put("CU", "119");					//Cuba

        prefixes.put("CO", "005"); 					//Colombia

        // Prefixes vary from two to four digits, so callers strip exactly prefix.length()
        // characters rather than a fixed count.
        prefixes.put("BO", "0010");					//Bolivia
        prefixes.put("BR", "0014");					//Brazil


        prefixes.put("AU", "0011");					//Australia
        prefixes.put("CX", "0011"); 				//Christmas Island, Indian Ocean
        prefixes.put("CC", "0011");					//Cocos (Keeling) Islands, Indian Ocean

        prefixes.put("MU", "020");					//Mauritius

        prefixes.put("PG", "05");					//Papua New Guinea

        prefixes.put("ZA", "09"); 					//South Africa

        prefixes.put("WF", "19");					//Wallis and Futuna Islands

        prefixes.put("ME", "99");					//Montenegro


        prefixes.put("BY", "810"); 					//Belarus
        prefixes.put("KZ", "810"); 					//Kazakhstan
        prefixes.put("RU", "810"); 					//Russia
        prefixes.put("TJ", "810"); 					//Tajikistan
        prefixes.put("TM", "810"); 					//Turkmenistan
        prefixes.put("UZ", "810"); 					//Uzbekistan

        // Values are calling codes without a plus sign; several keys share a value, so this map is
        // only read by country or scanned for the longest value a number starts with.
        codes = new HashMap();
        // US and CA map to the bare 1 while the other countries using the same 011 prefix map to
        // four-digit codes that also start with 1; in the fallback scan of formatToString the
        // longer code wins when both match.
        codes.put("US", "1");	//United States of America
        codes.put("CA", "1"); 	//Canada
        codes.put("BS", "1242");	//Bahamas
        codes.put("BB", "1246");	//Barbados
        codes.put("AI", "1264");	//Anguilla
        codes.put("AG", "1268"); 	//Antigua and Barbuda
        codes.put("VG", "1284");	//British Virgin Islands
        codes.put("VI", "1340");	//US Virgin Islands
        codes.put("KY", "1345");	//Cayman Islands
        codes.put("BM", "1441");	//Bermuda
        codes.put("GD", "1473");	//Grenada
        codes.put("TC", "1649");	//Turks and Caicos Islands, British West Indies
        codes.put("MS", "1664");	//Montserrat
        codes.put("MP", "1670");	//Northern Mariana Islands
        codes.put("GU", "1671");	//Guam
        codes.put("AS", "1684");	//American Samoa
        codes.put("SX", "1721");	//Sint Maarten (Dutch part)
        codes.put("LC", "1758");	//St. Lucia
        codes.put("DM", "1767");	//Dominica
        codes.put("VC", "1784");	//St. Vincent and the Grenadines
        codes.put("PR", "1787");	//Puerto Rico
        codes.put("DO", "1809");	//Dominican Republic
        codes.put("TT", "1868");	//Trinidad and Tobago
        codes.put("KN", "1869");	//St Kitts and Nevis
        codes.put("JM", "1876");	//Jamaica
        codes.put("EG", "20"); 		//Egypt
        codes.put("SS", "211");		//South Sudan
        codes.put("EH", "212");		//Western Sahara
        codes.put("MA", "212");		//Morocco
        codes.put("DZ", "213");		//Algeria
        codes.put("TN", "216");		//Tunisia
        codes.put("LY", "218");		//Libya
        codes.put("GM", "220");		//Gambia
        codes.put("SN", "221");		//Senegal
        codes.put("MR", "222");		//Mauritania
        codes.put("ML", "223");		//Mali
        codes.put("GN", "224");		//Guinea
        codes.put("CI", "225");		//Cote d'Ivoire (Ivory Coast)
        codes.put("BF", "226");		//Burkina Faso
        codes.put("NE", "227");		//Niger
        codes.put("TG", "228");		//Togo
        codes.put("BJ", "229");		//Benin
        codes.put("MU", "230");		//Mauritius
        codes.put("LR", "231");		//Liberia
        codes.put("SL", "232");		//Sierra Leone
        codes.put("GH", "233");		//Ghana
        codes.put("NG", "234");		//Nigeria
        codes.put("TD", "235");		//Chad
        codes.put("CF", "236");		//Central African Republic
        codes.put("CM", "237");		//Cameroon
        codes.put("CV", "238");		//Cape Verde
        codes.put("ST", "239");		//Sao Tome and Principe
        codes.put("GQ", "240");		//Equatorial Guinea
        codes.put("GA", "241");		//Gabon
        codes.put("CG", "242");		//Congo
        codes.put("CD", "243");		//Democratic Republic of the Congo
        codes.put("AO", "244");		//Angola
        codes.put("GW", "245");		//Guinea-Bissau
        codes.put("IO", "246");		//British Indian Ocean Territory
        codes.put("SC", "248");		//Seychelles
        codes.put("SD", "249");		//Sudan
        codes.put("RW", "250");		//Rwanda
        codes.put("SO", "252");		//Somalia
        codes.put("DJ", "253");		//Djibouti
        codes.put("KE", "254");		//Kenya
        codes.put("TZ", "255");		//Tanzania, United Republic of
        codes.put("UG", "256");		//Uganda
        codes.put("BI", "257");		//Burundi
        codes.put("MZ", "258");		//Mozambique
        codes.put("ZM", "260");		//Zambia
        codes.put("MG", "261");		//Madagascar
        codes.put("YT", "262");		//Mayotte
        // Two keys with code 262; duplicate values do not affect the longest-match scan, which
        // only compares lengths.
        codes.put("RE", "262");		//Reunion
        codes.put("ZW", "263");		//Zimbabwe
        codes.put("NA", "264");		//Namibia
        codes.put("MW", "265");		//Malawi
        codes.put("LS", "266");		//Lesotho
        codes.put("BW", "267");		//Botswana
        codes.put("SZ", "268");		//Swaziland
        codes.put("KM", "269");		//Comoros
        codes.put("ZA", "27");		//South Africa
        codes.put("SH", "290");		//Saint Helena
        codes.put("ER", "291");		//Eritrea
        codes.put("AW", "297");		//Aruba
        codes.put("FO", "298");		//Faroe Islands
        codes.put("GL", "299");		//Greenland
        codes.put("GR", "30"); 		//Greece
        codes.put("NL", "31"); 		//Netherlands
        codes.put("BE", "32"); 		//Belgium
        codes.put("FR", "33"); 		//France
        codes.put("ES", "34"); 		//Spain
        codes.put("GI", "350");		//Gibraltar
        codes.put("PT", "351");		//Portugal
        codes.put("LU", "352"); 	//Luxembourg
        codes.put("IE", "353"); 	//Ireland
        codes.put("IS", "354");		//Iceland
        codes.put("AL", "355");		//Albania
        codes.put("MT", "356");		//Malta
        codes.put("CY", "357");		//Cyprus
        codes.put("FI", "358"); 	//Finland
        codes.put("AX", "358");		//Aland Islands
        codes.put("BG", "359");		//Bulgaria
        codes.put("HU", "36"); 		//Hungary
        codes.put("LT", "370"); 	//Lithuania
        codes.put("LV", "371"); 	//Latvia
        codes.put("EE", "372"); 	//Estonia
        codes.put("MD", "373"); 	//Moldova
        codes.put("AM", "374"); 	//Armenia
        // ON is a key here like any other, though its comment names a network; it shares 374 with
        // AM.
        codes.put("ON", "374"); 	//Orange Mobile Phone Network
        codes.put("BY", "375"); 	//Belarus
        codes.put("AD", "376"); 	//Andorra
        codes.put("MC", "377"); 	//Monaco
        codes.put("SM", "378"); 	//San Marino
        codes.put("VA", "379"); 	//Vatican City State
        codes.put("UA", "380"); 	//Ukraine
        codes.put("RS", "381");		//Serbia
        codes.put("ME", "382");		//Montenegro
        codes.put("XK", "383"); 	//Kosovo
        codes.put("HR", "385"); 	//Croatia
        codes.put("SI", "386"); 	//Slovenia
        codes.put("BA", "387"); 	//Bosnia and Herzegovina
        codes.put("EU", "388"); 	//European Telemessaging
        codes.put("MK", "389");		//Macedonia
        codes.put("IT", "39"); 		//Italy
        codes.put("RO", "40"); 		//Romania
        codes.put("CH", "41"); 		//Switzerland (Swiss Confederation)
        codes.put("CZ", "420");		//Czech Republic
        codes.put("SK", "421"); 	//Slovakia
        codes.put("LI", "423"); 	//Liechtenstein
        codes.put("AT", "43"); 		//Austria
        // UK and GB both give 44, so either spelling can be passed as the country.
        codes.put("UK", "44"); 		//United Kingdom
        codes.put("GB", "44"); 		//United Kingdom
        //CHANNEL ISLANDS (UK) - code 44 + 1481/1534
        //ISLE OF MAN (UK) - code 44 + 1624
        codes.put("GG", "441481");
        codes.put("JE", "441534");
        codes.put("IM", "441624");
        codes.put("DK", "45"); 		//Denmark
        codes.put("SE", "46"); 		//Sweden
        codes.put("NO", "47"); 		//Norway
        codes.put("SJ", "47");		//Svalbard and Jan Mayen
        codes.put("PL", "48"); 		//Poland
        codes.put("DE", "49"); 		//Germany
        codes.put("FK", "500");		//Falkland Islands (Malvinas)
        codes.put("BZ", "501"); 	//Belize
        codes.put("GT", "502"); 	//Guatemala
        codes.put("SV", "503"); 	//El Salvador
        codes.put("HN", "504"); 	//Honduras
        codes.put("NI", "505"); 	//Nicaragua
        codes.put("CR", "506"); 	//Costa Rica
        codes.put("PA", "507"); 	//Panama
        codes.put("PM", "508");		//Saint Pierre and Miquelon
        codes.put("HT", "509"); 	//Haiti
        codes.put("PE", "51"); 		//Peru
        codes.put("MX", "52"); 		//Mexico
        codes.put("CU", "53"); 		//Cuba
        codes.put("AR", "54"); 		//Argentina
        codes.put("BR", "55"); 		//Brazil
        codes.put("CL", "56"); 		//Chile
        codes.put("CO", "57"); 		//Colombia
        codes.put("VE", "58"); 		//Venezuela, Bolivarian Republic of
        codes.put("BL", "590");		//Saint Barthelemy
        codes.put("MF", "590");		//Saint Martin (French part)
        codes.put("BO", "591"); 	//Bolivia
        codes.put("GY", "592"); 	//Guyana
        codes.put("EC", "593"); 	//Ecuador
        codes.put("PY", "595"); 	//Paraguay
        codes.put("SR", "597");		//Suriname
        codes.put("UY", "598"); 	//Uruguay
        codes.put("CW", "599"); 	//Curaçao
        codes.put("AN", "599");		//Netherlands Antilles
        codes.put("MY", "60"); 		//Malaysia
        codes.put("AU", "61"); 		//Australia
        codes.put("CX", "61");		//Christmas Island, Indian Ocean
        codes.put("CC", "61");		//Cocos (Keeling) Islands, Indian Ocean
        codes.put("ID", "62"); 		//Indonesia
        codes.put("PH", "63"); 		//Philippines
        codes.put("NZ", "64"); 		//New Zealand
        codes.put("PN", "64"); 		//Pitcairn Islands
        codes.put("SG", "65"); 		//Singapore
        codes.put("TH", "66"); 		//Thailand
        codes.put("TL", "670"); 	//Timor-Leste (East Timor / Timor Leste / East Timor)
        codes.put("AQ", "672"); 	//Antarctica
        codes.put("BN", "673"); 	//Brunei Darussalam
        codes.put("NR", "674"); 	//Nauru
        codes.put("PG", "675"); 	//Papua New Guinea
        codes.put("TO", "676"); 	//Tonga
        codes.put("SB", "677"); 	//Solomon Islands
        codes.put("VU", "678"); 	//Vanuatu
        codes.put("FJ", "679"); 	//Fiji
        codes.put("PW", "680"); 	//Palau
        codes.put("WF", "681"); 	//Wallis and Futuna Islands
        codes.put("CK", "682"); 	//Cook Islands
        codes.put("NU", "683"); 	//Niue
        codes.put("WS", "685"); 	//Samoa
        codes.put("KI", "686"); 	//Kiribati
        codes.put("NC", "687"); 	//New Caledonia
        codes.put("TV", "688"); 	//Tuvalu
        codes.put("PF", "689"); 	//French Polynesia
        codes.put("TK", "690"); 	//Tokelau
        codes.put("FM", "691");		//Micronesia
        codes.put("MH", "692"); 	//Marshall Islands
        // Single-digit codes such as 7 and 1 match many numbers in the fallback scan, which is why
        // that scan keeps the longest match.
        codes.put("RU", "7"); 		//Russian Federation
        codes.put("KZ", "7");		//Kazakhstan
        codes.put("JP", "81"); 		//Japan
        codes.put("KR", "82"); 		//South Korea
        codes.put("VN", "84"); 		//Viet Nam
        codes.put("KP", "850"); 	//North Korea (Korea DPR)
        codes.put("HK", "852"); 	//Hong Kong - SAR of China
        codes.put("MO", "853"); 	//Macau - SAR of China
        codes.put("KH", "855");		//Cambodia
        codes.put("LA", "856");		//Lao People's Democratic Republic
        codes.put("CN", "86"); 		//China
        codes.put("BD", "880"); 	//Bangladesh
        codes.put("TW", "886");
        codes.put("TR", "90");  	//Turkey
        codes.put("IN", "91");  	//India
        codes.put("PK", "92");  	//Pakistan
        codes.put("AF", "93");  	//Afghanistan
        codes.put("LK", "94");  	//Sri Lanka
        codes.put("MM", "95");  	//Myanmar
        codes.put("MV", "960"); 	//Maldives
        codes.put("LB", "961"); 	//Lebanon
        codes.put("JO", "962"); 	//Jordan
        codes.put("SY", "963"); 	//Syrian Arab Republic
        codes.put("IQ", "964"); 	//Iraq
        codes.put("KW", "965"); 	//Kuwait
        codes.put("SA", "966"); 	//Saudi Arabia
        codes.put("YE", "967"); 	//Yemen
        codes.put("OM", "968");		//Oman
        codes.put("PS", "970");		//Palestinian Territory, Occupied
        codes.put("AE", "971"); 	//United Arab Emirates
        codes.put("IL", "972"); 	//Israel
        codes.put("BH", "973"); 	//Bahrain
        codes.put("QA", "974"); 	//Qatar
        codes.put("BT", "975"); 	//Bhutan
        codes.put("MN", "976"); 	//Mongolia
        codes.put("NP", "977"); 	//Nepal
        codes.put("IR", "98");		//Iran, Islamic Republic of
        codes.put("TJ", "992"); 	//Tajikistan
        codes.put("TM", "993"); 	//Turkmenistan
        codes.put("AZ", "994"); 	//Azerbaijan
        codes.put("GE", "995"); 	//Georgia
        codes.put("KG", "996"); 	//Kyrgyzstan
        codes.put("UZ", "998");

        // A case-insensitive substring test on the os.name system property; any name containing
        // ios switches formatting to style 1 for the life of the class.
        if (System.getProperty("os.name").toLowerCase().indexOf("ios") != -1)
        	format = 1; 

    }

    /**
     * Returns null for a key not in the table, including a null key, since HashMap permits lookup
     * by null.
     */
    public static String getCode(String country)
    {
        return (String)codes.get(country);
    }

    /**
     * Example: JP gives 010, BR gives 0014, and DE, having no entry, gives 00.
     */
    public static String getIntPrefix(String country)
    {
       String prefix = (String)prefixes.get(country);
       if (prefix == null)
           prefix = "00";
       return prefix;
    }

    /**
     * Returns the number unchanged when country is null, when it has under nine characters, or
     * when it already begins with +; once a country is given, number must be non-null because its
     * length is read first.
     */
    public static String getE164(String number, String country)
    {
        if (country != null)
        {
        	if (number.length() < 9)
        		return number; 
        	if (number.startsWith("+"))
        		return number;
            // Longer than 11 is treated as already international: the country's dialling prefix is
            // stripped if present. Example: DE and 0049301234567 give 49301234567; a DE number
            // without 00 comes back unchanged.
            if (number.length() > 11)
            {
                String prefix = getIntPrefix(country);
                if (number.startsWith(prefix))
                    return number.substring(prefix.length());
                return number;
            }
            // Without a known calling code the number cannot be expanded, so it is returned as is.
            String code = getCode(country);
            if (code == null)
                return number;
            // A leading trunk 0 is replaced by the code. Example: DE and 030123456 give
            // 4930123456.
            if (number.charAt(0) == '0')
                return code + number.substring(1);
            // Numbers of 9 or 10 characters not already starting with the code get it in front,
            // e.g. US and 2125551234 give 12125551234; an 11-character number is taken to carry
            // its code and returns unchanged.
            if (number.length() < 11 && !number.startsWith(code))
                return code + number;
            return number;
        }
        return number;
    }

    /**
     * Short numbers and those starting with anything other than + or a digit are returned
     * untouched; a leading + is dropped here and re-added below only in one case. country may be
     * null, in which case the default prefix 00 and the fallback code scan apply.
     */
    public static String formatToString(String number, String country)
    {
    	if (number.length()<9)
    		return number;
        char startWith = number.charAt(0);
        if (startWith == '+')
        	number = number.substring(1);
        else if (!Character.isDigit(startWith))
        	return number;
    	
    	
    	// After this strip the number is treated as code-first digits. Example: US and
    	// 01144201234567 lose 011 and continue as 44201234567.
    	if (number.length() > 11)
        {
            String prefix = getIntPrefix(country);
            if (number.startsWith(prefix))
                number = number.substring(prefix.length());
        }
    	// codeLen stays 0 for numbers of 10 characters or fewer, which are formatted without a
    	// country part.
    	int codeLen = 0;
    	String prefix = "";
    	if (number.length() > 10)
        {
    		// Only numbers of 11 to 13 characters get a +; longer ones keep their country part
    		// without it.
    		if (number.length() < 14)
    			prefix = "+";
            String code = getCode(country);
            // The given country's code is preferred whenever the number starts with it, even if a
            // longer known code would also match; for US the number 12421234567 splits as +1 and
            // 2421234567, giving +1 242 123 4567.
            if (code != null && number.startsWith(code))
                codeLen = code.length();
            else
            {
            	// longest known country code matching the number
            	for (Iterator it = codes.values().iterator(); it.hasNext();  )
            	{
            		code = (String)it.next();
            		if (number.startsWith(code) && code.length() > codeLen)
            			codeLen = code.length();
            	}
            	// With no known code matching, the first two digits are taken as the country part.
            	if (codeLen == 0)
            		codeLen = 2;
            }
            prefix += number.substring(0, codeLen);
            number = number.substring(codeLen);
        }
        // len is how many digits are left for the area part once a three-digit exchange and a
        // four-digit line are reserved, capped at 3 below.
        int len = number.length() - 7;
        String sufix;
        // Seven digits or fewer: exchange and the rest only. Example: BS and 12421234567 give
        // prefix +1242 and 1234567, so the result is +1242 123 4567.
        if (len <= 0)
        {
            sufix = number.substring(3);
            // In style 1 a line part longer than three digits is split after its second digit,
            // e.g. 4567 becomes 45 67.
            if (format == 1 && sufix.length() > 3)
            	sufix = sufix.substring(0, 2) + " " + sufix.substring(2);
            sufix = number.substring(0, 3) + " " + sufix;
        }
        else
        {
            // Any digits beyond area plus seven stay in the line part, which then grows past four
            // digits.
            if (len > 3) len = 3;
            String area = number.substring(0, len);
            if (format == 1)
            	area = "(" + area + ")"; 
            
            sufix = number.substring(len + 3);
            if (format == 1 && sufix.length() > 3)
            	sufix = sufix.substring(0, 2) + " " + sufix.substring(2);
            
            sufix = area + " " + number.substring(len, len + 3) + " " + sufix;
        }
        // A non-empty prefix is the + and country code, or the code alone for numbers of 14
        // characters or more.
        if (prefix.length() > 0) sufix = prefix + " " + sufix;
        return sufix;
    }
}
