/*
 * Holds one card's id, bank, number, organization and an installment flag, filled through setters.
 */
package ir.oblenix.clubico.model;

/**
 * A member's bank card.
 */
public class BankCard {

    private int id;
    private String bankLogo;
    private String bankName;
    /**
     * Kept as text, so the digits keep any leading zero and no numeric range limits them.
     */
    private String cardNumber;
    /**
     * The organization is a name or label string here, not an Organization object.
     */
    private String organization;
    /**
     * False until setInstallment(true) is called, since a boolean field defaults to false.
     */
    private boolean installment;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBankLogo() {
        return bankLogo;
    }

    public void setBankLogo(String bankLogo) {
        this.bankLogo = bankLogo;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public boolean isInstallment() {
        return installment;
    }

    public void setInstallment(boolean installment) {
        this.installment = installment;
    }
}
