package com.pelvitec.Z7.app.cursor;

/**
 * The columns of a query named by the constants of an enum whose toString is the column name;
 * a constant's column index is its ordinal.
 */
public class EnumIndex {
    private final String[] labels;

    EnumIndex(Enum[] constants) {
        labels = new String[constants.length];
        for (int i = 0; i < constants.length; i++) {
            labels[i] = constants[i].toString();
        }
    }

    /**
     * The projection to query with.
     */
    public String[] getLabels() {
        return labels.clone();
    }

    int indexOf(Enum column) {
        return column.ordinal();
    }
}
