/*
 * Plain holder for one blocked-user row: the local row key and the blocked user's identifier
 * string.
 */
package com.weldato.welovetraffic.database;

public class BlockedUsers {
    private long id;
    private String id_friend;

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
}
