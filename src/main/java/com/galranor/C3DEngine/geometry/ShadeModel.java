package com.galranor.C3DEngine.geometry;

public enum ShadeModel {
    SMOOTH(7425),
    FLAT(7424);
    /**
     * Set once per constant at declaration and never changed afterwards.
     */
    private final int value;
    private ShadeModel(int value) {
        this.value = value;
    }
}
