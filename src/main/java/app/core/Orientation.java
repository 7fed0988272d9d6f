package app.core;

// In the order of Surface's rotations: Orientation.values()[Display.getRotation()]
public enum Orientation {
    ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270
}
