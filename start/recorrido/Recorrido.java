/*
 * recorrer makes a single walk: it starts ServidorDatos on sample data, then opens each screen
 * from the intent the previous one started. abrir maps that intent's component to an activity
 * class, and mostrar records each screen. Between steps, esperar moves the main looper and real
 * time forward together until a view-tree condition holds, so looper-posted work and work on other
 * threads both progress. Dialogs left showing on the main screen are dismissed after its picture
 * so they stay out of later printouts.
 */
package recorrido;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.fragments.ResultadosFragment;
import app.futbol.ligaaguila.views.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubs.servidor.ServidorDatos;

/**
 * The start command: runs the app with Robolectric as its host against the stand-in data server
 * and its sample league. From the manifest's launcher activity it follows the app's own intents to
 * the main screen, both sections and the first match of the current round; for each screen it
 * prints the visible texts and writes a picture to target/recorrido/.
 * Run with: mvn test -Dtest=Recorrido
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Recorrido {

    /**
     * A relative path, resolved against the process's working directory.
     */
    private final File carpeta = new File("target/recorrido");

    @Test
    public void recorrer() throws Exception {
        // iniciar returns the server itself, hence the chain; the finally stops it even when a
        // step throws.
        ServidorDatos servidor = new ServidorDatos(ServidorDatos.datosDeEjemplo()).iniciar();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            final Activity splash = abrir(lanzador);
            mostrar("1-splash", splash);
            // Robolectric only records the splash's startActivity, so the next screen is built by
            // hand from that intent.
            esperar(() -> shadowOf(splash).peekNextStartedActivity() != null);

            final MainActivity main = (MainActivity) abrir(shadowOf(splash).getNextStartedActivity());
            // A non-null lista means the current round's matches have arrived.
            esperar(() -> lista(main) != null);
            mostrar("2-resultados", main);
            // mostrar prints every dialog still showing, so closing them keeps them out of the
            // later screens.
            for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();

            shadowOf(main).clickMenuItem(R.id.menu_clasificacion);
            // The standings are shown as TableRows, so any shown row means they have loaded.
            esperar(() -> hay(main, android.widget.TableRow.class));
            mostrar("3-clasificacion", main);

            shadowOf(main).clickMenuItem(R.id.menu_resultados);
            esperar(() -> lista(main) != null);
            ExpandableListView lista = lista(main);
            // The packed position of group 0, child 0 is turned into the flat index
            // performItemClick expects; the click's started intent then opens the match screen.
            lista.performItemClick(null, lista.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
            final Activity partido = abrir(shadowOf(main).getNextStartedActivity());
            // Waits for both a shown ImageView and the home team's name before the picture is
            // taken.
            esperar(() -> hay(partido, android.widget.ImageView.class) && !((TextView) partido.findViewById(R.id.equipoLocal)).getText().toString().isEmpty());
            mostrar("4-partido", partido);
        } finally {
            servidor.detener();
        }
    }

    private static Activity abrir(Intent intent) throws Exception {
        // Relies on the intent's explicit component; an intent without one gives a null here and a
        // NullPointerException.
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    /** The match list of the round shown in the results section, once it has arrived. */
    private static ExpandableListView lista(MainActivity main) {
        Fragment resultados = main.getSupportFragmentManager().findFragmentById(R.id.contenido);
        // Null while the section or its child fragments are not created yet, which the wait treats
        // as not ready.
        if (resultados == null || resultados.getChildFragmentManager().getFragments() == null) return null;
        for (Fragment f : resultados.getChildFragmentManager().getFragments()) {
            // getUserVisibleHint picks the round the pager is showing, not the neighbours it has
            // preloaded.
            if (f instanceof ResultadosFragment.JornadaFragment && f.getUserVisibleHint() && f.getView() != null) {
                ExpandableListView lista = (ExpandableListView) f.getView().findViewById(R.id.lista);
                // An adapter on the list marks that the round's data has arrived.
                if (lista.getExpandableListAdapter() != null) return lista;
            }
        }
        return null;
    }

    private static boolean hay(Activity activity, Class<?> clase) {
        return buscar(activity.getWindow().getDecorView(), clase);
    }

    private static boolean buscar(View v, Class<?> clase) {
        // isShown needs the view and all its ancestors to be visible; the search is depth-first
        // and stops at the first match.
        if (clase.isInstance(v) && v.isShown()) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (buscar(((ViewGroup) v).getChildAt(i), clase)) return true;
        }
        return false;
    }

    private static void esperar(Callable<Boolean> condicion) throws Exception {
        // A 20 s limit: on timeout the loop simply ends and the walk goes on.
        long fin = System.currentTimeMillis() + 20000;
        while (!condicion.call() && System.currentTimeMillis() < fin) avanzar(50);
        // Time for the crests to arrive and for a layout pass.
        for (int i = 0; i < 20; i++) avanzar(50);
    }

    private static void avanzar(long ms) throws InterruptedException {
        // Moves Robolectric's main looper forward by the same span as the real sleep, so delayed
        // posts and other threads both make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    private void mostrar(String nombre, Activity activity) throws Exception {
        System.out.println("== " + nombre + " (" + activity.getClass().getSimpleName() + ")");
        View raiz = activity.getWindow().getDecorView();
        imprimir(raiz);
        // getShownDialogs also lists dialogs already dismissed, so isShowing filters them out.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("  [diálogo]");
                imprimir(d.getWindow().getDecorView());
            }
        }
        carpeta.mkdirs();
        // The size comes from the laid-out decor view, which the w360dp-h640dp-hdpi qualifiers
        // set: 360dp at hdpi's 1.5 scale gives 540 px wide. NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap imagen = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagen));
        try (OutputStream out = new FileOutputStream(new File(carpeta, nombre + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + new File(carpeta, nombre + ".png"));
    }

    private static void imprimir(View v) {
        // A false getGlobalVisibleRect means the view is clipped entirely off screen, so only what
        // the picture shows gets printed.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Line breaks become " / " so each text stays on one output line.
            System.out.println("  " + ((TextView) v).getText().toString().replace("\n", " / "));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) imprimir(((ViewGroup) v).getChildAt(i));
        }
    }
}
