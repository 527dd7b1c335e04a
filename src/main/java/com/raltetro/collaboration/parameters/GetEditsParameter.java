/*
 * Bundles an edit-state reply under operation 3001 (Operation.GetEdits). It holds an up-to-date
 * flag, the last edit number, edit, user and token strings, the last saved edit and a
 * collaboration mode. The constructor fills every field except the mode, so CollaborationMode
 * stays 0 until setCollaborationMode is called. Each field can still be replaced later through its
 * setter.
 */
package com.raltetro.collaboration.parameters;

public class GetEditsParameter {
    private int Operation = 3001;
    /**
     * LastEdit is an int while LastSavedEdit is a String, so comparing the two needs a conversion
     * first.
     */
    private int LastEdit, CollaborationMode;
    
    private boolean UpToDate;
    
    private String Edits, Users, Tokens, LastSavedEdit;
    
    /**
     * Argument order differs from the field order: the flag comes first, then LastEdit, then the
     * four strings.
     */
    public GetEditsParameter (boolean UpToDate, int LastEdit, String Edits, String Users, String Tokens, String LastSavedEdit) {
        this.UpToDate = UpToDate;
        this.LastEdit = LastEdit;
        this.Edits = Edits;
        this.Users = Users;
        this.Tokens = Tokens;
        this.LastSavedEdit = LastSavedEdit;
    }

    public int getLastEdit() {
        return LastEdit;
    }

    public void setLastEdit(int LastEdit) {
        this.LastEdit = LastEdit;
    }

    public boolean isUpToDate() {
        return UpToDate;
    }

    public void setUpToDate(boolean UpToDate) {
        this.UpToDate = UpToDate;
    }

    public String getEdits() {
        return Edits;
    }

    public void setEdits(String Edits) {
        this.Edits = Edits;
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

    public int getOperation() {
        return Operation;
    }

    public void setOperation(int Operation) {
        this.Operation = Operation;
    }

    public int getCollaborationMode() {
        return CollaborationMode;
    }

    public void setCollaborationMode(int CollaborationMode) {
        this.CollaborationMode = CollaborationMode;
    }

    public String getLastSavedEdit() {
        return LastSavedEdit;
    }

    public void setLastSavedEdit(String LastSavedEdit) {
        this.LastSavedEdit = LastSavedEdit;
    }
    
    
}
