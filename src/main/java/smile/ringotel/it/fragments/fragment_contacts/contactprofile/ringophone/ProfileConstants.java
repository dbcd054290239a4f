/*
 * Static tables of contact-detail key names grouped by kind, plus one table pairing a few keys
 * with the string resource ids of their menu labels. CONTACT_CONTACT_TYPES is built in the static
 * initializer through ClientSingleton, so the singleton and its resources must be ready before
 * this class is first used.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone;

import android.util.Pair;

import smile.android.api.mainclasses.ClientSingleton;

public class ProfileConstants {

    /**
     * Raw Pair array in which each entry pairs a detail key with a string resource id looked up by
     * name; for example BusinessPhone pairs with the id found for menu_contact_buseness.
     */
    public final static Pair[] CONTACT_CONTACT_TYPES = {
            new Pair<>("Mobile", ClientSingleton.getClassSingleton().getStringResourceId("menu_contact_mobile")),
            new Pair<>("Phone", ClientSingleton.getClassSingleton().getStringResourceId("menu_contact_phone")),
            new Pair<>("SIP", ClientSingleton.getClassSingleton().getStringResourceId("menu_contact_sip")),
            new Pair<>("BusinessPhone", ClientSingleton.getClassSingleton().getStringResourceId("menu_contact_buseness")),
            new Pair<>("Email", ClientSingleton.getClassSingleton().getStringResourceId("menu_contact_email")),
            new Pair<>("JobTitle", ClientSingleton.getClassSingleton().getStringResourceId("menu_contact_jobs")),
            new Pair<>("Organization", ClientSingleton.getClassSingleton().getStringResourceId("menu_contact_company")),
    };

    /**
     * Keys for reachable channels: phones, email, fax and web, each with business and private
     * variants.
     */
    public final static String[] CONTACT_TYPES = {
            "SIP",
            "Mobile", "BusinessMobile", "PrivateMobile",
            "Phone",  "BusinessPhone", "PrivatePhone",
            "Email", "Fax", "Web",

            "BusinessFax", "PrivateFax", "BusinessEmail",
            "PrivateEmail", "BusinessWeb", "PrivateWeb"
    };
    public final static String[] CONTACT_JOBS = {
            "JobTitle", "Organization", "Branch", "Department",
    };
    public final static String[] CONTACT_ADDRESSES = {
            "Address", "BusinessAddress", "PrivateAddress"
    };
    public final static String[] CONTACT_SOCIALS = {
            "Facebook", "Skype", "LinkedIn", "Twitter"
    };
    /**
     * Skype is listed here and in CONTACT_SOCIALS, so a search across both arrays matches it
     * twice.
     */
    public final static String[] CONTACT_MESSAGERS = {
            "FacebookMessenger", "Skype", "Viber"
    };
}
