/*
 * Key names for values kept through AppPreferences: phone number, user, plan, selected city and
 * organization, access, refresh and FCM tokens.
 */
package ir.oblenix.clubico.enums;

public class PreferencesKey {

    public static final String MOBILE_NUMBER = "mobile_number";

    public static final String USER = "user";

    public static final String PLAN = "plan";

    public static final String SELECTED_CITY = "selected_city";

    public static final String SELECTED_ORG = "selected_org";

    public static final String ACCESS_TOKEN = "access_token";

    public static final String REFRESH_TOKEN = "refresh_token";

    public static final String FCM_TOKEN = "fcm_token";

}
