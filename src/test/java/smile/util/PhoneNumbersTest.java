/*
 * Pins down the phone helpers in Utils and CountryCodes with fixed cases: normalising with and
 * without a region, formatting by country, comparing numbers, and a URL encode-decode round trip.
 */
package smile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneNumbersTest
{
	@Test
	public void normalisesToE164()
	{
		// Without a region, the plus and digits are kept. With DE the leading 0 becomes 49, and
		// with GB the 00 prefix is dropped. Letters are kept, while star and hash survive and
		// other symbols go. A 31-character input normalises to an empty string.
		assertEquals("+15551234567", Utils.normalizePhoneNumber("+1 (555) 123-4567"));
		assertEquals("4930123456", Utils.normalizePhoneNumber("030 123 456", "DE"));
		assertEquals("12125551234", Utils.normalizePhoneNumber("212-555-1234", "US"));
		assertEquals("441234567890", Utils.normalizePhoneNumber("00 44 1234 567890", "GB"));
		assertEquals("01234567", Utils.normalizePhoneNumber("0123-4567", "DE"));
		assertEquals("0800FLOWERS", Utils.normalizePhoneNumber("0800-FLOWERS", "US"));
		assertEquals("", Utils.normalizePhoneNumber(""));
		assertEquals("", Utils.normalizePhoneNumber("1234567890123456789012345678901"));
		assertEquals("*72#", Utils.normalizePhoneNumber("*72# ~!"));
	}

	@Test
	public void formatsByCountry()
	{
		// Bahamas numbers get the four-digit +1242 prefix. A short number like 12345 and
		// non-numeric text come back unchanged.
		assertEquals("+1 212 555 1234", CountryCodes.formatToString("12125551234", "US"));
		assertEquals("+1242 123 4567", CountryCodes.formatToString("12421234567", "BS"));
		assertEquals("+44 207 946 0958", CountryCodes.formatToString("+442079460958", "GB"));
		assertEquals("030 123 4567", CountryCodes.formatToString("0301234567", "DE"));
		assertEquals("12345", CountryCodes.formatToString("12345", "DE"));
		assertEquals("abc-defghij", CountryCodes.formatToString("abc-defghij", "US"));
	}

	@Test
	public void comparesNumbers()
	{
		// The national form with leading 0 matches the +49 form. Changing the last digit makes
		// them unequal.
		assertTrue(Utils.equalPhoneNumbers("0123456789", "+49123456789"));
		assertFalse(Utils.equalPhoneNumbers("0123456789", "+49123456788"));
	}

	@Test
	public void urlEncodedTextDecodesToItself()
	{
		// The text mixes a tab, non-ASCII characters and a literal percent sign, and decoding its
		// encoding must return it exactly.
		String text = "Tab\there: 5 \u20ac \u2013 caf\u00e9, 100%";
		assertEquals(text, Utils.urlDecode(Utils.urlEncode(text)));
	}
}
