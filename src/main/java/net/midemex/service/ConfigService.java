package net.midemex.service;

/**
 * The app's settings, handed in by the library's caller.
 */
public interface ConfigService {
    String getConfigWithName(String name);
}
