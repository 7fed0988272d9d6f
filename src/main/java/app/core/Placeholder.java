package app.core;

public class Placeholder {

    public Placeholder(String value) {
    }
}
