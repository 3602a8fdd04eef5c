/*
 * Holds the signed-in user's uid, username, token and gid as plain strings, each set one by one;
 * only uid and gid can be read back.
 */
package com.zensatra.common.entity;

/**
 * The signed-in user, taken from the game page's URL.
 */
public class UserEntity {
    private String uid;
    private String username;
    private String token;
    private String gid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }
}
