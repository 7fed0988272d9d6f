package app.core;

// The host's listener: it may change the token's value (a screen's name), or blank it to drop the screen
public interface ListenerRegistry {
    void setSettingsListener(Token token);
}
