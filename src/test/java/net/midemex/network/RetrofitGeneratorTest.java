/*
 * Exercises RetrofitGenerator against a MockWebServer that the JUnit rule starts before each test
 * and shuts down after it. Each test queues canned responses, builds a service through a
 * createService overload or one of the cached getters, then runs calls and checks parsed bodies,
 * timeouts or the headers the server recorded. Tests that use the static URLs and cached service
 * fields set them first, so the getters build clients against this server. The base and passenger
 * interfaces declare no endpoints, so their OkHttp client is pulled out by reflection and sent a
 * bare request.
 */
package net.midemex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Rule;
import org.junit.Test;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;

public class RetrofitGeneratorTest {
    public interface Api {
        @GET("carro")
        Call<Carro> carro();

        @GET("carros")
        Call<List<Carro>> carros();
    }

    @Root(name = "carro")
    public static class Carro {
        @Element
        public String nome;
    }

    @Rule
    public final MockWebServer server = new MockWebServer();

    private String url() {
        return server.url("/").toString();
    }

    @Test
    public void createServiceLeXmlEListaJson() throws Exception {
        // The first queued body is XML for one object and the second a JSON array, so one service
        // is expected to parse both formats.
        server.enqueue(new MockResponse().setBody("<carro><nome>Fusca</nome></carro>"));
        server.enqueue(new MockResponse().setBody("[{\"nome\":\"Gol\"},{\"nome\":\"Uno\"}]"));
        Api api = RetrofitGenerator.createService(Api.class, url());

        assertEquals("Fusca", api.carro().execute().body().nome);
        List<Carro> carros = api.carros().execute().body();
        assertEquals(2, carros.size());
        assertEquals("Uno", carros.get(1).nome);
    }

    @Test(expected = SocketTimeoutException.class)
    public void createServiceEncerraRespostaAlemDoTimeout() throws Exception {
        // Headers arrive four seconds late, longer than the timeout of 1 passed below, so the call
        // is expected to throw SocketTimeoutException.
        server.enqueue(new MockResponse().setBody("<carro><nome>Fusca</nome></carro>")
                .setHeadersDelay(4, TimeUnit.SECONDS));
        RetrofitGenerator.createService(Api.class, url(), 1).carro().execute();
    }

    @Test
    public void createServiceComInterceptorsLeJson() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"nome\":\"Gol\"}"));
        // Adds a header to every outgoing request, so the server's recorded request shows whether
        // the list reached the client.
        Interceptor interceptor = chain -> chain.proceed(chain.request().newBuilder().header("X-TESTE", "1").build());

        Api api = RetrofitGenerator.createService(Api.class, url(), Collections.singletonList(interceptor));
        assertEquals("Gol", api.carro().execute().body().nome);
        assertEquals("1", server.takeRequest().getHeader("X-TESTE"));
    }

    @Test
    public void clientesBaseERepoFicamEmCache() {
        RetrofitGenerator.BASE_URL = url();
        RetrofitGenerator.REPO_URL = url();
        // Clearing the cached fields makes the getters build new services against this server
        // instead of reusing earlier ones.
        RetrofitGenerator.baseInterfaceApi = null;
        RetrofitGenerator.repoInterfaceApi = null;

        BaseInterfaceApi base = RetrofitGenerator.getBaseInterfaceApi();
        // Once cached, the same instance comes back whatever timeout is passed, and the repo
        // service is held separately from the base one.
        assertSame(base, RetrofitGenerator.getBaseInterfaceApi(5));
        BaseInterfaceApi repo = RetrofitGenerator.getRepoInterfaceApi(5);
        assertSame(repo, RetrofitGenerator.getRepoInterfaceApi());
        assertNotSame(base, repo);
    }

    /** The OkHttp client behind a Retrofit service, as the service interfaces declare no endpoints. */
    private static okhttp3.Call.Factory clienteDe(Object service) throws Exception {
        // Retrofit services are dynamic proxies, and the handler keeps its Retrofit in a field
        // found here by type.
        Object handler = Proxy.getInvocationHandler(service);
        for (Field field : handler.getClass().getDeclaredFields()) {
            if (field.getType() == Retrofit.class) {
                field.setAccessible(true);
                return ((Retrofit) field.get(handler)).callFactory();
            }
        }
        throw new AssertionError("no Retrofit behind " + service);
    }

    private RecordedRequest pedido(okhttp3.Call.Factory cliente) throws Exception {
        server.enqueue(new MockResponse());
        // Closing the response releases its connection, and takeRequest then returns what the
        // server received.
        cliente.newCall(new Request.Builder().url(url()).build()).execute().close();
        return server.takeRequest();
    }

    @Test
    public void wsAppPassageiroEnviaCabecalhosSoComChave() throws Exception {
        RetrofitGenerator.WS_APP_PASSAGEIRO_URL = url();

        // With an empty key, no X-API-KEY header is expected on the request.
        RetrofitGenerator.wsAppPassageiroInterfaceApi = null;
        BaseInterfaceWsAppPassageiroApi semChave = RetrofitGenerator.getWsAppPassageiroInterfaceApi(name -> "");
        assertNull(pedido(clienteDe(semChave)).getHeader("X-API-KEY"));

        RetrofitGenerator.wsAppPassageiroInterfaceApi = null;
        BaseInterfaceWsAppPassageiroApi ws = RetrofitGenerator.getWsAppPassageiroInterfaceApi(
                name -> "chave_api_ws_app_passageiro".equals(name) ? "abc123" : null);
        // The first service stays cached, so a second config returning null is ignored and the
        // same instance returns.
        assertSame(ws, RetrofitGenerator.getWsAppPassageiroInterfaceApi(name -> null));
        RecordedRequest request = pedido(clienteDe(ws));
        assertEquals("abc123", request.getHeader("X-API-KEY"));
        assertEquals("300", request.getHeader("X-FILIAL"));
        assertEquals("YOUR_APP_ID", request.getHeader("X-APP"));

        // the key goes to the passenger service alone, not to clients built after it
        Api outro = RetrofitGenerator.createService(Api.class, url(), (List<Interceptor>) null);
        // The cast selects the interceptor overload, and a null list is accepted there.
        assertNull(pedido(clienteDe(outro)).getHeader("X-API-KEY"));
        assertNull(pedido(clienteDe(RetrofitGenerator.createService(Api.class, url(), 5))).getHeader("X-API-KEY"));
    }
}
