/*
 * Replies to a lock request under operation 2001 (Operation.RequestLock). It gives a success flag,
 * a lock flag and the items concerned.
 */
package com.raltetro.collaboration.parameters;

import java.util.List;

public class RequestLockParameter {
    private int Operation;
    private String[] Items;
    private boolean Success, Lock;

    /**
     * Arguments come as Success then Lock, and Items remains null until a setItems call.
     */
    public RequestLockParameter(boolean Success, boolean Lock) {
        this.Lock = Lock;
        this.Success = Success;
        this.Operation = 2001;
    }

    public boolean isSuccess() {
        return Success;
    }

    public void setSuccess(boolean Success) {
        this.Success = Success;
    }

    public boolean isLock() {
        return Lock;
    }

    public void setLock(boolean Lock) {
        this.Lock = Lock;
    }

    public String[] getItems() {
        return Items;
    }

    public void setItems(String[] Items) {
        this.Items = Items;
    }

    /**
     * Copies the list into a fresh array of its size. For example, a two-element list yields a
     * two-element Items that no longer depends on the list.
     */
    public void setItems(List<String> newlyLockedItems){
        Items = new String[newlyLockedItems.size()];
        newlyLockedItems.toArray(Items);
    }
    
    public int getOperation() {
        return Operation;
    }

    public void setOperation(int Operation) {
        this.Operation = Operation;
    }
}
