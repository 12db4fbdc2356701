/*
 * String names that identify the app's screens. Each value is the lowercase form of its constant's
 * name, for example FRAGMENT_ADD_BANK_CARD maps to "fragment_add_bank_card", so the names can be
 * used as keys or tags to tell screens apart.
 */
package ir.oblenix.clubico.enums;

public class FragmentName {

    public static final String FRAGMENT_WELCOME = "fragment_welcome";

    public static final String FRAGMENT_SPLASH = "fragment_splash";

    public static final String FRAGMENT_CHECK_PHONE = "fragment_check_phone";

    public static final String FRAGMENT_SELECT_PLAN = "fragment_select_plan";

    public static final String FRAGMENT_VERIFICATION = "fragment_verification";

    public static final String FRAGMENT_HOME = "fragment_home";

    public static final String FRAGMENT_CLUB_DETAIL = "fragment_club_detail";

    public static final String FRAGMENT_PAYMENT = "fragment_payment";

    public static final String FRAGMENT_ONLINE_PAYMENT = "fragment_online_payment";

    public static final String FRAGMENT_CHARGE_MOBILE = "fragment_charge_mobile";

    public static final String FRAGMENT_CHARGE_CARD = "fragment_charge_card";

    public static final String FRAGMENT_BILLING = "fragment_billing";

    public static final String FRAGMENT_BANK_CARDS = "fragment_bank_cards";

    public static final String FRAGMENT_PROFILE = "fragment_profile";

    public static final String FRAGMENT_SETTING = "fragment_setting";

    public static final String FRAGMENT_SCAN_QR_CODE = "fragment_scan_qr_code";

    public static final String FRAGMENT_MY_SHOP = "fragment_my_shop";

    public static final String FRAGMENT_DISCOUNTED_CLUB = "fragment_discounted_club";

    public static final String FRAGMENT_IN_CLUB_DETAIL = "fragment_in_club_detail";

    public static final String FRAGMENT_ADD_BANK_CARD = "fragment_add_bank_card";

    public static final String FRAGMENT_WEB_VIEW = "fragment_web_view";

    public static final String FRAGMENT_INSTALLMENT_CLUB = "fragment_installment_club";

    public static final String FRAGMENT_REGISTER_ORGANIZATION = "fragment_register_organization";
}
