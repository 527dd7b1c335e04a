/*
 * Holds only an operation code, which starts at 1007 (Operation.EnableCollaboration) and can be
 * changed through the setter.
 */
package com.raltetro.collaboration.parameters;

public class EnableCollaborationParameter {
    private int Operation = 1007;

    public int getOperation() {
        return Operation;
    }

    public void setOperation(int Operation) {
        this.Operation = Operation;
    }
    
}
