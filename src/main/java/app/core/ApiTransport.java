package app.core;

public class ApiTransport {
    public static final String CONFIG_KEY = ObfuscatedStrings.decodeString("");
}
