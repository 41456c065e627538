/*
 * Checks how CalendarioAdapter, EliminatoriaAdapter and ExpandableCalendarioAdapter fill a match
 * row. This covers the team names, the score or "vs" when there is none, and the kick-off
 * converted to the device time zone. Knockout rows also get the short date, the aggregate in
 * brackets and alternating backgrounds. The default time zone is set to Bogotá before each test
 * and restored after it, because the hour shown depends on it.
 */
package app.futbol.ligaaguila.adapters;

import static app.futbol.ligaaguila.Pruebas.texto;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.widget.ListView;

import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.classes.Partido;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdaptadoresPartidoTest {

    /**
     * Read when the test instance is built, before datos changes the default, so zona() can
     * restore it.
     */
    private final TimeZone zona = TimeZone.getDefault();
    /**
     * Parent passed to getView so that rows inflate with layout params.
     */
    private final ListView padre = new ListView(RuntimeEnvironment.getApplication());
    private List<Partido> partidos;

    @Before
    public void datos() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Bogota"));
        String escudos = "http://www.ligas-data.example/imagenes/";
        // The first leg has no score and an empty status; the second leg has a score of "2 - 1", a
        // status and an aggregate.
        Partido ida = new Partido(101, 1, "Atl. Nacional", "Millonarios", "", "2026-02-07", "20:00", "", escudos + "nacional.png", escudos + "millonarios.png");
        ida.setGlobal("");
        Partido vuelta = new Partido(102, 2, "Millonarios", "Atl. Nacional", "2 - 1", "2026-02-14", "18:30", "Fin.", escudos + "millonarios.png", escudos + "nacional.png");
        vuelta.setGlobal("3 - 2");
        partidos = Arrays.asList(ida, vuelta);
    }

    @After
    public void zona() {
        TimeZone.setDefault(zona);
    }

    @Test
    public void calendarioMuestraEquiposResultadoYHoraLocal() {
        CalendarioAdapter adapter = new CalendarioAdapter(RuntimeEnvironment.getApplication(), R.layout.itemlistrow_calendario, partidos);
        View fila = adapter.getView(0, null, padre);
        assertEquals("Atl. Nacional", texto(fila, R.id.equipoLocal));
        assertEquals("Millonarios", texto(fila, R.id.equipoVisitante));
        assertEquals("vs", texto(fila, R.id.resultado));
        // The 20:00 kick-off is read as Madrid time, UTC+1 in winter, and shown in Bogotá time,
        // UTC-5: 20:00 minus 6 h gives 14:00.
        assertEquals("14:00", texto(fila, R.id.textoHora));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fa_hora), texto(fila, R.id.iconoHora));

        // Reusing the first row as convertView checks that every field is overwritten for the
        // played match.
        fila = adapter.getView(1, fila, padre);
        assertEquals("Millonarios", texto(fila, R.id.equipoLocal));
        assertEquals("2 - 1", texto(fila, R.id.resultado));
        assertEquals("12:30", texto(fila, R.id.textoHora));
    }

    @Test
    public void eliminatoriaAnadeFechaGlobalYFranjas() {
        // The US locale fixes the short date pattern to month/day/two-digit year.
        Locale.setDefault(Locale.US);
        EliminatoriaAdapter adapter = new EliminatoriaAdapter(RuntimeEnvironment.getApplication(), R.layout.itemlistrow_calendario, partidos);
        View ida = adapter.getView(0, null, padre);
        assertEquals("vs", texto(ida, R.id.resultado));
        assertEquals("2/7/26", texto(ida, R.id.textoCalendario));
        assertEquals("14:00", texto(ida, R.id.textoHora));
        assertEquals("", texto(ida, R.id.estadoPartido));
        // Fill colour of the top band: rows at even positions are white and rows at odd positions
        // are light grey.
        int fondoPar = ((GradientDrawable) ida.findViewById(R.id.superior).getBackground()).getColor().getDefaultColor();

        View vuelta = adapter.getView(1, null, padre);
        assertEquals("2 - 1", texto(vuelta, R.id.resultado));
        // A non-empty aggregate goes into the status field, wrapped in brackets.
        assertEquals("(3 - 2)", texto(vuelta, R.id.estadoPartido));
        assertEquals("2/14/26", texto(vuelta, R.id.textoCalendario));
        int fondoImpar = ((GradientDrawable) vuelta.findViewById(R.id.superior).getBackground()).getColor().getDefaultColor();
        assertEquals(0xffffffff, fondoPar);
        assertEquals(0xffececec, fondoImpar);
    }

    @Test
    public void eliminatoriaFilaRecicladaSinGlobalLoBorra() {
        EliminatoriaAdapter adapter = new EliminatoriaAdapter(RuntimeEnvironment.getApplication(), R.layout.itemlistrow_calendario, partidos);
        // The row first shows the aggregate "(3 - 2)"; rebinding it to the first leg, whose
        // aggregate is empty, must clear that text.
        View fila = adapter.getView(1, null, padre);
        fila = adapter.getView(0, fila, padre);
        assertEquals("", texto(fila, R.id.estadoPartido));
    }

    @Test
    public void horaDeVeranoDeMadridSegunLaFechaDelPartido() {
        // UTC makes the offset visible. A summer kick-off at 17:45 Madrid time, UTC+2, becomes
        // 15:45, one hour less than a winter date would give, so each adapter must take the offset
        // from the match date.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Partido verano = new Partido(301, 1, "Junior", "Medellín", "", "2025-08-16", "17:45", "", partidos.get(0).getBandera_local(), partidos.get(0).getBandera_visitante());
        verano.setGlobal("");
        List<Partido> lista = Arrays.asList(verano);
        // The expandable adapter takes the group keys and a map from each key to its matches; key
        // 1 is the only group here.
        LongSparseArray<ArrayList<Partido>> porDia = new LongSparseArray<ArrayList<Partido>>();
        porDia.put(1L, new ArrayList<Partido>(lista));

        assertEquals("15:45", texto(new CalendarioAdapter(RuntimeEnvironment.getApplication(), R.layout.itemlistrow_calendario, lista).getView(0, null, padre), R.id.textoHora));
        assertEquals("15:45", texto(new EliminatoriaAdapter(RuntimeEnvironment.getApplication(), R.layout.itemlistrow_calendario, lista).getView(0, null, padre), R.id.textoHora));
        assertEquals("15:45", texto(new ExpandableCalendarioAdapter(RuntimeEnvironment.getApplication(), new ArrayList<Long>(Arrays.asList(1L)), porDia)
                .getChildView(0, 0, true, null, padre), R.id.textoHora));
    }
}
