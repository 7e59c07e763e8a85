package unnamed;

import java.util.Locale;

public class LocaleUtils {

    /** The country of the user's locale, such as "US". */
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }
}
