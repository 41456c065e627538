package stubs.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's data server, which can't be had here: getJSonFutbol.php (config, rounds,
 * standings, match details), recogeDatos.php (push registration and match alerts) and the images
 * under the config's url_imagenes. It answers on 127.0.0.1:80 and, with TLS, 127.0.0.1:443 from a
 * league data file (stubs/data/liga.json) or a JSON object of the same form; the host names the
 * app uses are pointed here by the JVM hosts file stubs/hosts. gtm, lang and version are ignored.
 */
public class ServidorDatos {

    private final JSONObject datos;
    private HttpServer http;
    private HttpsServer https;
    private final List<String> peticiones = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> dispositivos = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> alertas = Collections.synchronizedSet(new HashSet<String>());
    private volatile String retenidas;
    private volatile CountDownLatch suelta = new CountDownLatch(0);

    public ServidorDatos(JSONObject datos) {
        this.datos = datos;
    }

    /** The sample league of stubs/data (or the folder the stub.data property names). */
    public static JSONObject datosDeEjemplo() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(carpetaDatos().resolve("liga.json")), StandardCharsets.UTF_8));
    }

    private static Path carpetaDatos() {
        return Paths.get(System.getProperty("stub.data", "stubs/data"));
    }

    public ServidorDatos iniciar() throws Exception {
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                atender(exchange);
            }
        };
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        char[] clave = System.getProperty("stub.password").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, clave);
        SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        return this;
    }

    public void detener() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
    }

    /** Path and query of every request received, in order. */
    public List<String> peticiones() {
        synchronized (peticiones) {
            return new ArrayList<String>(peticiones);
        }
    }

    /** Answers to requests whose path and query contain parte wait until soltar(). */
    public void retener(String parte) {
        suelta = new CountDownLatch(1);
        retenidas = parte;
    }

    public void soltar() {
        suelta.countDown();
    }

    public boolean registrado(String regId) {
        return dispositivos.contains(regId);
    }

    public boolean alertaActiva(String regId, String typeText) {
        return alertas.contains(regId + " " + typeText);
    }

    private void atender(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String peticion = path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        peticiones.add(peticion);
        try {
            if (retenidas != null && peticion.contains(retenidas)) suelta.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        Map<String, String> p = parametros(uri.getRawQuery());
        byte[] cuerpo = null;
        String tipo = "application/json; charset=utf-8";
        try {
            if (path.endsWith("/getJSonFutbol.php")) {
                JSONObject respuesta = futbol(p);
                if (respuesta != null) cuerpo = respuesta.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/recogeDatos.php")) {
                cuerpo = recogeDatos(p).getBytes(StandardCharsets.UTF_8);
                tipo = "text/plain";
            } else if (path.startsWith(URI.create(datos.getJSONObject("config").getString("url_imagenes")).getPath())) {
                cuerpo = Files.readAllBytes(carpetaDatos().resolve("escudo.png"));
                tipo = "image/png";
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (cuerpo == null) {
            cuerpo = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, cuerpo.length);
        } else {
            exchange.getResponseHeaders().set("Content-Type", tipo);
            exchange.sendResponseHeaders(200, cuerpo.length);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    private static Map<String, String> parametros(String query) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        if (query == null) return p;
        for (String par : query.split("&")) {
            int i = par.indexOf('=');
            String clave = i < 0 ? par : par.substring(0, i);
            String valor = i < 0 ? "" : par.substring(i + 1);
            p.put(URLDecoder.decode(clave, "UTF-8"), URLDecoder.decode(valor, "UTF-8"));
        }
        return p;
    }

    /** regID with activar and typeText switches that alert; regID alone registers the device. */
    private String recogeDatos(Map<String, String> p) {
        String regId = p.get("regID");
        String typeText = p.get("typeText");
        if (typeText == null) {
            dispositivos.add(regId);
        } else if ("1".equals(p.get("activar"))) {
            alertas.add(regId + " " + typeText);
        } else {
            alertas.remove(regId + " " + typeText);
        }
        return "OK";
    }

    /** The answer for getJSonFutbol.php, or null for an unknown request, round, table or match. */
    private JSONObject futbol(Map<String, String> p) throws JSONException {
        if (p.containsKey("global")) {
            return new JSONObject().put("config", datos.getJSONObject("config"));
        }
        if ("competicion".equals(p.get("zona")) && "2".equals(p.get("liga"))) {
            if (p.containsKey("jornada")) return jornada(Integer.parseInt(p.get("jornada")));
            if (p.containsKey("indice")) return clasificacion(p.get("indice"));
            return competicion();
        }
        if ("detalle".equals(p.get("zona"))) {
            return detalle(Integer.parseInt(p.get("id_partido")), p.get("tipo"));
        }
        return null;
    }

    private JSONObject competicion() throws JSONException {
        JSONArray jornadas = new JSONArray();
        JSONArray fuente = datos.getJSONArray("jornadas");
        for (int i = 0; i < fuente.length(); i++) {
            jornadas.put(new JSONObject().put("jornada_txt", fuente.getJSONObject(i).getString("jornada_txt")));
        }
        JSONArray indices = new JSONArray();
        JSONArray tablas = datos.getJSONArray("clasificaciones");
        for (int i = 0; i < tablas.length(); i++) {
            JSONObject t = tablas.getJSONObject(i);
            indices.put(new JSONObject().put("nombre", t.getString("nombre")).put("indice", t.getString("indice")));
        }
        return new JSONObject()
                .put("jornada_actual", datos.getInt("jornada_actual"))
                .put("jornadas", jornadas)
                .put("indices_extra_clasificaciones", indices);
    }

    private JSONObject jornada(int numero) throws JSONException {
        JSONArray jornadas = datos.getJSONArray("jornadas");
        if (numero < 1 || numero > jornadas.length()) return null;
        JSONArray fuente = jornadas.getJSONObject(numero - 1).getJSONArray("partidos");
        JSONArray partidos = new JSONArray();
        for (int i = 0; i < fuente.length(); i++) {
            partidos.put(partido(fuente.getJSONObject(i)));
        }
        return new JSONObject().put("partidos", partidos);
    }

    /** A match as the rounds list sends it: team names and crests in place of the team keys. */
    private JSONObject partido(JSONObject m) throws JSONException {
        JSONObject local = equipo(m.getString("local"));
        JSONObject visitante = equipo(m.getString("visitante"));
        return new JSONObject()
                .put("id_partido", m.getInt("id_partido"))
                .put("local", local.getString("nombre"))
                .put("visitante", visitante.getString("nombre"))
                .put("escudo_local", local.getString("escudo"))
                .put("escudo_visitante", visitante.getString("escudo"))
                .put("resultado", m.getString("resultado"))
                .put("fecha", m.getString("fecha"))
                .put("hora", m.getString("hora"))
                .put("estado", m.getString("estado"))
                .put("canales", m.optString("canales"));
    }

    private JSONObject equipo(String clave) throws JSONException {
        return datos.getJSONObject("equipos").getJSONObject(clave);
    }

    private JSONObject detalle(int idPartido, String tipo) throws JSONException {
        JSONArray jornadas = datos.getJSONArray("jornadas");
        for (int j = 0; j < jornadas.length(); j++) {
            JSONArray partidos = jornadas.getJSONObject(j).getJSONArray("partidos");
            for (int i = 0; i < partidos.length(); i++) {
                JSONObject m = partidos.getJSONObject(i);
                if (m.getInt("id_partido") != idPartido) continue;
                JSONObject extra = datos.getJSONObject("detalles").optJSONObject(String.valueOf(idPartido));
                if (extra == null) extra = new JSONObject();
                JSONArray eventos = extra.optJSONArray("eventos");
                if (eventos == null) eventos = new JSONArray();
                JSONObject detalles = partido(m)
                        .put("jornada", j + 1)
                        .put("minuto_actual", extra.optString("minuto_actual"))
                        .put("estadio", extra.optString("estadio"))
                        .put("foto_estadio", extra.optString("foto_estadio"))
                        .put("hay_eventos", eventos.length() > 0 ? 1 : 0);
                JSONObject respuesta = new JSONObject().put("detalles_partido", detalles);
                if ("informacion".equals(tipo)) {
                    for (String campo : new String[]{"capacidad_estadio", "entrenador_local", "entrenador_visitante",
                            "arbitro", "racha_local", "racha_visitante", "pronostico"}) {
                        detalles.put(campo, extra.optString(campo));
                    }
                } else if ("eventos".equals(tipo)) {
                    respuesta.put("eventos", eventos);
                } else if ("alineaciones".equals(tipo)) {
                    JSONObject alineaciones = extra.optJSONObject("alineaciones");
                    if (alineaciones == null) {
                        alineaciones = new JSONObject().put("jugadores_local", new JSONArray()).put("jugadores_visitante", new JSONArray());
                    }
                    respuesta.put("alineaciones", alineaciones);
                }
                return respuesta;
            }
        }
        return null;
    }

    /**
     * Table X computed from the finished matches between its teams: sorted by points, then goal
     * difference, then goals for (then name). Columns: color (from the table's zones, before the
     * position), position (campo 11), escudo, equipo, Pts., pj, pg, pe, pp, af, ec, dg.
     */
    private JSONObject clasificacion(String indice) throws JSONException {
        JSONArray tablas = datos.getJSONArray("clasificaciones");
        JSONObject tabla = null;
        for (int i = 0; i < tablas.length(); i++) {
            if (tablas.getJSONObject(i).getString("indice").equals(indice)) tabla = tablas.getJSONObject(i);
        }
        if (tabla == null) return null;

        final Map<String, int[]> stats = new HashMap<String, int[]>(); // pj, pg, pe, pp, af, ec
        JSONArray miembros = tabla.getJSONArray("equipos");
        for (int i = 0; i < miembros.length(); i++) stats.put(miembros.getString(i), new int[6]);
        JSONArray jornadas = datos.getJSONArray("jornadas");
        for (int j = 0; j < jornadas.length(); j++) {
            JSONArray partidos = jornadas.getJSONObject(j).getJSONArray("partidos");
            for (int i = 0; i < partidos.length(); i++) {
                JSONObject m = partidos.getJSONObject(i);
                int[] l = stats.get(m.getString("local"));
                int[] v = stats.get(m.getString("visitante"));
                if (l == null || v == null || !m.getString("estado").equals("Fin.")) continue;
                String[] goles = m.getString("resultado").split("-");
                int gl = Integer.parseInt(goles[0].trim());
                int gv = Integer.parseInt(goles[1].trim());
                sumar(l, gl, gv);
                sumar(v, gv, gl);
            }
        }
        final Map<String, String> nombres = new HashMap<String, String>();
        for (String clave : stats.keySet()) nombres.put(clave, equipo(clave).getString("nombre"));
        List<String> orden = new ArrayList<String>(stats.keySet());
        Collections.sort(orden, (a, b) -> {
            int[] x = stats.get(a), y = stats.get(b);
            if (puntos(x) != puntos(y)) return puntos(y) - puntos(x);
            if (x[4] - x[5] != y[4] - y[5]) return (y[4] - y[5]) - (x[4] - x[5]);
            if (x[4] != y[4]) return y[4] - x[4];
            return nombres.get(a).compareTo(nombres.get(b));
        });

        String[] columnas = {"color", "#", "escudo", "equipo", "Pts.", "pj", "pg", "pe", "pp", "af", "ec", "dg"};
        int[] indices = {1, 11, 2, 3, 4, 5, 6, 7, 8, 9, 10, 12};
        JSONArray campos = new JSONArray();
        for (int i = 0; i < columnas.length; i++) {
            campos.put(new JSONObject().put("indice", indices[i]).put("nombre", columnas[i]));
        }
        JSONArray valores = new JSONArray();
        for (int pos = 1; pos <= orden.size(); pos++) {
            String clave = orden.get(pos - 1);
            int[] s = stats.get(clave);
            String[] fila = {color(tabla.getJSONArray("zonas"), pos), String.valueOf(pos), equipo(clave).getString("escudo"),
                    nombres.get(clave), String.valueOf(puntos(s)), String.valueOf(s[0]), String.valueOf(s[1]),
                    String.valueOf(s[2]), String.valueOf(s[3]), String.valueOf(s[4]), String.valueOf(s[5]),
                    String.valueOf(s[4] - s[5])};
            JSONObject row = new JSONObject();
            for (int i = 0; i < fila.length; i++) row.put(String.valueOf(indices[i]), fila[i]);
            valores.put(row);
        }
        return new JSONObject().put(indice, new JSONObject().put("campos", campos).put("valores", valores));
    }

    private static void sumar(int[] s, int favor, int contra) {
        s[0]++;
        s[favor > contra ? 1 : favor == contra ? 2 : 3]++;
        s[4] += favor;
        s[5] += contra;
    }

    private static int puntos(int[] s) {
        return 3 * s[1] + s[2];
    }

    private static String color(JSONArray zonas, int pos) throws JSONException {
        for (int i = 0; i < zonas.length(); i++) {
            JSONObject z = zonas.getJSONObject(i);
            if (pos >= z.getInt("desde") && pos <= z.getInt("hasta")) return z.getString("color");
        }
        return "";
    }
}
