/*
 * Holds a settable array of user strings, stored as the same array the caller passed.
 */
package com.raltetro.collaboration.parameters;

public class GetConnectedUsersParameter {
    private String[] Users;

    public void setUsers(String[] Users) {
        this.Users = Users;
    }
    
}
