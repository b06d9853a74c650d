/*
 * Maps the two shading modes to the OpenGL ES GL10 constants GL_SMOOTH and GL_FLAT, kept in value.
 */
package com.galranor.C3DEngine.geometry;

import javax.microedition.khronos.opengles.GL10;

public enum ShadeModel {
    SMOOTH(GL10.GL_SMOOTH),
    FLAT(GL10.GL_FLAT);
    private final int value;
    private ShadeModel(int value) {
        this.value = value;
    }
}
