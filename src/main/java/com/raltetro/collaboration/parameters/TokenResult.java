/*
 * Reports the outcome of a token request under operation 1002 (Operation.TokenResult). It gives a
 * success flag, the token, whether a public key is requested, and a reason.
 */
package com.raltetro.collaboration.parameters;

public class TokenResult {
    
    /**
     * The operation code is not a parameter. It is always set to 1002 here and can only change
     * later through setOperation.
     */
    public TokenResult(boolean Success, String Token, boolean RequestPubKey, String Reason){
        this.Success = Success;
        this.Token = Token;
        this.RequestPubKey = RequestPubKey;
        this.Operation = 1002;
        this.Reason = Reason;
    }
    
    /**
     * Both flags would default to false, but the constructor always assigns them from its
     * arguments.
     */
    private boolean Success, RequestPubKey;
    private int Operation;
    
    private String Token, Reason;
    
    /**
     * The success accessor is named getSuccess, while the other flag uses the isRequestPubKey
     * form.
     */
    public boolean getSuccess()
    {
        return Success;
    }
    
    public void setSuccess(boolean Success)
    {
        this.Success = Success;
    }
    
    public int getOperation()
    {
        return Operation;
    }
    
    public void setOperation(int Operation)
    {
        this.Operation = Operation;
    }
    
    public String getToken(){
        return Token;
    }
    
    public void setToken(String Token){
        this.Token = Token;
    }
    
    public boolean isRequestPubKey(){
        return RequestPubKey;
    }
    
    public void setRequestPubKey(boolean RequestPubKey){
        this.RequestPubKey = RequestPubKey;
    }

    public String getReason() {
        return Reason;
    }

    public void setReason(String Reason) {
        this.Reason = Reason;
    }
}
