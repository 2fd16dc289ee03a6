/*
 * Plain mutable bean for one stored friend: a long local id plus the friend's server id and the
 * fields shown for them. All of these are Strings that the setters store unchanged. A chat history
 * row for the same person keeps its own separate copy of these fields.
 */
package com.weldato.welovetraffic.database;

/**
 * One chat_friends row: a liked person, the local _id and the id_friend with the details shown.
 */
public class FriendsDb {
    private long id;
    /**
     * The server's id of the friend, not the local row id; the tests look friends up by it through
     * IsMyFriend.
     */
    private String id_friend;
    private String avatar;
    private String gender;
    private String display_name;
    private String license_number;
    private String country;
    /**
     * Age is kept as text, as the service sends it, so no numeric range is enforced here.
     */
    private String age;
    private String car;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdFriend() {
        return id_friend;
    }

    public void setIdFriend(String id_friend) {
        this.id_friend = id_friend;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDisplayName() {
        return display_name;
    }

    public void setDisplayName(String display_name) {
        this.display_name = display_name;
    }

    public String getLicenseNumber() {
        return license_number;
    }

    public void setLicenseNumber(String license_number) {
        this.license_number = license_number;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getCar() {
        return car;
    }

    public void setCar(String car) {
        this.car = car;
    }
}
