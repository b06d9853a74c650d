/*
 * Holds a position, a target point and an up vector plus pitch, yaw and roll angles. The
 * constructor puts position and target at the origin and up along +Y, and the angles start at 0.
 */
package com.galranor.C3DEngine.geometry;

import com.galranor.C3DEngine.api.element.Vector3;

public class Transform {
    public Vector3 position;
    public Vector3 target;
    public Vector3 up;
    public float pitch;
    public float yaw;
    public float roll;

    public Transform(){
        position = new Vector3(0.0f,0.0f,0.0f);
        target = new Vector3(0.0f,0.0f,0.0f);
        up = new Vector3(0.0f,1.0f,0.0f);
    }
}
