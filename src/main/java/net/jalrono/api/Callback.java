package net.jalrono.api;

/**
 * ResponseParser casts it to TokenListener or ConnectionListener according to the command.
 */
public interface Callback {

    // Marker interface
    
}
