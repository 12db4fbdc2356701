/*
 * Plain data holder for the signed-in member's profile and organisations, where each accessor
 * reads or writes its field directly, with no checks or conversions.
 */
package ir.oblenix.clubico.model;

import java.util.ArrayList;

/**
 * The signed-in member. Stored in the preferences through Gson, so the field names are the stored keys.
 */
public class User {

    /**
     * Until a value is set, id and gender stay 0, registered stays false, and every object field,
     * the list included, stays null.
     */
    private int id;
    private String firstName;
    private String lastName;
    private String firstNameEn;
    private String lastNameEn;
    private String father;
    private String nationalCode;
    private String address;
    /**
     * Kept as text: the class neither parses the date nor checks its format.
     */
    private String birthDate;
    /**
     * Any int is accepted; no range is checked here.
     */
    private int gender;
    private boolean registered;
    private ArrayList<Organization> organizations;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstNameEn() {
        return firstNameEn;
    }

    public void setFirstNameEn(String firstNameEn) {
        this.firstNameEn = firstNameEn;
    }

    public String getLastNameEn() {
        return lastNameEn;
    }

    public void setLastNameEn(String lastNameEn) {
        this.lastNameEn = lastNameEn;
    }

    public String getFather() {
        return father;
    }

    public void setFather(String father) {
        this.father = father;
    }

    public String getNationalCode() {
        return nationalCode;
    }

    public void setNationalCode(String nationalCode) {
        this.nationalCode = nationalCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    /**
     * Returns the stored list itself, so changes made through it change this user, and it is null
     * until a list is set.
     */
    public ArrayList<Organization> getOrganizations() {
        return organizations;
    }

    /**
     * Keeps the caller's list as given and does not copy it; null is accepted.
     */
    public void setOrganizations(ArrayList<Organization> organizations) {
        this.organizations = organizations;
    }
}
