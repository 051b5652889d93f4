package com.pelvitec.Z7.app.cursor;

/**
 * Makes the EnumIndex of an enum of columns.
 */
public final class EnumCursorFactory {

    private EnumCursorFactory() {
    }

    public static EnumIndex forEnum(Class<? extends Enum> columns) {
        return new EnumIndex(columns.getEnumConstants());
    }
}
