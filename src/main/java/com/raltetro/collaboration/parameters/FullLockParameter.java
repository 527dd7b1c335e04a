/*
 * Describes the outcome of a full lock under operation 2004 (Operation.FullLock). It records
 * whether a full lock applies, whether the request succeeded, and a reason.
 */
package com.raltetro.collaboration.parameters;

public class FullLockParameter {
    private int Operation = 2004;
    private boolean FullLock, Success;
    private String Reason;

    /**
     * The no-argument form leaves both flags false and Reason null, so every value then comes from
     * the setters.
     */
    public FullLockParameter(){
        
    }
    
    public FullLockParameter(boolean FullLock, boolean Success, String Reason) {
        this.FullLock = FullLock;
        this.Success = Success;
        this.Reason = Reason;
    }

    public boolean isFullLock() {
        return FullLock;
    }

    public void setFullLock(boolean FullLock) {
        this.FullLock = FullLock;
    }

    public boolean isSuccess() {
        return Success;
    }

    public void setSuccess(boolean Success) {
        this.Success = Success;
    }

    public String getReason() {
        return Reason;
    }

    public void setReason(String Reason) {
        this.Reason = Reason;
    }

    public int getOperation() {
        return Operation;
    }

    public void setOperation(int Operation) {
        this.Operation = Operation;
    }
    
}
