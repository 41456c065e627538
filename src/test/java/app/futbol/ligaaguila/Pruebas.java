package app.futbol.ligaaguila;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import stubs.servidor.ServidorDatos;

/**
 * Shared by the tests: waits for what the app's background threads (Volley, AsyncTask, Picasso)
 * hand to the main looper, reads a view's text and runs the stand-in server.
 */
public final class Pruebas {

    private Pruebas() {
    }

    /**
     * Polls condicion until it holds, letting the main looper run whatever background threads have
     * posted. Fails after 15 seconds.
     */
    public static void esperar(Callable<Boolean> condicion) throws Exception {
        long fin = System.currentTimeMillis() + 15000;
        while (!condicion.call()) {
            if (System.currentTimeMillis() > fin) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post their results.
            Thread.sleep(20);
        }
        // A last idle runs tasks posted by the step that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the TextView id inside v. */
    public static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The stand-in data server with the sample league (changeable through datos), around each test. */
    public static class Liga extends ExternalResource {
        public JSONObject datos;
        public ServidorDatos servidor;

        @Override
        protected void before() throws Throwable {
            // Fresh sample data for every test, so one test's edits to datos never reach another.
            // A test must edit datos before the screen requests it.
            datos = ServidorDatos.datosDeEjemplo();
            servidor = new ServidorDatos(datos).iniciar();
        }

        @Override
        protected void after() {
            servidor.detener();
        }

        /**
         * Counts recorded requests whose text contains parte. A request containing it twice still
         * counts once.
         */
        public int peticiones(String parte) {
            int n = 0;
            for (String p : servidor.peticiones()) if (p.contains(parte)) n++;
            return n;
        }
    }
}
