/*
 * Carries a user array, one user and a status string, with its operation code fixed at 1006, which
 * matches Operation.ConnectedUsers.
 */
package com.raltetro.collaboration.parameters;

public class ConnectedUsersResult {
    private int Operation = 1006;
    private UserData[] Users;
    private UserData User;
    private String Status;
    
    public ConnectedUsersResult(UserData[] Users, UserData User, String Status){
        this.Users = Users;
        this.User = User;
        this.Status = Status;
    }
    
}
