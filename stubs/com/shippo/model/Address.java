/* Stand-in for the Shippo client's Address model (see com.shippo.Shippo for why). */
package com.shippo.model;

public class Address {
    private String name;
    private String company;
    private String street1;
    private String city;
    private String state;
    private String zip;
    private String country;
    private String phone;
    private String email;
    private String metadata;

    public String getName() { return name; }
    public void setName(String v) { name = v; }
    public String getCompany() { return company; }
    public void setCompany(String v) { company = v; }
    public String getStreet1() { return street1; }
    public void setStreet1(String v) { street1 = v; }
    public String getCity() { return city; }
    public void setCity(String v) { city = v; }
    public String getState() { return state; }
    public void setState(String v) { state = v; }
    public String getZip() { return zip; }
    public void setZip(String v) { zip = v; }
    public String getCountry() { return country; }
    public void setCountry(String v) { country = v; }
    public String getPhone() { return phone; }
    public void setPhone(String v) { phone = v; }
    public String getEmail() { return email; }
    public void setEmail(String v) { email = v; }
    public String getMetadata() { return metadata; }
    public void setMetadata(String v) { metadata = v; }

    @Override
    public String toString() {
        return ShippoRequest.GSON.toJson(this);
    }
}
