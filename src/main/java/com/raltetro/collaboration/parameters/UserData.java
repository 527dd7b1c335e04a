/*
 * Holds one user's id, name, full name, email and picture URL in public fields set by the
 * constructor.
 */
package com.raltetro.collaboration.parameters;

public class UserData {
    public String userId, name, fullName, email, picture;

    public UserData(String UserId, String Name, String FullName, String Email, String PictureUrl) {
        this.userId = UserId;
        this.name = Name;
        this.fullName = FullName;
        this.email = Email;
        // The PictureUrl argument is stored in the field named picture.
        this.picture = PictureUrl;
    }
}
