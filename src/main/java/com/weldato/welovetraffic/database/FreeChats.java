/*
 * Plain bean for one free chat pair: user1 and user2 have setters but no getters, so only the id
 * can be read back from an instance.
 */
package com.weldato.welovetraffic.database;

/**
 * One free_chats row: the local _id and the pair user1, user2 allowed to chat for free.
 */
public class FreeChats {
    private long id;
    private String user1;
    private String user2;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUser1(String user1) {
        this.user1 = user1;
    }

    public void setUser2(String user2) {
        this.user2 = user2;
    }
}
