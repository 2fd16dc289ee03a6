/*
 * Holds one conversation entry for the history list as public strings, filled once by the
 * constructor and read by HistoryAdapter.
 */
package com.weldato.welovetraffic.history;

public class History {
	public String id;
	public String display_name;
	public String license_number;
	public String avatar;
	public String mesaj;
	public String data;	
	/**
	 * HistoryAdapter compares citit and blocat with "1", so both must be non-null when a row is
	 * bound.
	 */
	public String citit;
	public String blocat;
	public String country;
	public String gender;
	public String car;
	public String age;


    public History(final String id, final String display_name, final String license_number, final String avatar, final String mesaj, final String data,final String citit,final String blocat, final String country, final String gender, final String car, final String age) {
        this.id = id;
        this.display_name = display_name;
        this.license_number = license_number;
        this.avatar = avatar;
        this.mesaj = mesaj;
        this.data = data;
        this.citit = citit;
        this.blocat = blocat;
        this.country = country;    	
    	this.gender = gender;
    	this.car = car;
    	this.age = age;
    }
}
