package net.midemex.network;

/**
 * Retrofit service interface for WS_APP_PASSAGEIRO_URL.
 */
public interface BaseInterfaceWsAppPassageiroApi {
}
