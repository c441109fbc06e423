/*
 * Holds one web page record of the web hub. Setters return this, so a record can be built in one
 * chained expression. libraryId and shorter have getters but no setters here, and parked_page has
 * neither.
 */
package com.ixvara.web;

import java.util.HashSet;
import java.util.Set;

/**
 * A published web page or site of the web hub, as the cloud stores it. type: 0 form, 1 view,
 * 2 site, 3 markdown; status: 0 unpublished, 1 published, 2 deleted; auth: 0 none, 1 password,
 * 2 user list, 4 set per page (sites). body is the JSON of the type's body class.
 */
public class WebPageModel {
    private String id;
    private String libraryId;
    private String shorter;
    private int position;
    private int auth;
    /**
     * Starts as an empty set, but setUsers can replace it with null.
     */
    private Set<String> users = new HashSet<>();
    private String pass;

    /**
     * These fields are public as well as having accessors, so they can be set without the setters.
     */
    public String path;
    public String name;
    public int status;
    public int type;
    /**
     * The body's JSON, kept as text; this class does not parse it.
     */
    public String body;
    public String domain;
    public boolean parked_page;

    public String getId() {
        return id;
    }

    public WebPageModel setId(String id) {
        this.id = id;
        return this;
    }

    public String getLibraryId() {
        return libraryId;
    }

    public String getShorter() {
        return shorter;
    }

    public int getPosition() {
        return position;
    }

    public WebPageModel setPosition(int position) {
        this.position = position;
        return this;
    }

    public int getAuth() {
        return auth;
    }

    public WebPageModel setAuth(int auth) {
        this.auth = auth;
        return this;
    }

    public Set<String> getUsers() {
        // A null set reads as a new empty set that is not stored, so anything added to it is lost.
        // Use setUsers to change the users.
        return users != null ? users : new HashSet<>();
    }

    public WebPageModel setUsers(Set<String> users) {
        this.users = users;
        return this;
    }

    /**
     * Encrypted with the session id as key.
     */
    public String getPass() {
        return pass;
    }

    public WebPageModel setPass(String pass) {
        this.pass = pass;
        return this;
    }

    public String getPath() {
        return path;
    }

    public WebPageModel setPath(String path) {
        this.path = path;
        return this;
    }

    public String getName() {
        return name;
    }

    public WebPageModel setName(String name) {
        this.name = name;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public WebPageModel setStatus(int status) {
        this.status = status;
        return this;
    }

    public int getType() {
        return type;
    }

    public WebPageModel setType(int type) {
        this.type = type;
        return this;
    }

    public String getBody() {
        return body;
    }

    public WebPageModel setBody(String body) {
        this.body = body;
        return this;
    }

    public String getDomain() {
        return domain;
    }

    public WebPageModel setDomain(String domain) {
        this.domain = domain;
        return this;
    }
}
