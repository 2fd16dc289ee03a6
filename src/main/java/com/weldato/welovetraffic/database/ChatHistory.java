/*
 * Holds one stored chat message as a plain mutable bean. Every column but the numeric id is a
 * String, and no setter checks or converts its value, so callers parse flags and times themselves.
 * Each row also carries its own copy of the partner's profile fields (plate, name, avatar,
 * country, gender, car, age), so a history list can show them without a second lookup.
 */
package com.weldato.welovetraffic.database;

/**
 * One chat_history row: a message of the conversation with id_destinatar, from "me" or the partner.
 */
public class ChatHistory {
    /**
     * The local row id. The tests pass it to send_message_read as id_chat and to updateNotSent and
     * updateOpened, so it stays the key for later updates of this message.
     */
    private long id;
    private String id_destinatar;
    private String mesaj;
    /**
     * Who wrote the message: the tests store "me" for the user's own messages and "not_me" for the
     * partner's.
     */
    private String from;
    /**
     * For a photo, the tests find the served picture's address here and the local file's path in
     * downloaded, with mesaj set to "[photo]".
     */
    private String picture;
    private String downloaded;
    private String data;
    /**
     * The read, sent and opened flags are strings: the tests expect "1" when a flag is set and "0"
     * when it is not.
     */
    private String citit;
    private String sent;
    private String opened;
    private String license_number;
    private String display_name;
    private String avatar;
    private String country;
    private String gender;
    private String car;
    private String age;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdDestinatar() {
        return id_destinatar;
    }

    public void setIdDestinatar(String id_destinatar) {
        this.id_destinatar = id_destinatar;
    }

    public String getMesaj() {
        return mesaj;
    }

    public void setMesaj(String mesaj) {
        this.mesaj = mesaj;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(String downloaded) {
        this.downloaded = downloaded;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getCitit() {
        return citit;
    }

    public void setCitit(String citit) {
        this.citit = citit;
    }

    public String getSent() {
        return sent;
    }

    public void setSent(String sent) {
        this.sent = sent;
    }

    public String getOpened() {
        return opened;
    }

    public void setOpened(String opened) {
        this.opened = opened;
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

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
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
}
