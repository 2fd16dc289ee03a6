/*
 * Holds one person shown by PeopleListAdapter as public strings set by the constructor. like and
 * blocat mean "set" when they equal "1", and the adapter rewrites like to "1" or "0" on each tap.
 */
package com.weldato.welovetraffic.people;

public class PeopleList {
	public String picture;
	public String picture2;
	public String picture3;
	public String gender;
	public String like;
	public String license_number;
	public String display_name;
	public String user_id;
	public String blocat;
	public String country;
	public String car;
	public String age;

    /**
     * The parameter order differs from the field order: car and age come before like, blocat and
     * country.
     */
    public PeopleList(final String picture, final String picture2, final String picture3, final String gender, final String license_number, final String display_name, final String user_id,final String car,final String age, final String like, final String blocat, final String country) {
        this.picture = picture;
        this.picture2 = picture2;
        this.picture3 = picture3;
        this.gender = gender;
        this.license_number = license_number;
        this.display_name = display_name;
        this.user_id = user_id;
        this.car=car;
        this.age=age;
        this.like = like;
        this.blocat = blocat;
        this.country = country;
    	
    }
}
