package app.core;

// The type that no view is: stands for a class that could not be loaded
public final class NoMatchType {
    private NoMatchType() {
    }
}
