package app.core;

public class LookupException extends NoSuchFieldException {
}
