/*
 * Carries edits under operation 3002 (Operation.SendEdits): edit, user and token strings, the last
 * edit number and the last saved edit. With no constructor, the strings start null and LastEdit
 * starts at 0, so each value comes only from its setter.
 */
package com.raltetro.collaboration.parameters;

public class SendEditsParameter {
    private int Operation = 3002;
    
    private String Edits, Users, Tokens, LastSavedEdit;
    
    /**
     * LastEdit is an int while LastSavedEdit is a String, the same pairing GetEditsParameter uses.
     */
    private int LastEdit;

    public void setEdits(String Edits) {
        this.Edits = Edits;
    }
    
    public String getEdits(){
        return Edits;
    }

    public String getUsers() {
        return Users;
    }

    public void setUsers(String Users) {
        this.Users = Users;
    }

    public String getTokens() {
        return Tokens;
    }

    public void setTokens(String Tokens) {
        this.Tokens = Tokens;
    }

    public int getLastEdit() {
        return LastEdit;
    }

    public void setLastEdit(int LastEdit) {
        this.LastEdit = LastEdit;
    }

    public int getOperation() {
        return Operation;
    }

    public void setOperation(int Operation) {
        this.Operation = Operation;
    }

    public String getLastSavedEdit() {
        return LastSavedEdit;
    }

    public void setLastSavedEdit(String LastSavedEdit) {
        this.LastSavedEdit = LastSavedEdit;
    }
    
}
