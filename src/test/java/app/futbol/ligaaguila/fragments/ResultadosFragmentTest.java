/*
 * Drives the results section of MainActivity against the sample league server. A round page groups
 * its matches by day with the kick-off in Bogotá time, and tapping a match starts PartidoActivity
 * with its id and status. A round without matches shows the empty message, and days sent out of
 * order are listed by date. Leaving the screen while requests are held back must still end with
 * the data shown after returning.
 */
package app.futbol.ligaaguila.fragments;

import static app.futbol.ligaaguila.Pruebas.esperar;
import static app.futbol.ligaaguila.Pruebas.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.futbol.ligaaguila.Pruebas;
import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.views.MainActivity;
import app.futbol.ligaaguila.views.PartidoActivity;

import java.util.TimeZone;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ResultadosFragmentTest {

    @Rule
    public final Pruebas.Liga liga = new Pruebas.Liga();
    /**
     * Read before bogota() changes the default, so zona() can restore it.
     */
    private final TimeZone zona = TimeZone.getDefault();

    @Before
    public void bogota() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));
    }

    @After
    public void zona() {
        TimeZone.setDefault(zona);
    }

    /** The page of round posicion (from 0) once its matches have been shown. */
    private View pagina(MainActivity main, final int posicion) throws Exception {
        // The results fragment that MainActivity places in the container on first creation.
        final Fragment resultados = main.getSupportFragmentManager().findFragmentById(R.id.contenido);
        final View[] vista = new View[1];
        esperar(() -> {
            if (resultados.getChildFragmentManager().getFragments() == null) return false;
            for (Fragment f : resultados.getChildFragmentManager().getFragments()) {
                // Each page fragment carries its round position as the "posicion" argument.
                if (f != null && f.getArguments().getInt("posicion") == posicion && f.getView() != null) vista[0] = f.getView();
            }
            // The page counts as loaded when either the list or the empty message is visible,
            // since a round may have no matches.
            return vista[0] != null && (vista[0].findViewById(R.id.lista).getVisibility() == View.VISIBLE
                    || vista[0].findViewById(R.id.noResults).getVisibility() == View.VISIBLE);
        });
        return vista[0];
    }

    @Test
    public void jornadaActualAgrupadaPorDiaYAbrePartido() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView lista = (ExpandableListView) pagina(main, 1).findViewById(R.id.lista);
        ExpandableListAdapter adapter = lista.getExpandableListAdapter();

        assertEquals(2, adapter.getGroupCount());
        // Both day groups start expanded.
        assertTrue(lista.isGroupExpanded(0) && lista.isGroupExpanded(1));
        assertEquals("Saturday, 14 Feb 2026", texto(adapter.getGroupView(0, true, null, lista), R.id.texto));
        assertEquals("Sunday, 15 Feb 2026", texto(adapter.getGroupView(1, true, null, lista), R.id.texto));

        View jugado = adapter.getChildView(0, 0, false, null, lista);
        assertEquals("Millonarios", texto(jugado, R.id.equipoLocal));
        assertEquals("Santa Fe", texto(jugado, R.id.equipoVisitante));
        assertEquals("1 - 0", texto(jugado, R.id.resultado));
        assertEquals("13:30", texto(jugado, R.id.textoHora));
        View sinJugar = adapter.getChildView(1, 1, true, null, lista);
        assertEquals("Deportivo Cali", texto(sinJugar, R.id.equipoLocal));
        assertEquals("vs", texto(sinJugar, R.id.resultado));
        assertEquals("14:00", texto(sinJugar, R.id.textoHora));

        // performItemClick takes a flat list position, so the packed position of group 1, child 1
        // is converted first.
        int posicion = lista.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1));
        lista.performItemClick(sinJugar, posicion, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PartidoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(203, intent.getIntExtra("id_partido", 0));
        // A match not yet played is passed on with an empty status.
        assertEquals("", intent.getStringExtra("estado"));
    }

    @Test
    public void jornadaSinPartidosEnSuPropiaPagina() throws Exception {
        liga.datos.put("jornada_actual", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 2 shows the no_results text, while page 0 below shows its list and hides the
        // message.
        TextView vacia = (TextView) pagina(main, 2).findViewById(R.id.noResults);
        assertEquals(View.VISIBLE, vacia.getVisibility());
        assertEquals(main.getString(R.string.no_results), vacia.getText().toString());
        View jugada = pagina(main, 0);
        assertEquals(View.GONE, jugada.findViewById(R.id.noResults).getVisibility());
        assertEquals(View.VISIBLE, jugada.findViewById(R.id.lista).getVisibility());
    }

    @Test
    public void diasFueraDeOrdenSeMuestranPorFechaYAbrenElPartidoTocado() throws Exception {
        JSONArray enviados = liga.datos.getJSONArray("jornadas").getJSONObject(1).getJSONArray("partidos");
        // Moves the round's first match to the end of the list the server sends, so the days
        // arrive out of order.
        enviados.put(enviados.remove(0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView lista = (ExpandableListView) pagina(main, 1).findViewById(R.id.lista);
        View primero = lista.getExpandableListAdapter().getChildView(0, 0, false, null, lista);
        // The adapter orders the days by date, so the first child is still the match that was
        // originally first.
        assertEquals("Millonarios", texto(primero, R.id.equipoLocal));

        // The click must resolve to the match at the sorted position, id 201, and not to the one
        // that is now first in the server's list.
        lista.performItemClick(primero, lista.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        assertEquals(201, shadowOf(main).getNextStartedActivity().getIntExtra("id_partido", 0));
    }

    @Test
    public void volverAntesDeQueLleguenLosDatosLosPideOtraVez() throws Exception {
        // Left (home) while the rounds list loads, and again while the rounds' matches load.
        liga.servidor.retener("liga=2&lang=");
        // retener holds back any request containing the given text until soltar releases it; here
        // the rounds list stays pending while the activity is stopped.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> liga.peticiones("liga=2&lang=") == 1);
        // The held request is released only after the stop, so its answer arrives while the screen
        // is not visible.
        main.pause().stop();
        liga.servidor.soltar();
        liga.servidor.retener("jornada=");
        main.restart().resume();
        // Three round requests are held this time, one per round page.
        esperar(() -> liga.peticiones("jornada=") == 3);
        main.pause().stop();
        liga.servidor.soltar();
        main.restart().resume();
        // After the second return the page must still show its matches, which means it asked
        // again. A null parent is enough to inflate the child row and read its text.
        assertEquals("Millonarios", texto(((ExpandableListView) pagina(main.get(), 1).findViewById(R.id.lista))
                .getExpandableListAdapter().getChildView(0, 0, false, null, null), R.id.equipoLocal));
    }
}
