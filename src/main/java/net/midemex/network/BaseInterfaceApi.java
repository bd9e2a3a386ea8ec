package net.midemex.network;

/**
 * Retrofit service interface for BASE_URL and REPO_URL.
 */
public interface BaseInterfaceApi {
}
