/*
 * Plain holder of a club's details, filled through setters and read through getters. It implements
 * Serializable, so every field must be serializable for the Bundle to accept a Club; adding a
 * non-serializable field would break that. The getters return the stored objects themselves, not
 * copies.
 */
package ir.oblenix.clubico.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A club (shop) with its location and, for discounted clubs, its loyalty programs. Serializable because it is passed in a Bundle.
 */
public class Club implements Serializable {

    private int id;
    private String name;
    private String area;
    private String categoryName;
    private String logo;
    /**
     * A second logo string held alongside logo, with its own getter and setter.
     */
    private String defaultLogo;
    /**
     * Latitude and longitude are doubles that read 0.0 until set.
     */
    private double latitude;
    private double longitude;
    /**
     * False until setActive(true) is called.
     */
    private boolean active;
    /**
     * Null until setLoyaltyPrograms is called; getLoyaltyPrograms returns this same list, so
     * changes through it alter the club.
     */
    private ArrayList<LoyaltyProgram> loyaltyPrograms;
    /**
     * The discount is kept as text, not as a number.
     */
    private String discount;
    private String brief;
    private String description;
    private String specialDescription;
    /**
     * The wage, profit and installment count are ints that read 0 until set.
     */
    private int wage;
    private int profit;
    private int installmentCount;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getDefaultLogo() {
        return defaultLogo;
    }

    public void setDefaultLogo(String defaultLogo) {
        this.defaultLogo = defaultLogo;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ArrayList<LoyaltyProgram> getLoyaltyPrograms() {
        return loyaltyPrograms;
    }

    public void setLoyaltyPrograms(ArrayList<LoyaltyProgram> loyaltyPrograms) {
        this.loyaltyPrograms = loyaltyPrograms;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSpecialDescription() {
        return specialDescription;
    }

    public void setSpecialDescription(String specialDescription) {
        this.specialDescription = specialDescription;
    }

    public int getWage() {
        return wage;
    }

    public void setWage(int wage) {
        this.wage = wage;
    }

    public int getProfit() {
        return profit;
    }

    public void setProfit(int profit) {
        this.profit = profit;
    }

    public int getInstallmentCount() {
        return installmentCount;
    }

    public void setInstallmentCount(int installmentCount) {
        this.installmentCount = installmentCount;
    }
}
