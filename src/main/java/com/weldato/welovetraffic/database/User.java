/*
 * Plain mutable bean for the stored signed-in user, matching the fields the service returns at
 * registration. Every value but the local id and logout is a String, stored as given. The tests
 * fill it through UserDataSource.createUser from the service's JSON: the service's id becomes
 * user_id, and the app keeps its own row id in id.
 */
package com.weldato.welovetraffic.database;

/**
 * One user row: the signed-in user as stored locally, with the local _id and the server's user_id.
 */
public class User {
    private long id;
    /**
     * The service's id, sent as user_id in requests; it is distinct from the local id above.
     */
    private String user_id;
    private String license_number;
    private String display_name;
    private String email;
    private String gender;
    private String picture;
    private String account_type;
    /**
     * Has a setter but no getter, so code holding a User cannot read the device id back.
     */
    private String device_id;
    /**
     * The tests' signIn stores an empty string here at sign-in.
     */
    private String address;
    private String visible;
    private String car;
    private String age;
    /**
     * Together with picture, these are the profile's three picture slots that ChooseProfilePicture
     * numbers 1 to 3.
     */
    private String picture2;
    private String picture3;
    /**
     * Filled from the service's "chats" field in the tests.
     */
    private String free_chats;
    private String share;
    /**
     * The only int field besides id: it starts at 0 like any int field, and nothing in this class
     * gives its values a meaning.
     */
    private int logout;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public String getLicenseNumber() {
        return license_number;
    }

    public void setLicenseNumber(String license_number) {
        this.license_number = license_number;
    }

    public String getDisplayName() {
        return display_name;
    }

    public void setDisplayName(String display_name) {
        this.display_name = display_name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getAccountType() {
        return account_type;
    }

    public void setAccountType(String account_type) {
        this.account_type = account_type;
    }

    public void setDeviceId(String device_id) {
        this.device_id = device_id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getCar() {
        return car;
    }

    public void setCar(String car) {
        this.car = car;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getPicture2() {
        return picture2;
    }

    public void setPicture2(String picture2) {
        this.picture2 = picture2;
    }

    public String getPicture3() {
        return picture3;
    }

    public void setPicture3(String picture3) {
        this.picture3 = picture3;
    }

    public String getFreeChats() {
        return free_chats;
    }

    public void setFreeChats(String free_chats) {
        this.free_chats = free_chats;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public int getLogout() {
        return logout;
    }

    public void setLogout(int logout) {
        this.logout = logout;
    }
}
