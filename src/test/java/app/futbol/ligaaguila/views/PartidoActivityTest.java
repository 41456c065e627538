/*
 * Robolectric tests of the match screen. Each test opens PartidoActivity directly with the extras
 * id_partido, estado and deAlerta, then checks its header, tabs and alert toggle against the Liga
 * rule's sample matches. abrir keeps the controller and the activity in fields, so atras can press
 * the screen's own back view and then drive the lifecycle to destroy, and salir does the same for
 * any screen a test leaves open. pestanas waits for the tab pager and pestana for a tab's loaded
 * view. textos flattens visible text in layout order so whole screens compare as lists.
 */
package app.futbol.ligaaguila.views;

import static app.futbol.ligaaguila.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.futbol.ligaaguila.Pruebas;
import app.futbol.ligaaguila.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PartidoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final Pruebas.Liga liga = new Pruebas.Liga();
    /**
     * Still points at the last screen after atras, so tests can check isFinishing and the texts of
     * a closed screen.
     */
    private PartidoActivity partido;
    /**
     * Null when no screen is open; salir uses this to skip tests that already closed theirs.
     */
    private ActivityController<PartidoActivity> pantalla;

    @After
    public void salir() {
        if (pantalla != null) atras();
    }

    /** The back button, then the stop and destroy that Android gives the finished screen. */
    private void atras() {
        // The click lets the activity finish itself, but Robolectric does not run the rest of the
        // lifecycle on its own, so the controller drives pause, stop and destroy.
        partido.findViewById(R.id.atras).performClick();
        pantalla.pause().stop().destroy();
        pantalla = null;
    }

    /**
     * With deAlerta true, back also starts MainActivity (see
     * atrasVuelveAMainSoloDesdeUnaNotificacion).
     */
    private PartidoActivity abrir(int id, String estado, boolean deAlerta) {
        Intent intent = new Intent(app, PartidoActivity.class)
                .putExtra("id_partido", id).putExtra("estado", estado).putExtra("deAlerta", deAlerta);
        pantalla = Robolectric.buildActivity(PartidoActivity.class, intent).setup();
        partido = pantalla.get();
        return partido;
    }

    private ViewPager pestanas() throws Exception {
        final ViewGroup contenedor = (ViewGroup) partido.findViewById(R.id.contenedorAbajo);
        // The wait only checks that the container has some child; child 1 is then read as the
        // pager.
        esperar(() -> contenedor.getChildCount() > 0);
        return (ViewPager) contenedor.getChildAt(1);
    }

    /** The tab's view once its data has replaced the progress bar. */
    private View pestana(final Class<?> clase) throws Exception {
        // A one-element array so the lambda can hand the found view out.
        final View[] vista = new View[1];
        esperar(() -> {
            // getFragments holds the tab fragments the pager has created so far; a tab not yet
            // created has no view, so polling goes on.
            for (Fragment f : partido.getSupportFragmentManager().getFragments()) {
                if (clase.isInstance(f) && f.getView() != null) vista[0] = f.getView();
            }
            // cargando turning GONE marks that the tab's data has replaced the progress bar.
            return vista[0] != null && vista[0].findViewById(R.id.cargando).getVisibility() == View.GONE;
        });
        return vista[0];
    }

    /**
     * Depth-first in child order, so the list reads in layout order; a non-VISIBLE group drops its
     * whole subtree, and a visible empty TextView still adds "".
     */
    static List<String> textos(View v) {
        List<String> textos = new ArrayList<String>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) textos.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos.addAll(textos(((ViewGroup) v).getChildAt(i)));
        }
        return textos;
    }

    private String texto(int id) {
        return ((TextView) partido.findViewById(id)).getText().toString();
    }

    @Test
    public void eventosAlLadoDeSuEquipoYRecarga() throws Exception {
        // Live match 201 has three tabs, with events first.
        abrir(201, "En juego", false);
        ViewPager pager = pestanas();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Eventos", pager.getAdapter().getPageTitle(0).toString());
        View eventos = pestana(PartidoActivity.EventosFragment.class);
        assertEquals(List.of("INICIO DEL PARTIDO", "12'", "R. Cuesta"), textos(eventos.findViewById(R.id.contenedorEventos)));

        // The count of 2 includes the first load, so the reload adds exactly one events request.
        partido.findViewById(R.id.recargar).performClick();
        esperar(() -> liga.peticiones("tipo=eventos") == 2);
        atras();

        // Finished match 101 has seven event rows; row 3 holds two names joined by \r\n, and row 6
        // is the closing marker.
        abrir(101, "Fin.", false);
        pestanas();
        ViewGroup filas = (ViewGroup) pestana(PartidoActivity.EventosFragment.class).findViewById(R.id.contenedorEventos);
        assertEquals(7, filas.getChildCount());
        assertEquals(List.of("A. Ruiz\r\nL. Mora", "60'"), textos(filas.getChildAt(3)));
        assertEquals(List.of("FIN DEL PARTIDO"), textos(filas.getChildAt(6)));
    }

    @Test
    public void informacionConGuionesYLineasOcultas() throws Exception {
        abrir(101, "Fin.", false);
        // Tab 1 is information; selecting it makes the pager create that fragment, which pestana
        // then waits for.
        pestanas().setCurrentItem(1);
        assertEquals(List.of("Árbitro: Wilmar Roldán", "TV: Win Sports", "Estadio: Atanasio Girardot", "Capacidad: 40,043",
                "Entrenador local: Juan Carlos Osorio", "Entrenador visitante: Miguel Ángel Russo"),
                textos(pestana(PartidoActivity.InformacionFragment.class).findViewById(R.id.contenedorInformacion)));
        atras();

        // Match 202, with an empty status, has only two tabs; missing values show as "-" and the
        // referee and TV lines are hidden.
        abrir(202, "", false);
        ViewPager pager = pestanas();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(List.of("Estadio: -", "Capacidad: -", "Entrenador local: -", "Entrenador visitante: -"),
                textos(pestana(PartidoActivity.InformacionFragment.class).findViewById(R.id.contenedorInformacion)));
    }

    @Test
    public void alineacionesTitularesYSuplentesLadoALado() throws Exception {
        abrir(101, "Fin.", false);
        // Tab 2 holds the lineups: each player adds a name and then a position, under the
        // TITULARES and SUPLENTES headings.
        pestanas().setCurrentItem(2);
        View alineaciones = pestana(PartidoActivity.AlineacionFragment.class);
        assertEquals(List.of("TITULARES", "F. Armani", "Portero", "C. Vargas", "Portero", "J. Pérez", "Delantero",
                "C. Gómez", "Medio", "M. Torres", "Medio", "SUPLENTES", "S. Ospina", "Defensa", "D. Castro", "Delantero",
                "L. Mora", "Delantero"), textos(alineaciones.findViewById(R.id.contenedorJugadores)));
        atras();

        abrir(201, "En juego", false);
        pestanas().setCurrentItem(2);
        alineaciones = pestana(PartidoActivity.AlineacionFragment.class);
        // Match 201 has no lineups, so the whole tab shows only the no_alineaciones text.
        assertEquals(List.of(app.getString(R.string.no_alineaciones)), textos(alineaciones));
        atras();

        // No substitutes listed for the home side: the visitors' still show.
        liga.datos.getJSONObject("detalles").getJSONObject("101").getJSONObject("alineaciones").getJSONArray("jugadores_local").remove(3);
        abrir(101, "Fin.", false);
        pestanas().setCurrentItem(2);
        assertEquals(List.of("TITULARES", "F. Armani", "Portero", "C. Vargas", "Portero", "J. Pérez", "Delantero",
                "C. Gómez", "Medio", "M. Torres", "Medio", "SUPLENTES", "D. Castro", "Delantero", "L. Mora", "Delantero"),
                textos(pestana(PartidoActivity.AlineacionFragment.class).findViewById(R.id.contenedorJugadores)));
    }

    @Test
    public void otroPartidoSinPasarPorAtrasCargaSusPestanas() throws Exception {
        abrir(101, "Fin.", false);
        // Waiting for the events tab makes sure the first match had fully loaded before it is
        // left.
        pestana(PartidoActivity.EventosFragment.class);
        // Left with home, not back; the next match opened is 201.
        pantalla.pause().stop();
        // The new screen must show match 201's own events rather than what the stopped screen
        // held.
        abrir(201, "En juego", false);
        assertEquals(List.of("INICIO DEL PARTIDO", "12'", "R. Cuesta"),
                textos(pestana(PartidoActivity.EventosFragment.class).findViewById(R.id.contenedorEventos)));
    }

    @Test
    public void cabeceraSegunElEstado() throws Exception {
        // Match 103 gets minuto_actual "Desc.", which the header shows as DESCANSO even though its
        // status is "Fin.".
        liga.datos.getJSONObject("detalles").put("103", new JSONObject().put("minuto_actual", "Desc."));
        // Each case is id, status, expected hora text and expected dia text: a finished match
        // shows the score and FIN, a live one the score and minute, and one not yet started a time
        // and a date.
        String[][] casos = {{"101", "Fin.", "2 - 1", "FIN"}, {"201", "En juego", "1 - 0", "67'"},
                {"103", "Fin.", "3 - 1", "DESCANSO"}, {"202", "", "17:00", "2/15/26"}};
        for (final String[] caso : casos) {
            abrir(Integer.parseInt(caso[0]), caso[1], false);
            // The team names arrive with the match data, so an empty name means the header is not
            // filled yet.
            esperar(() -> !texto(R.id.equipoLocal).isEmpty());
            assertEquals(caso[2], texto(R.id.hora));
            assertEquals(caso[3], texto(R.id.dia));
            atras();
        }
        // partido still refers to the last, closed screen (match 202), whose views can still be
        // read.
        assertEquals("Ind. Medellín", texto(R.id.equipoLocal));
        assertEquals("Junior", texto(R.id.equipoVisitante));
    }

    @Test
    public void atrasVuelveAMainSoloDesdeUnaNotificacion() throws Exception {
        // Opened from a notification, back must finish the screen and start MainActivity.
        abrir(201, "comenzado", true);
        atras();
        assertTrue(partido.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(partido).getNextStartedActivity().getComponent().getClassName());
        abrir(201, "comenzado", false);
        atras();
        assertTrue(partido.isFinishing());
        // Opened normally, back only finishes it.
        assertNull(shadowOf(partido).getNextStartedActivity());
    }

    /**
     * Stores registration id stub-1 in the same file MainActivity's registration writes; commit is
     * synchronous, so the id is in place before abrir.
     */
    private SharedPreferences registrado() {
        SharedPreferences prefs = app.getSharedPreferences("app.futbol.ligaaguila.regid", Context.MODE_PRIVATE);
        prefs.edit().putString(PartidoActivity.PROPERTY_REG_ID, "stub-1").commit();
        return prefs;
    }

    @Test
    public void alertasSeActivanYDesactivanEnElServidor() throws Exception {
        SharedPreferences prefs = registrado();
        abrir(201, "En juego", false);
        final TextView alertas = (TextView) partido.findViewById(R.id.alertas);
        final String off = app.getString(R.string.fa_alertas_off), on = app.getString(R.string.fa_alertas_on);
        // Alerts start off, since no partido-201 flag is stored.
        assertEquals(off, alertas.getText().toString());

        alertas.performClick();
        // Waiting for both the enabled state and the new label avoids reading the toggle
        // mid-request.
        esperar(() -> alertas.isEnabled() && alertas.getText().toString().equals(on));
        // The server keys the alert by registration id and the topic "partido-" plus the match id;
        // the same key is stored as a boolean preference.
        assertTrue(liga.servidor.alertaActiva("stub-1", "partido-201"));
        assertTrue(prefs.getBoolean("partido-201", false));

        alertas.performClick();
        esperar(() -> alertas.isEnabled() && alertas.getText().toString().equals(off));
        assertFalse(liga.servidor.alertaActiva("stub-1", "partido-201"));
        // With a default of true, this passes only if false is stored, not if the key was removed.
        assertFalse(prefs.getBoolean("partido-201", true));
    }

    @Test
    public void alertaSinServidorAvisaYNoCambia() throws Exception {
        SharedPreferences prefs = registrado();
        // With the server stopped, the click's request fails; the toast plus the re-enabled toggle
        // mark the end of the attempt.
        liga.servidor.detener();
        abrir(201, "En juego", false);
        final TextView alertas = (TextView) partido.findViewById(R.id.alertas);
        alertas.performClick();
        esperar(() -> ShadowToast.showedToast(app.getString(R.string.error_alertas)) && alertas.isEnabled());
        assertEquals(app.getString(R.string.fa_alertas_off), alertas.getText().toString());
        // Default true: passes only if false is stored under partido-201.
        assertFalse(prefs.getBoolean("partido-201", true));
    }

    @Test
    public void partidoTerminadoSinRecargarNiAlertas() throws Exception {
        registrado();
        abrir(101, "Fin.", false);
        // A finished match leaves both views blank and without click listeners, even with a
        // registration id stored.
        for (int id : new int[]{R.id.recargar, R.id.alertas}) {
            assertEquals("", texto(id));
            assertFalse(partido.findViewById(id).hasOnClickListeners());
        }
    }
}
