/*
 * Wraps a Locale for use as a spinner item: the country's display name is the label, and the
 * country and language codes are read back from the selection. A missing locale yields empty
 * strings from every method.
 */
package smile.android.api.util;

import java.util.Locale;

/**
 * The Class SpinnerLocaleObject.
 */
public class SpinnerLocaleObject
{
    /** The locale. */
    private Locale locale;

    /**
     * Instantiates a new spinner locale object.
     */
    public SpinnerLocaleObject()
    {
    }

    /**
     * Instantiates a new spinner locale object.
     *
     * @param in_Locale the locale
     */
    public SpinnerLocaleObject(Locale in_Locale)
    {
        locale = in_Locale;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        if (locale == null) return "";

        // getDisplayCountry uses the default locale's language, so the label changes with the
        // device language while the codes do not.
        return locale.getDisplayCountry();
    }

    /**
     * Gets the country code.
     *
     * @return the country code
     */
    public String getCountryCode()
    {
        if (locale != null && locale.getCountry() != null) return locale.getCountry();
        else return "";
    }

    /**
     * Gets the language code.
     *
     * @return the language code
     */
    public String getLanguageCode()
    {
        if (locale == null) return "";
        return locale.getLanguage();
    }
}
