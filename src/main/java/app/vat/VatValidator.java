/*
 * Checks VAT numbers against per-country format rules chosen by countryCode. isValid first strips
 * a leading two-letter prefix when it is found in vatCountryCodes, and then switches on the
 * configured country. Most countries only need an all-digit number of fixed length, checked
 * through isDigitsInRange. AT accepts two layouts, HR verifies a MOD 11,10 check digit, and MK
 * requires 13 digits. Any country code not listed in the switch accepts every non-empty number.
 */
package app.vat;

import android.text.TextUtils;

import app.enums.Country2;
import app.util.FormatUtils;

import java.util.Arrays;
import java.util.HashSet;

public final class VatValidator {

    public static final HashSet vatCountryCodes;
    public String countryCode;

    public VatValidator(final Country2 country) {
        this.countryCode = country.code;
    }

    public VatValidator() {
    }

    /**
     * The string is trimmed, must parse as a long, and its length must fall within [min, max]. For
     * example, " 12345678 " passes with (8, 8), and "1234567" fails.
     */
    public static boolean isDigitsInRange(final int min, final int max, final String numberString) {
        final String trimmedNumberString = numberString.trim();

        if (FormatUtils.isLong(trimmedNumberString)) {
            return trimmedNumberString.length() >= min && trimmedNumberString.length() <= max;
        }

        return false;
    }

    public final boolean isValid(String vatNumber) {
        if (vatNumber != null && !TextUtils.isEmpty(vatNumber)) {
            // Only the first two characters are looked up, whatever countryCode is. For example,
            // "SI12345678" becomes "12345678". An input of two characters or fewer is left
            // untrimmed.
            if (vatNumber.length() > 2) {
                final String vatPrefix = vatNumber.substring(0, 2);
                if (vatCountryCodes.contains(vatPrefix)) {
                    vatNumber = vatNumber.substring(2, vatNumber.length()).trim();
                } else {
                    vatNumber = vatNumber.trim();
                }
            }

            switch (this.countryCode) {

                // Austria needs to check two formats
                case "AT":
                    // An all-digit value must be exactly 8 long. Otherwise "ATU" plus 8 characters
                    // or "U" plus 8 characters is accepted when the rest parses as a long. For
                    // example, "ATU12345678" has already lost its "AT" above, so it reaches here
                    // as "U12345678" and takes the U branch.
                    if (vatNumber != null && vatNumber.length() >= 8) {
                        if (FormatUtils.isLong(vatNumber)) {
                            if (vatNumber.length() != 8) {
                                return false;
                            }
                        } else {
                            final String shortenedVatNumber;
                            if (vatNumber.startsWith("ATU") && vatNumber.length() == 11) {
                                shortenedVatNumber = vatNumber.substring(3);
                            } else if (vatNumber.startsWith("U") && vatNumber.length() == 9) {
                                shortenedVatNumber = vatNumber.substring(1);
                            } else {
                                shortenedVatNumber = "";
                            }

                            if (!FormatUtils.isLong(shortenedVatNumber)) {
                                return false;
                            }
                        }
                    } else {
                        return false;
                    }
                    break;

                case "YU":
                case "HU":
                case "BA":
                case "ME":
                case "SI":
                    // Accepts either 8 or 13 digits.
                    return this.isDigitsInRange(8, 8, vatNumber) || this.isDigitsInRange(13, 13, vatNumber);

                case "BG":
                    return this.isDigitsInRange(9, 10, vatNumber);

                case "CY":
                    return this.isDigitsInRange(9, 9, vatNumber);

                case "IT":
                    return this.isDigitsInRange(11, 11, vatNumber);

                case "RS":
                    return this.isDigitsInRange(9, 9, vatNumber) || this.isDigitsInRange(13, 13, vatNumber);

                case "RO":
                    return this.isDigitsInRange(2, 10, vatNumber);

                case "UA":
                    return this.isDigitsInRange(10, 10, vatNumber);

                case "HR":
                    if (FormatUtils.isLong(vatNumber) && vatNumber.length() == 11) {
                        // MOD 11,10 over the first ten digits. Each step computes (res + digit) %
                        // 10, maps 0 to 10, then doubles the result modulo 11. For example,
                        // starting from 10, a first digit of 1 gives 1 and then 2.
                        double res = 10.0;

                        double k;
                        for (k = 0; k < 10; ++k) {
                            res = (res + Double.parseDouble(vatNumber.substring((int) k, (int) (k + 1)))) % 10.0;
                            if (res == 0.0) {
                                res = 10.0;
                            }
                            res = res * 2.0 % 11.0;
                        }

                        // The expected check digit is 11 − res, with 10 mapped to 0. A match on
                        // the last digit breaks out of the switch to the final true.
                        k = 11.0 - res;
                        k = k != 10.0 ? k : 0.0;
                        if ((double) Integer.parseInt(vatNumber.substring(vatNumber.length() - 1)) == k) {
                            break;
                        }

                        return false;
                    }

                    return false;

                case "MK":
                    // A 13-digit value falls out of the switch and is accepted below.
                    if (!FormatUtils.isLong(vatNumber) || vatNumber.length() != 13) {
                        return false;
                    }
            }

            // Reached by AT, HR and MK values that pass their checks, and by every country code
            // without a case.
            return true;
        } else {
            return false;
        }
    }

    static {
        // Prefixes recognised for stripping. Because only two-character substrings are looked up,
        // only the two-letter entries can ever match.
        final String[] countryCodes = new String[]{"AT", "ATU", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "EL", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "MK", "ME", "UA", "BA", "RS"};
        vatCountryCodes = new HashSet(Arrays.asList(countryCodes));
    }
}
