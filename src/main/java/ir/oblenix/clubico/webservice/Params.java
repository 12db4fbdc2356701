/*
 * Gathers string literals under named constants so that callers refer to each string through
 * Params rather than retyping it. Every field is a static final String set from a literal, which
 * makes each one a compile-time constant. Java copies such a value into any class that reads it,
 * so a changed value here reaches those classes only once they are recompiled. The class holds no
 * state and no methods.
 */
package ir.oblenix.clubico.webservice;

/**
 * Holds only static constants, so nothing here needs an instance.
 */
public class Params {
    public static final String ACCESS_TOKEN = "accessToken";
    public static final String PACKAGE = "package";
    /**
     * This field holds only the name "refreshToken", while Url.REFRESH_TOKEN holds a full address;
     * the two share a field name but not a value, so qualify which class is meant.
     */
    public static final String REFRESH_TOKEN = "refreshToken";
    public static final String DATA = "data";
    public static final String ROWS = "rows";
    public static final String ROW_COUNT = "rowCount";
    public static final String BILL_ID = "billId";
    public static final String DESCRIPTION = "description";
    public static final String AMOUNT = "amount";
    public static final String CODE = "code";
    public static final String SUBMIT = "submit";
    public static final String CANCEL = "cancel";
    public static final String ID = "id";
    public static final String MOBILE_NUMBER = "mobileNumber";
    public static final String VERIFICATION_CODE = "verificationCode";
    /**
     * Unlike the camelCase values around it, this value uses an underscore; strings compare case-
     * and character-exactly, so it must stay as written to match the same name elsewhere.
     */
    public static final String DEVICE_ID = "device_id";
    public static final String SEARCH = "search";
    public static final String CLUB_CATEGORY_ID = "clubCategoryId";
    public static final String OID = "oid";
    public static final String GID = "gid";
    public static final String USER = "user";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String NAME = "name";
    public static final String GENDER = "gender";
    public static final String BIRTHDATE = "birthdate";
    public static final String FATHER_NAME = "fatherName";
    public static final String CONSTANT = "constant";
    public static final String NATIONAL_CODE = "nationalCode";
    /**
     * The A and B variants of these counts and amounts are separate strings; neither value is
     * derived from the other.
     */
    public static final String TRN_COUNT_A = "trnCountA";
    public static final String TRN_COUNT_B = "trnCountB";
    public static final String TRN_VOL_AMOUNT_A = "trnVolAmountA";
    public static final String TRN_VOL_AMOUNT_B = "trnVolAmountB";
    public static final String DEFAULT_LOGO = "defaultLogo";
    public static final String LOGO = "logo";
    public static final String IS_REGISTERED = "isRegistered";
    public static final String IS_IMMEDIATE = "isImmediate";
    public static final String SORT = "sort";
    /**
     * Singular and plural pairs here, such as CITY and CITIES, PROVINCE and PROVINCES,
     * ORGANIZATION and ORGANIZATIONS, and BANK and BANKS, are distinct strings differing by the
     * trailing s, so picking the wrong one yields a different name.
     */
    public static final String CITY = "city";
    public static final String TERM = "term";
    public static final String CLUB_CATEGORY = "clubCategory";
    public static final String CLUB_SUB_CATEGORY = "clubSubCategory";
    public static final String ORGANIZATION = "organization";
    public static final String ORGANIZATIONS = "organizations";
    public static final String IS_INSTALLMENT_CARD = "isInstallmentCard";
    public static final String DISCOUNT_TYPE = "discountType";
    public static final String IMAGE = "image";
    public static final String TITLE = "title";
    public static final String BANK_CARDS = "bankCards";
    public static final String PACKAGES = "packages";
    public static final String CLUB_CATEGORIES = "clubCategories";
    public static final String CLUB_SUB_CATEGORIES = "clubSubCategories";
    public static final String CLUBS = "clubs";
    public static final String NEWS = "news";
    public static final String PARENT = "parent";
    public static final String CLUB = "club";
    public static final String MEMBER = "member";
    public static final String PINS = "pins";
    public static final String HAS_MERCHANT = "hasMerchant";
    public static final String PERCENT = "percent";
    public static final String DISCOUNT_AMOUNT = "discountAmount";
    public static final String BANK_CARD_NUMBER = "bankCardNumber";
    public static final String BANK_NAME = "bankName";
    public static final String BANK_LOGO = "bankLogo";
    public static final String PRICE = "price";
    public static final String PACKAGE_ID = "packageId";
    public static final String DISCOUNT_PERCENT = "discountPercent";
    public static final String PAY_ID = "payId";
    public static final String CONTENT = "content";
    public static final String LINK = "link";
    public static final String ADDRESS = "address";
    public static final String PHONE = "phone";
    public static final String DISCOUNT = "discount";
    public static final String DOID = "doid";
    public static final String PAYMENT_URL = "paymentUrl";
    public static final String DISCOUNT_BEGIN_DATE = "discountBeginDate";
    public static final String DISCOUNT_END_DATE = "discountEndDate";
    public static final String DISCOUNT_BEGIN_TIME = "discountBeginTime";
    public static final String DISCOUNT_END_TIME = "discountEndTime";
    public static final String DISCOUNT_RATE = "discountRate";
    public static final String POINT_RATE = "pointRate";
    public static final String IS_ACTIVE = "isActive";
    public static final String BANK = "bank";
    public static final String BANKS = "banks";
    public static final String FIRST_NAME_EN = "firstNameEn";
    public static final String LAST_NAME_EN = "lastNameEn";
    public static final String SHABA = "shaba";
    public static final String DISCOUNT_EXP_DATE = "discountExpDate";
    public static final String DISCOUNT_DESC = "discountDesc";
    public static final String ICON = "icon";
    public static final String DESCRIPTION_SPECIAL = "descriptionSpecial";
    public static final String OPERATORS = "operators";
    public static final String CARD = "card";
    public static final String STOCK = "stock";
    public static final String PRODUCTS = "products";
    /**
     * Url.CITIES shares this field name but holds an address, not this short string.
     */
    public static final String CITIES = "cities";
    public static final String PROVINCES = "provinces";
    public static final String PROVINCE = "province";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String COVERS = "covers";
    public static final String RESULT = "result";
    public static final String BRIEF = "brief";
    public static final String AREA = "area";
    public static final String COLOR = "color";
    public static final String PROPERTIES_DESCRIPTION= "propertiesDescription";
    public static final String CURRENT = "current";
    public static final String SUBMIT_COLOR = "submitColor";
    public static final String CANCEL_COLOR = "cancelColor";
    public static final String IN_COUNT = "inCount";
    public static final String IN_PROFIT = "inProfit";
    public static final String IN_WAGE = "inWage";
    public static final String RECORDS = "records";
    public static final String FROM = "from";
    public static final String BODY="body";
    /**
     * A new constant should follow the same pattern, a static final String set from a literal, so
     * that it stays a compile-time constant and can still serve as a switch case label.
     */
    public static final String LOYALTY = "loyalty";
}
