/*
 * Announces items under operation 2002 (Operation.LockItems). The lock flag is given at
 * construction, and the items are set afterwards from either an array or a List.
 */
package com.raltetro.collaboration.parameters;

import java.util.List;

public class LockItemsParameter {
    private int Operation = 2002;
    private String[] Items;
    private boolean Lock;

    public LockItemsParameter(boolean Lock) {
        this.Lock = Lock;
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
     * Copies the list into a new array of exactly its size, so later changes to the list do not
     * reach Items. An empty list gives an empty array, and a null list throws NullPointerException
     * at size().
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
