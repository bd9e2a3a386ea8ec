/*
 * Builds Retrofit service proxies for three web-service base addresses and caches one proxy per
 * address in static fields. Each getter creates its proxy on first call through createService and
 * returns the cached instance afterwards. The XML-and-JSON overloads configure a shared OkHttp
 * builder, so timeouts set there carry into later clients. The interceptor overload copies that
 * builder, adds request headers and uses a JSON-only Retrofit builder.
 */
package net.midemex.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.midemex.service.ConfigService;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class RetrofitGenerator {
    /**
     * Read only when a cached proxy is first created, so changing these later has no effect on an
     * existing instance.
     */
    public static String BASE_URL = "https://api.cabline.example/WsCabline/";
    public static String REPO_URL = "https://repo.cabline.example/WsCabline/";
    public static String WS_APP_PASSAGEIRO_URL = "https://api.cabline.example/WsAppPassageiro/";

    public static BaseInterfaceApi baseInterfaceApi;
    public static BaseInterfaceApi repoInterfaceApi;
    public static BaseInterfaceWsAppPassageiroApi wsAppPassageiroInterfaceApi;

    private static final Strategy strategy = new AnnotationStrategy();
    private static final Serializer serializer = new Persister(strategy);
    private static final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

    /**
     * Retrofit consults converter factories in the order added, so the XML converter gets the
     * first chance at each type before Gson.
     */
    private static final Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
            .addConverterFactory(SimpleXmlConverterFactory.create(serializer))
            .addConverterFactory(GsonConverterFactory.create());

    private static final Retrofit.Builder retrofitBuilderJson = new Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create());

    /**
     * Delegates with a 120-second timeout for connect, write and read.
     */
    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        return createService(serviceClass, baseUrl, 120);
    }

    /**
     * With a timeout of 30, the client waits up to 30 seconds to connect, 30 to write and 30 to
     * read; the values stay on the shared builder for later clients.
     */
    public static <S> S createService(Class<S> serviceClass, String baseUrl, int timeout) {
        OkHttpClient httpClient = okHttpClientBuilder
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .build();

        // Setting baseUrl on the shared builder replaces the address left by any previous call.
        Retrofit retrofit = retrofitBuilder
                .baseUrl(baseUrl)
                .client(httpClient)
                .build();

        return retrofit.create(serviceClass);
    }

    public static <S> S createService(Class<S> serviceClass, String baseUrl, List<Interceptor> interceptors) {
        // A copy of the shared builder, so these interceptors reach this client alone.
        OkHttpClient.Builder builder = okHttpClientBuilder.build().newBuilder();
        // A null list builds a client with no added interceptors.
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }

        OkHttpClient httpClient = builder.build();

        Retrofit retrofit = retrofitBuilderJson
                .baseUrl(baseUrl)
                .client(httpClient)
                .build();

        return retrofit.create(serviceClass);
    }

    public static BaseInterfaceApi getBaseInterfaceApi() {
        if (baseInterfaceApi == null) baseInterfaceApi = createService(BaseInterfaceApi.class, BASE_URL);
        return baseInterfaceApi;
    }

    /**
     * The timeout applies only on the call that first creates the cached proxy; later calls return
     * that proxy unchanged whatever timeout they pass.
     */
    public static BaseInterfaceApi getBaseInterfaceApi(int timeout) {
        if (baseInterfaceApi == null) baseInterfaceApi = createService(BaseInterfaceApi.class, BASE_URL, timeout);
        return baseInterfaceApi;
    }

    public static BaseInterfaceApi getRepoInterfaceApi() {
        if (repoInterfaceApi == null) repoInterfaceApi = createService(BaseInterfaceApi.class, REPO_URL);
        return repoInterfaceApi;
    }

    public static BaseInterfaceApi getRepoInterfaceApi(int timeout) {
        if (repoInterfaceApi == null) repoInterfaceApi = createService(BaseInterfaceApi.class, REPO_URL, timeout);
        return repoInterfaceApi;
    }

    public static BaseInterfaceWsAppPassageiroApi getWsAppPassageiroInterfaceApi(ConfigService configService) {
        List<Interceptor> interceptors = new ArrayList<>();
        String chave = configService.getConfigWithName("chave_api_ws_app_passageiro");
        // A null or empty key leaves the list empty, so requests go out without these three
        // headers.
        if (chave != null && !chave.isEmpty()) {
            // Each interceptor copies the outgoing request with one header set, and the chain
            // passes that copy on to the next.
            interceptors.add(chain -> chain.proceed(chain.request().newBuilder().header("X-API-KEY", chave).build()));
            interceptors.add(chain -> chain.proceed(chain.request().newBuilder().header("X-FILIAL", "300").build()));
            interceptors.add(chain -> chain.proceed(chain.request().newBuilder().header("X-APP", "YOUR_APP_ID").build()));
        }

        // The interceptor list is rebuilt on every call but used only when the proxy is first
        // created, so a key configured later does not reach an existing proxy.
        if (wsAppPassageiroInterfaceApi == null) {
            wsAppPassageiroInterfaceApi = createService(BaseInterfaceWsAppPassageiroApi.class, WS_APP_PASSAGEIRO_URL, interceptors);
        }
        return wsAppPassageiroInterfaceApi;
    }
}
