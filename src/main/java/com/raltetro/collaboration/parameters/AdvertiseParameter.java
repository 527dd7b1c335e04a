/*
 * Plain holder with public fields for an operation code, a diagram id, user details and a protocol
 * number.
 */
package com.raltetro.collaboration.parameters;

public class AdvertiseParameter {
    public int Operation;
    public String DiagramId;
    public UserData UserData;
    public int Protocol;
}
