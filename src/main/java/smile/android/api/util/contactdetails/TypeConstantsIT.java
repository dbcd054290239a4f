/*
 * Static lists that group contact detail keys into phone-like, job, address, social and messenger
 * kinds, plus a case-insensitive lookup. TypeConstantsRT reads the public arrays. It uses
 * CONTACT_ADDRESSES and CONTACT_JOBS to pick a detail type, and CONTACT_TYPES[0] ("SIP") to keep
 * that key out of whitespace stripping.
 */
package smile.android.api.util.contactdetails;

import java.util.Arrays;

public class TypeConstantsIT {

    public static final String[] CONTACT_TYPES = new String[]{
            "SIP",
            "Mobile",
            "BusinessMobile",
            "PrivateMobile",
            "Phone",
            "phone-sc",
            "BusinessPhone",
            "PrivatePhone",
            "Email",
            "Fax",
            "Web",
            "BusinessFax",
            "PrivateFax",
            "BusinessEmail",
            "PrivateEmail",
            "BusinessWeb",
            "PrivateWeb"
    };

    private static final String[] PHONE_TYPES = new String[]{
            "SIP",
            "Mobile",
            "BusinessMobile",
            "PrivateMobile",
            "Phone",
            "BusinessPhone",
            "PrivatePhone",
    };

    public static final String[] CONTACT_JOBS = new String[]{
            "JobTitle",
            "Organization",
            "Branch",
            "Company",
            "Department",
            "Position"
    };

    public static final String[] CONTACT_ADDRESSES = new String[]{
            "Address",
            "BusinessAddress",
            "PrivateAddress"
    };

    private static final String[] CONTACT_SOCIALS = new String[]{
            "Facebook",
            "Skype",
            "LinkedIn",
            "Twitter",
    };

    private static final String[] CONTACT_MESSAGERS = new String[]{
            "FacebookMessenger",
            "Skype",
            "Viber"
    };

    /**
     * Linear case-insensitive search that returns the array's own spelling of the match. For
     * example "mobile" against CONTACT_TYPES gives "Mobile". It returns null when nothing matches
     * or the array is empty; a null value never matches, because equalsIgnoreCase returns false
     * for null.
     */
    public static String contains(String value, String[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equalsIgnoreCase(value)) {
                return values[i];
            }
        }
        return null;
    }

    /**
     * Uses List.contains, so unlike contains it is case-sensitive: "Address" gives
     * CONTACT_ADDRESS, while "address" falls through to CONTACT_TYPE.
     */
    private static int getDetailType(String label) {
        if (Arrays.asList(CONTACT_ADDRESSES).contains(label)) {
            return DetailValue.CONTACT_ADDRESS;
        }
        if (Arrays.asList(CONTACT_JOBS).contains(label)) {
            return DetailValue.CONTACT_ADDRESS;
        }
        return DetailValue.CONTACT_TYPE;
    }
}
