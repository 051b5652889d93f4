package com.pelvitec.Z7.service;

import java.util.ArrayList;
import java.util.List;

final class IndexedItems {
    private List items;
    private int size;

    public IndexedItems(int size) {
        this.items = new ArrayList();
        this.size = size;
    }

    protected int getSize() {
        return size;
    }

    protected List getItems() {
        return items;
    }

    protected void addItem(String item) {
        this.items.add(item);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + size;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IndexedItems other = (IndexedItems) obj;
        if (size != other.size)
            return false;
        return true;
    }

}
