/*
 * A mutable bean for one address: contact name and phone, the province and the city each stored as
 * a numeric id plus a display name, the postal code and the street text. id has a setter but no
 * getter here. Nothing checks that provinceId and province, or cityId and city, name the same
 * place.
 */
package data;

/** A saved shipping address, one row of the shipping_address table. */
public class ShippingAddress {

    private int id;
    private String name;
    private String phone;
    /**
     * The numeric ids stay 0 until they are set.
     */
    private int provinceId;
    private String province;
    private int cityId;
    private String city;
    /**
     * A String, so any leading zeros are kept.
     */
    private String postalCode;
    private String address;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(int provinceId) {
        this.provinceId = provinceId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
