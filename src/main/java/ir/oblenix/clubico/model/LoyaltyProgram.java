/*
 * Plain holder of one program's discount type, rates, periods and transaction thresholds, kept as
 * strings. It must stay Serializable with only serializable fields, because it travels inside a
 * Club in a Bundle. id and packageId can only be set here.
 */
package ir.oblenix.clubico.model;

import java.io.Serializable;

/**
 * One loyalty program of a club. Serializable because a Club holding it is passed in a Bundle.
 */
public class LoyaltyProgram implements Serializable {

    /**
     * The id and package id are ints with setters and no getters in this class.
     */
    private int id;
    private int packageId;
    /**
     * The discount type is a string value as set by the caller.
     */
    private String discountType;
    /**
     * Begin date and time are separate strings, so a caller needs both to know when the discount
     * starts.
     */
    private String discountBeginDate;
    private String discountBeginTime;
    /**
     * End date and time are likewise separate strings.
     */
    private String discountEndDate;
    private String discountEndTime;
    /**
     * The expiry date can only be set here; it has no getter.
     */
    private String discountExpDate;
    private String discountDesc;
    /**
     * The discount and point rates are held as text, so no rounding or parsing happens in this
     * class.
     */
    private String discountRate;
    private String pointRate;
    /**
     * Two count thresholds, A and B, held as text.
     */
    private String trnCountA;
    private String trnCountB;
    /**
     * Two volume amounts, A and B, held as text like the counts.
     */
    private String trnVolAmountA;
    private String trnVolAmountB;

    public void setId(int id) {
        this.id = id;
    }

    public void setPackageId(int packageId) {
        this.packageId = packageId;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getDiscountBeginDate() {
        return discountBeginDate;
    }

    public void setDiscountBeginDate(String discountBeginDate) {
        this.discountBeginDate = discountBeginDate;
    }

    public String getDiscountBeginTime() {
        return discountBeginTime;
    }

    public void setDiscountBeginTime(String discountBeginTime) {
        this.discountBeginTime = discountBeginTime;
    }

    public String getDiscountEndDate() {
        return discountEndDate;
    }

    public void setDiscountEndDate(String discountEndDate) {
        this.discountEndDate = discountEndDate;
    }

    public String getDiscountEndTime() {
        return discountEndTime;
    }

    public void setDiscountEndTime(String discountEndTime) {
        this.discountEndTime = discountEndTime;
    }

    public void setDiscountExpDate(String discountExpDate) {
        this.discountExpDate = discountExpDate;
    }

    public String getDiscountDesc() {
        return discountDesc;
    }

    public void setDiscountDesc(String discountDesc) {
        this.discountDesc = discountDesc;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public String getPointRate() {
        return pointRate;
    }

    public void setPointRate(String pointRate) {
        this.pointRate = pointRate;
    }

    public String getTrnCountA() {
        return trnCountA;
    }

    public void setTrnCountA(String trnCountA) {
        this.trnCountA = trnCountA;
    }

    public String getTrnCountB() {
        return trnCountB;
    }

    public void setTrnCountB(String trnCountB) {
        this.trnCountB = trnCountB;
    }

    public String getTrnVolAmountA() {
        return trnVolAmountA;
    }

    public void setTrnVolAmountA(String trnVolAmountA) {
        this.trnVolAmountA = trnVolAmountA;
    }

    public String getTrnVolAmountB() {
        return trnVolAmountB;
    }

    public void setTrnVolAmountB(String trnVolAmountB) {
        this.trnVolAmountB = trnVolAmountB;
    }
}
