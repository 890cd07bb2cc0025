package com.renvorio.doforms.android.data;

import java.io.Serializable;

/**
 * What the sign-up steps collect, handed between the signup screens and to TestAccountActivity
 * as an intent extra under CLASSNAME. ServerCallTask copies the billing* getters it does not
 * name itself into the sign-up request.
 */
public class SignupProcessModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String CLASSNAME = SignupProcessModel.class.getName();

    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private String pwdConfirm;
    private String phoneNumber;
    private String PIN;
    private String industry;
    private String companyName;
    private String partnerEmail;
    private String partnerPhone;
    private String partnerState;
    private String partnerStoreNumber;
    private String billingCountry;
    private String billingState;
    private String jobFunction;
    private String companySize;
    private boolean subscribe = true;

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getPwdConfirm() { return pwdConfirm; }
    public void setPwdConfirm(String pwdConfirm) { this.pwdConfirm = pwdConfirm; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getPIN() { return PIN; }
    public void setPIN(String pin) { this.PIN = pin; }
    public String getIndustry() { return industry; }
    public void setIndustry(String industry) { this.industry = industry; }
    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }
    public String getPartnerEmail() { return partnerEmail; }
    public void setPartnerEmail(String partnerEmail) { this.partnerEmail = partnerEmail; }
    public String getPartnerPhone() { return partnerPhone; }
    public void setPartnerPhone(String partnerPhone) { this.partnerPhone = partnerPhone; }
    public String getPartnerState() { return partnerState; }
    public void setPartnerState(String partnerState) { this.partnerState = partnerState; }
    public String getPartnerStoreNumber() { return partnerStoreNumber; }
    public void setPartnerStoreNumber(String partnerStoreNumber) { this.partnerStoreNumber = partnerStoreNumber; }
    public String getBillingCountry() { return billingCountry; }
    public void setBillingCountry(String billingCountry) { this.billingCountry = billingCountry; }
    public String getBillingState() { return billingState; }
    public void setBillingState(String billingState) { this.billingState = billingState; }
    public String getJobFunction() { return jobFunction; }
    public void setJobFunction(String jobFunction) { this.jobFunction = jobFunction; }
    public String getCompanySize() { return companySize; }
    public void setCompanySize(String companySize) { this.companySize = companySize; }
    public boolean isSubscribe() { return subscribe; }
    public void setSubscribe(boolean subscribe) { this.subscribe = subscribe; }
}
