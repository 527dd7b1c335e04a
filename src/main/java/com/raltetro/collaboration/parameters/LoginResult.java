/*
 * Answers a login under operation 1004 (Operation.LoginResult) with an int success code and a
 * message. The collaboration flag and the user count are set separately after construction.
 */
package com.raltetro.collaboration.parameters;

public class LoginResult {
    
    public LoginResult(int Success, String Message){
        this.Success = Success;
        this.Message = Message;
        // Operation has no initializer, so this assignment is the only place it gets 1004 unless
        // setOperation changes it later.
        Operation = 1004;
    }
    
    /**
     * Success is an int rather than a boolean, so callers pass a numeric code.
     */
    private int Success;
    private String Message;
    /**
     * UserCount stays 0 and Collaborative stays false unless their setters are called.
     */
    private int Operation, UserCount;
    private boolean Collaborative;

    public int getSuccess() {
        return Success;
    }

    public void setSuccess(int Success) {
        this.Success = Success;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String Message) {
        this.Message = Message;
    }

    public int getOperation() {
        return Operation;
    }

    public void setOperation(int Operation) {
        this.Operation = Operation;
    }

    public boolean isCollaborative() {
        return Collaborative;
    }

    public void setCollaborative(boolean Collaborative) {
        this.Collaborative = Collaborative;
    }

    public int getUserCount() {
        return UserCount;
    }

    public void setUserCount(int UserCount) {
        this.UserCount = UserCount;
    }
    
}
