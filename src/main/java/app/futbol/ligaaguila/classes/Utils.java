/*
 * Shared helpers: endpoint URL constants built by joining APP_NAME into query strings, a
 * normaliser that turns display names into lowercase ASCII-like keys, and a thread-safe counter
 * that hands out view ids below the build-time id range.
 */
package app.futbol.ligaaguila.classes;

import android.graphics.Color;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class Utils {
    public static final String APP_NAME = "app_aguila";

    /**
     * Built once when the class loads. JSON_URL_JORNADA, URL_PARTIDO and URL_CLASIFICACION end in
     * '=', so callers must append the round, match id or index.
     */
    public static final String JSON_GLOBAL = "http://www.ligas-data.example/auto/getJSonFutbol.php?app=" + Utils.APP_NAME + "&global";

    public static final String URL_ALERTAS = "http://www.ligas-data.example/auto/recogeDatos.php";

    public static final String TAG = APP_NAME;
    public static final String SENDER_ID = "YOUR_SENDER_ID";

    public static final String JSON_URL_JORNADA = "http://www.ligas-data.example/auto/getJSonFutbol.php?app=" + Utils.APP_NAME + "&zona=competicion&liga=2&jornada=";


    public static final String JSON_URL_JORNADAS = "http://www.ligas-data.example/auto/getJSonFutbol.php?app=" + Utils.APP_NAME + "&zona=competicion&liga=2";
    public static final String JSON_BASE = "http://www.ligas-data.example/auto/getJSonFutbol.php?app=" + Utils.APP_NAME;
    public static final String URL_PARTIDO = "http://www.ligas-data.example/auto/getJSonFutbol.php?app=" + Utils.APP_NAME + "&zona=detalle&id_partido=";
    public static final String URL_CLASIFICACION = "http://www.ligas-data.example/auto/getJSonFutbol.php?app=" + Utils.APP_NAME + "&zona=competicion&liga=2&indice=";
    /**
     * Both are prefixes; the app package id is appended to open its store page.
     */
    public static final String MARKET_URL = "market://details?id=";
    public static final String MARKET_URL_2 = "http://play.google.com/store/apps/details?id=";
    public static final int COLOR_FONDO_ACTIONBAR = Color.parseColor("#eda32e");//Color por defecto.


    /**
     * Lowercases with Locale.US, removes all whitespace and dots, turns '+' into "plus", then
     * replaces lowercase accented vowels and ñ. Because lowercasing runs first, capitals are
     * covered too: "Atlético Nacional" becomes "atlético nacional", then "atléticonacional", then
     * "atleticonacional". A null input throws NullPointerException.
     */
    public static String quitarCaracteresRaros(String res) {

        String resultado = res.toLowerCase(Locale.US);
        resultado = resultado.replaceAll("\\s+", "");
        resultado = resultado.replaceAll("\\.", "");
        resultado = resultado.replaceAll("\\+", "plus");
        resultado = resultado.replace('á', 'a');
        resultado = resultado.replace('é', 'e');
        resultado = resultado.replace('í', 'i');
        resultado = resultado.replace('ó', 'o');
        resultado = resultado.replace('ú', 'u');
        resultado = resultado.replace('ñ', 'n');
        return resultado;
    }

    /**
     * Process-wide counter shared by all threads; it starts at 1 so 0 is never handed out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link android.view.View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Retries until compareAndSet succeeds, so two threads racing on the same value cannot
        // both return it. At 0x00FFFFFF that value is returned and the counter is reset to 1.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}
