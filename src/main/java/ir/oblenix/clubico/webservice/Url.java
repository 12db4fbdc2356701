/*
 * Builds the full addresses of the web service from one root string, with every address except
 * STATIC_MAP being ROOT followed by a fixed path. Because ROOT comes from a method call rather
 * than a literal, none of the fields built from it is a compile-time constant. They are all
 * computed once when the class initialises and are read from here at run time, so setting the
 * system property after that point changes nothing. For example, with the property set to a root
 * R, VERIFICATION becomes R + "/user/verification".
 */
package ir.oblenix.clubico.webservice;

/**
 * Static fields initialise in declaration order, and ROOT is declared first, so every field built
 * from it sees its final value rather than null.
 */
public class Url {
    /**
     * Has no trailing slash; every path below starts with "/", so adding a slash here would double
     * it. Read once, when this class loads, from the JVM system property "clubico.api.root" (tests
     * and the start set it to the local stand-in server); without it, the address given here.
     */
    public static final String ROOT = System.getProperty("clubico.api.root", "https://api.memberportal.example");
    public static final String VERIFICATION = ROOT + "/user/verification";
    public static final String USER_INFO = ROOT+"/user/info";
    public static final String UPDATE = ROOT + "/user/update";
    public static final String UPDATE_TOKEN = ROOT + "/user/fcmToken";
    public static final String GET_BANK_CARDS = ROOT + "/member/bankcards";
    public static final String CLUB_INFO = ROOT + "/club/baseInfo";
    public static final String GET_PACKAGES = ROOT + "/package/listof";
    public static final String GET_CLUBS = ROOT + "/club/listof";
    public static final String GET_IN_CLUBS = ROOT + "/inclub/listof";
    public static final String GET_CATEGORIES = ROOT + "/clubcategory/listof";
    public static final String GET_IN_CATEGORIES = ROOT + "/inclubcategory/listof";
    public static final String ORGANIZATION_DETAIL = ROOT + "/organization/base";
    public static final String CHOOSE_PACKAGE = ROOT + "/package/choose";
    public static final String PAYMENT_REQUEST = ROOT + "/payment/request";
    public static final String SELECT_ORGANIZATION = ROOT + "/discount/select";
    public static final String CHECK_DISCOUNT = ROOT + "/discount/check";
    public static final String ADD_BANK_CARD = ROOT + "/memberbankcard/create";
    public static final String CHECK_BANK_CARD = ROOT + "/bankcard/check";
    public static final String GET_PRODUCTS = ROOT+"/clubProduct/listof";
    public static final String CHARGE_LIST = ROOT + "/eway/products";
    public static final String BILL = ROOT + "/eway/bill";
    public static final String PAYMENT_CHARGE_CARD = ROOT + "/payment/chargeCard";
    /**
     * ADD_MEMBER holds the same path as UPDATE, so both fields give the same address.
     */
    public static final String ADD_MEMBER = ROOT + "/user/update";
    /**
     * BASE_URL_IMAGE is ROOT itself with no trailing slash, so a path appended to it needs its own
     * leading slash.
     */
    public static final String BASE_URL_IMAGE = ROOT;
    public static final String CITIES = ROOT + "/city/listof";
    /**
     * This address is not built from ROOT, so the system property does not change it.
     */
    public static final String STATIC_MAP = "https://api.neshan.org/v2/static";
    public static final String GET_CHARGE = ROOT + "/eway/getCharge";
    public static final String CHECK_PHONE = ROOT + "/user/checkPhone";
    public static final String LOG_OUT = ROOT+"/user/logout";
    /**
     * Params.REFRESH_TOKEN shares this field name but holds only a key, not an address.
     */
    public static final String REFRESH_TOKEN = ROOT+"/user/refreshToken";

}
