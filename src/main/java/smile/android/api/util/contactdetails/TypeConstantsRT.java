/*
 * Turns a contact's raw detail list into DetailValue objects for display and search. getDetails
 * drops unusable entries and matches each label case-insensitively against the template array
 * through containsContactDetail. That method returns a fresh copy typed by getDetailType, and
 * getDetails then orders the results by type. The templates are built when the class loads, so
 * their labels are resolved from resources at that moment and ClientSingleton must already be
 * usable.
 */
package smile.android.api.util.contactdetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import smile.cti.client.ContactInfo;

public class TypeConstantsRT {

    /**
     * Shared templates that are never handed out directly: containsContactDetail copies the
     * matched entry, so setValue and setAdmin on a result leave the template alone. Their own
     * detailType stays at the default CONTACT_TYPE.
     */
    public static DetailValue[] detailValues = new DetailValue[]{
            new DetailValue("SIP"),
            new DetailValue("Mobile"),
            new DetailValue("BusinessMobile"),
            new DetailValue("PrivateMobile"),
            new DetailValue("Phone"),
            new DetailValue("phone-sc"),
            new DetailValue("BusinessPhone"),
            new DetailValue("PrivatePhone"),
            new DetailValue("Email"),
            new DetailValue("Fax"),
            new DetailValue("Web"),
            new DetailValue("BusinessFax"),
            new DetailValue("PrivateFax"),
            new DetailValue("BusinessEmail"),
            new DetailValue("PrivateEmail"),
            new DetailValue("BusinessWeb"),
            new DetailValue("PrivateWeb"),
            new DetailValue("JobTitle"),
            new DetailValue("Organization"),
            new DetailValue("Branch"),
            new DetailValue("Company"),
            new DetailValue("Department"),
            new DetailValue("Position"),
            new DetailValue("Address"),
            new DetailValue("BusinessAddress"),
            new DetailValue("PrivateAddress")
    };

    /**
     * Same case-insensitive lookup as TypeConstantsIT.contains: it returns the stored spelling or
     * null.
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
     * Case-sensitive membership test. containsContactDetail passes the matched template key, so
     * the caller's casing does not decide the type.
     */
    private static int getDetailType(String label) {
        if (Arrays.asList(TypeConstantsIT.CONTACT_ADDRESSES).contains(label)) {
            return DetailValue.CONTACT_ADDRESS;
        }
        if (Arrays.asList(TypeConstantsIT.CONTACT_JOBS).contains(label)) {
            return DetailValue.CONTACT_JOB;
        }
        return DetailValue.CONTACT_TYPE;
    }

    /**
     * Always returns a new list, and an empty one for null or empty input. contactInfo.isAdmin()
     * is read for every kept detail, so contactInfo must be non-null whenever a detail survives
     * the filters.
     */
    public static List<DetailValue> getDetails(List<ContactInfo.Detail> details, ContactInfo contactInfo) {
        List<DetailValue> resultValueList = new ArrayList<>();

        if (details == null || details.isEmpty()) {
            return resultValueList;
        }

        List<DetailValue> tempListType0 = new ArrayList<>();
        List<DetailValue> tempListType1 = new ArrayList<>();
        List<DetailValue> tempListOther = new ArrayList<>();

        for (ContactInfo.Detail detail : details) {
            String contactLabel = detail.getLabel();
            // Every label with the "phone-" prefix is skipped here, including "phone-sc", even
            // though a template exists for it.
            if (contactLabel.startsWith("phone-")) {
                continue;
            }
            Object value = detail.getValue();
            // Only "About" and "about" are skipped at this point. Other casings reach the lookup,
            // find no template and are dropped there.
            if (contactLabel.equals("About") || contactLabel.equals("About".toLowerCase())) {
                continue;
            }
            if (value == null) {
                continue;
            }

            // Non-String values keep their toString form; only String values have whitespace
            // removed below.
            String valueString = value.toString();
            if (valueString.isEmpty()) {
                continue;
            }

            //проверяем поле на существование для компатибилити
            DetailValue detailValue = containsContactDetail(contactLabel);

            // Labels with no template are dropped, so keys not in detailValues never appear in the
            // result.
            if (detailValue == null) {
                continue;
            }

            // Applies to every CONTACT_TYPE key except SIP, including Email and Web. For example
            // "+1 555 0100" becomes "+15550100".
            if (detailValue.getDetailType() == DetailValue.CONTACT_TYPE) {
                if (!detailValue.getKey().equals(TypeConstantsIT.CONTACT_TYPES[0]) && value instanceof String) {
                    valueString = valueString.replaceAll("\\s+", "");
                }
            }

            detailValue.setAdmin(contactInfo.isAdmin());
            detailValue.setValue(valueString);

            // Each bucket keeps the input order. The concatenation below puts CONTACT_TYPE entries
            // first, then CONTACT_JOB, then all other types.
            if (detailValue.getDetailType() == DetailValue.CONTACT_TYPE) {
                tempListType0.add(detailValue);
            } else {
                if (detailValue.getDetailType() == DetailValue.CONTACT_JOB) {
                    tempListType1.add(detailValue);
                } else {
                    tempListOther.add(detailValue);
                }
            }
        }

        List<DetailValue> tempList = Stream.concat(tempListType0.stream(), tempListType1.stream()).collect(Collectors.toList());

        if (!tempListOther.isEmpty())
            return Stream.concat(tempList.stream(), tempListOther.stream()).collect(Collectors.toList());
        else
            return tempList;

    }


    /**
     * Takes the first template whose key equals the value regardless of case. It copies that
     * template's key, label and admin flag into a new DetailValue, then replaces the copied type
     * with getDetailType of the template key. Returns null when no template matches.
     */
    public static DetailValue containsContactDetail(String value) {
        List<DetailValue> detailValues0 = Arrays.stream(detailValues)
                .filter(fun -> (fun.getKey().equalsIgnoreCase(value)))
                .collect(Collectors.toList());

        if (!detailValues0.isEmpty()) {
            DetailValue detailValue = new DetailValue(detailValues0.get(0).getKey());
            detailValue.setLabel(detailValues0.get(0).getLabel());
            detailValue.setDetailType(detailValues0.get(0).getDetailType());
            detailValue.setAdmin(detailValues0.get(0).isAdmin());
            detailValue.setDetailType(getDetailType(detailValues0.get(0).getKey()));
            return detailValue;
        } else {
            return null;
        }

    }

}
