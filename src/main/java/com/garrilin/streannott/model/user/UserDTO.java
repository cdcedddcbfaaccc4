package com.garrilin.streannott.model.user;

import java.io.Serializable;
import java.util.List;

/**
 * The logged-in user. dateOfBirth is in epoch milliseconds (0 unset); gender is 0 male, 1 female,
 * 2 prefer not to say, anything else unset; couponCodeStatus (registration reply) is 0 none,
 * 1 active, 2 not active, 3 does not exist; tempData is the temporary password of a referrer
 * sign-up.
 */
public class UserDTO implements Serializable {

    private String id;
    private String username;
    private String firstname;
    private String lastname;
    private String address;
    private String city;
    private String state;
    private String country;
    private String phone;
    private Integer zip;
    private List<String> emails;
    private String image;
    private int gender;
    private long dateOfBirth;
    private int couponCodeStatus;
    private String tempData;
    private List<AccountProfile> accountProfiles;

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getPhone() {
        return phone;
    }

    public Integer getZip() {
        return zip;
    }

    public List<String> getEmails() {
        return emails;
    }

    public String getImage() {
        return image;
    }

    public int getGender() {
        return gender;
    }

    public long getDateOfBirth() {
        return dateOfBirth;
    }

    public int getCouponCodeStatus() {
        return couponCodeStatus;
    }

    public String getTempData() {
        return tempData;
    }

    public List<AccountProfile> getAccountProfiles() {
        return accountProfiles;
    }
}
