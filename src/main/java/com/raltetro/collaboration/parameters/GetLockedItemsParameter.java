/*
 * Reports locked items under operation 2003 (Operation.GetLockedItems), with a full-lock flag and
 * its reason. With no constructor, Items and FullLockReason start null and FullLock starts false
 * until set.
 */
package com.raltetro.collaboration.parameters;

public class GetLockedItemsParameter {
    private int Operation = 2003;
    private String[] Items;
    private boolean FullLock;
    private String FullLockReason;

    public String[] getItems() {
        return Items;
    }

    /**
     * Stores the caller's array as it is, so later changes to that array show through getItems.
     */
    public void setItems(String[] Items) {
        this.Items = Items;
    }

    public boolean isFullLock() {
        return FullLock;
    }

    public void setFullLock(boolean FullLock) {
        this.FullLock = FullLock;
    }

    public String getFullLockReason() {
        return FullLockReason;
    }

    public void setFullLockReason(String FullLockReason) {
        this.FullLockReason = FullLockReason;
    }

    public int getOperation() {
        return Operation;
    }

    public void setOperation(int Operation) {
        this.Operation = Operation;
    }

    
}
