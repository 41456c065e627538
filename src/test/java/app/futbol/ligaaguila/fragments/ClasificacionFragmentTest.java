/*
 * Opens the standings through MainActivity's menu, against the sample league server that
 * Pruebas.Liga starts and stops around each test, and checks the tables the server builds. It
 * checks that there is one ViewPager with a tab per table, the header and the row order, and the
 * circle colour for each zone. It also checks that refreshing rebuilds the pager without losing
 * the selected tab or starting new Volley threads. Loading is asynchronous, so each check waits
 * through Pruebas.esperar.
 */
package app.futbol.ligaaguila.fragments;

import static app.futbol.ligaaguila.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.futbol.ligaaguila.Pruebas;
import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.views.MainActivity;

import com.android.volley.NetworkDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClasificacionFragmentTest {

    @Rule
    public final Pruebas.Liga liga = new Pruebas.Liga();
    /**
     * Kept so that recargarMantieneLaPestana can click refresh on the same activity that opened
     * the standings.
     */
    private MainActivity main;

    private Fragment clasificacion() {
        // setup runs create, start and resume, so the results section is shown first and the menu
        // then swaps in the standings.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_clasificacion);
        // Lets the replace transaction commit before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.contenido);
    }

    private static List<ViewPager> pagers(Fragment f) {
        List<ViewPager> lista = new ArrayList<ViewPager>();
        // Only ViewPager children are collected, because the container also holds the tab
        // indicator next to the pager.
        ViewGroup contenedor = (ViewGroup) f.getView().findViewById(R.id.contenedor);
        for (int i = 0; i < contenedor.getChildCount(); i++) {
            if (contenedor.getChildAt(i) instanceof ViewPager) lista.add((ViewPager) contenedor.getChildAt(i));
        }
        return lista;
    }

    /** The table of tab indice once its rows are in. */
    private static TableLayout tabla(final Fragment f, final String indice) throws Exception {
        // A one-slot array, because the lambda can only capture effectively final locals.
        final TableLayout[] tabla = new TableLayout[1];
        esperar(() -> {
            // The child fragment list can be null before any page fragment has been added.
            if (f.getChildFragmentManager().getFragments() == null) return false;
            for (Fragment hijo : f.getChildFragmentManager().getFragments()) {
                // Page fragments are matched by their "indice" argument, and only those with a
                // view have a table to read.
                if (hijo != null && hijo.getView() != null && indice.equals(hijo.getArguments().getString("indice"))) {
                    tabla[0] = (TableLayout) hijo.getView().findViewById(R.id.tabla);
                }
            }
            // More than one row means the header plus at least one team row has been added.
            return tabla[0] != null && tabla[0].getChildCount() > 1;
        });
        return tabla[0];
    }

    private static String celda(TableLayout tabla, int fila, int columna) {
        return ((TextView) ((TableRow) tabla.getChildAt(fila)).getChildAt(columna)).getText().toString();
    }

    private static int circulo(TableLayout tabla, int fila) {
        TextView posicion = (TextView) ((TableRow) tabla.getChildAt(fila)).getChildAt(0);
        return ((GradientDrawable) posicion.getBackground()).getColor().getDefaultColor();
    }

    @Test
    public void tablasCalculadasPorElServidor() throws Exception {
        Fragment f = clasificacion();
        esperar(() -> pagers(f).size() == 1);
        ViewPager pager = pagers(f).get(0);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("TODOS CONTRA TODOS", pager.getAdapter().getPageTitle(0).toString());

        TableLayout todos = tabla(f, "todos");
        // The header plus six teams.
        assertEquals(7, todos.getChildCount());
        String[] cabecera = {"#", "", "Equipo", "Pts", "PJ", "PG", "PE", "PP", "GF", "GC", "DG"};
        for (int i = 0; i < cabecera.length; i++) assertEquals(cabecera[i], celda(todos, 0, i));
        // Junior 3-1 and Atl. Nacional 2-1 level on points; the goal difference decides.
        String[] junior = {"1", null, "Junior", "3", "1", "1", "0", "0", "3", "1", "2"};
        // Null entries skip column 1, which holds the crest image and is checked on the next line.
        for (int i = 0; i < junior.length; i++) if (junior[i] != null) assertEquals(junior[i], celda(todos, 1, i));
        assertTrue(((TableRow) todos.getChildAt(1)).getChildAt(1) instanceof ImageView);
        assertEquals("Atl. Nacional", celda(todos, 2, 2));
        assertEquals("Deportivo Cali", celda(todos, 6, 2));
        // Points are drawn darker than the other numbers.
        assertEquals(0xff333333, ((TextView) ((TableRow) todos.getChildAt(1)).getChildAt(3)).getCurrentTextColor());
        assertEquals(0xff666666, ((TextView) ((TableRow) todos.getChildAt(1)).getChildAt(4)).getCurrentTextColor());

        TableLayout grupo = tabla(f, "grupo_a");
        // The header plus three teams; the second of those teams has played no match.
        assertEquals(4, grupo.getChildCount());
        assertEquals("Atl. Nacional", celda(grupo, 1, 2));
        assertEquals("Santa Fe", celda(grupo, 2, 2));
        assertEquals("0", celda(grupo, 2, 4));
    }

    @Test
    public void colorDelCirculoSegunLaZona() throws Exception {
        JSONArray zonas = new JSONArray();
        String[] colores = {"verde", "verdeclaro", "azul", "naranja", "rojo", "morado"};
        for (int i = 0; i < colores.length; i++) {
            // Each zone covers a single position, so row i + 1 should get colores[i].
            zonas.put(new JSONObject().put("desde", i + 1).put("hasta", i + 1).put("color", colores[i]));
        }
        // Changed before the screen opens, so the very first standings response already carries
        // the zones.
        liga.datos.getJSONArray("clasificaciones").getJSONObject(0).put("zonas", zonas);
        TableLayout todos = tabla(clasificacion(), "todos");
        int[] esperados = {0xff2e9e44, 0xff8bc34a, 0xff1e6fd0, 0xfff08c00, 0xffd32f2f, 0xff9e9e9e};
        for (int i = 0; i < esperados.length; i++) assertEquals(esperados[i], circulo(todos, i + 1));
    }

    private static long hilosDeVolley() {
        // Another started RequestQueue would add its own dispatcher threads and raise this count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void recargarMantieneLaPestana() throws Exception {
        Fragment f = clasificacion();
        // Two "indice=" requests, one per table, must have arrived before the first load counts as
        // done.
        esperar(() -> pagers(f).size() == 1 && liga.peticiones("indice=") == 2);
        final ViewPager anterior = pagers(f).get(0);
        // Selects the second tab so the refresh can be checked for keeping it.
        anterior.setCurrentItem(1);
        int vistas = ((ViewGroup) f.getView().findViewById(R.id.contenedor)).getChildCount();
        long hilos = hilosDeVolley();
        shadowOf(main).clickMenuItem(R.id.menu_recargar);
        // A different pager instance and two more table requests, four in all, mark the reload as
        // finished.
        esperar(() -> pagers(f).size() == 1 && pagers(f).get(0) != anterior && liga.peticiones("indice=") == 4);
        // The new indicator and pager take the old pair's place, and the tables reuse the screen's queue.
        assertEquals(vistas, ((ViewGroup) f.getView().findViewById(R.id.contenedor)).getChildCount());
        assertEquals(hilos, hilosDeVolley());
        assertEquals(1, pagers(f).get(0).getCurrentItem());
        assertEquals("GRUPO A", pagers(f).get(0).getAdapter().getPageTitle(1).toString());
    }
}
