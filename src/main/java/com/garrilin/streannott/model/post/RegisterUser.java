/*
 * Carries the registration or profile-edit form to the server as one object. The single
 * constructor fills every field, and no setters are shown, so values are fixed once built.
 * toString gives a log line.
 */
package com.garrilin.streannott.model.post;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Request body of registration and profile edits. dateOfBirth is in epoch milliseconds; gender is
 * -1 none, 0 male, 1 female, 2 prefer not to say; answers are the registration poll answers.
 */
public class RegisterUser implements Serializable {

    private String username;
    private String password;
    private String firstname;
    private String lastname;
    /**
     * A primitive long, so the caller must pass a number even when no date was picked; it can
     * never be null here.
     */
    private long dateOfBirth;
    private String city;
    private String state;
    private String couponCode;
    private int gender;
    private String address;
    private String phone;
    private List<String> emails;
    private String resellerId;
    /**
     * A primitive int, unlike the Integer zip of UserDTO, so a value is always present and 0 is
     * the only default.
     */
    private int zip;
    private String country;
    private Map<String, String> answers;

    /**
     * Arguments come in field order, and each one is stored as given without checks. The emails
     * list and answers map are kept by reference, so the caller's later changes to them show up in
     * this request.
     */
    public RegisterUser(String username, String password, String firstname, String lastname, long dateOfBirth,
                        String city, String state, String couponCode, int gender, String address, String phone,
                        List<String> emails, String resellerId, int zip, String country, Map<String, String> answers) {
        this.username = username;
        this.password = password;
        this.firstname = firstname;
        this.lastname = lastname;
        this.dateOfBirth = dateOfBirth;
        this.city = city;
        this.state = state;
        this.couponCode = couponCode;
        this.gender = gender;
        this.address = address;
        this.phone = phone;
        this.emails = emails;
        this.resellerId = resellerId;
        this.zip = zip;
        this.country = country;
        this.answers = answers;
    }

    /**
     * For the log; the password is left out.
     */
    @Override
    public String toString() {
        // Every field except the password is printed, including phone, address and emails; the
        // list and map print through their own toString.
        return "RegisterUser{username=" + username
                + ", firstname=" + firstname
                + ", lastname=" + lastname
                + ", dateOfBirth=" + dateOfBirth
                + ", city=" + city
                + ", state=" + state
                + ", couponCode=" + couponCode
                + ", gender=" + gender
                + ", address=" + address
                + ", phone=" + phone
                + ", emails=" + emails
                + ", resellerId=" + resellerId
                + ", zip=" + zip
                + ", country=" + country
                + ", answers=" + answers + "}";
    }
}
