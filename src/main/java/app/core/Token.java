package app.core;

public class Token {

    public String value;

    public Token(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
