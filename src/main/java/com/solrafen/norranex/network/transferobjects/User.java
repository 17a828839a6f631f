/*
 * Serializable author record; only the name can be read back, while id, email and location have
 * setters only.
 */
package com.solrafen.norranex.network.transferobjects;

import java.io.Serializable;

/**
 * The author of a community question, response or review.
 */
public class User implements Serializable {

    /**
     * Explicit version id; changing it breaks reading of users serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String email;
    private String name;
    private String locationName;

    public void setId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}
