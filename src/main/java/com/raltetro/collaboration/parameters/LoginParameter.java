/*
 * Public-field holder for a login request's operation code, token, signature and public key.
 */
package com.raltetro.collaboration.parameters;

public class LoginParameter {
    public int Operation;
    
    public String Token, Signature, Pubkey;
}
