/*
 * Groups the protocol's operation codes as int constants, numbered by area: 1xxx for user
 * management, 2xxx for locking and 3xxx for editing.
 */
package com.raltetro.collaboration.parameters;

public enum Operation {
    /**
     * The enum declares no values. The lone semicolon ends the empty constant list so the static
     * fields can follow, which makes the type only a namespace for these codes.
     */
    ;
    // 1xxx User management
    public final static int AdvertiseClient = 1001;
    public final static int TokenResult = 1002;
    public final static int Login = 1003;
    public final static int LoginResult = 1004;
    public final static int GetConnectedUsers = 1005;
    public final static int ConnectedUsers = 1006;
    public final static int EnableCollaboration = 1007;
    
    // 2xxx File locking
    public final static int RequestLock = 2001;
    public final static int LockItems = 2002;
    public final static int GetLockedItems = 2003;
    public final static int FullLock = 2004;
    
    // 3xxx File editing
    public final static int GetEdits = 3001;
    public final static int SendEdits = 3002;
}
