/*
 * Robolectric tests of the main screen, driven through the real start-up path. desdeSplash lets
 * SplashScreen run against the Liga rule's data and returns the intent it would start, and most
 * tests build MainActivity from that intent so its extras match what the app itself produces.
 * mostrado finds the fragment shown in the content area, and pager waits for the ViewPager that
 * fragment adds once its data is in. Tests that edit liga.datos do so before desdeSplash runs,
 * because the splash's output depends on that config.
 */
package app.futbol.ligaaguila.views;

import static app.futbol.ligaaguila.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import app.futbol.ligaaguila.Pruebas;
import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.fragments.ClasificacionFragment;
import app.futbol.ligaaguila.fragments.ResultadosFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public final Pruebas.Liga liga = new Pruebas.Liga();
    private final Application app = RuntimeEnvironment.getApplication();

    /** The intent SplashScreen opens the main screen with. */
    private Intent desdeSplash() throws Exception {
        // setup() takes the splash through create, start and resume, which starts its loading; the
        // next intent appears only later, so the wait must come before reading it.
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        esperar(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the shadow's queue, unlike the peek used in
        // the wait.
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The ViewPager that a fragment adds to its container once its data has arrived. */
    static ViewPager pager(final Fragment fragment) throws Exception {
        // A one-element array, because the lambda may only capture effectively final locals but
        // has to hand the found pager out.
        final ViewPager[] pager = new ViewPager[1];
        esperar(() -> {
            // The container is read again on every poll, because its children change as the data
            // loads.
            ViewGroup contenedor = (ViewGroup) fragment.getView().findViewById(R.id.contenedor);
            for (int i = 0; i < contenedor.getChildCount(); i++) {
                // There is no break, so if several children are ViewPagers the last one wins.
                if (contenedor.getChildAt(i) instanceof ViewPager) pager[0] = (ViewPager) contenedor.getChildAt(i);
            }
            return pager[0] != null;
        });
        return pager[0];
    }

    static Fragment mostrado(MainActivity main) {
        // R.id.contenido is the area MainActivity swaps sections into; the menu tests compare the
        // type of the fragment found there.
        return main.getSupportFragmentManager().findFragmentById(R.id.contenido);
    }

    @Test
    public void muestraJornadasYCambiaAClasificacion() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, desdeSplash()).setup().get();
        assertTrue(mostrado(main) instanceof ResultadosFragment);
        ViewPager jornadas = pager(mostrado(main));
        assertEquals(3, jornadas.getAdapter().getCount());
        assertEquals("Fecha 2", jornadas.getAdapter().getPageTitle(jornadas.getCurrentItem()).toString());
        assertEquals(app.getString(R.string.resultados), main.getSupportActionBar().getTitle().toString());

        // clickMenuItem goes through the activity's options-item handling; idling the main looper
        // then runs posted work, such as a committed fragment transaction, before the shown
        // fragment is checked.
        shadowOf(main).clickMenuItem(R.id.menu_clasificacion);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(mostrado(main) instanceof ClasificacionFragment);
        // Page 1 is the second group tab.
        assertEquals("GRUPO A", pager(mostrado(main)).getAdapter().getPageTitle(1).toString());
        assertEquals(app.getString(R.string.clasificacion), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void recargarPideLosDatosOtraVez() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, desdeSplash()).setup().get();
        pager(mostrado(main));
        // Waiting for the first round-2 request means the count is exactly one before the reload.
        esperar(() -> liga.peticiones("&jornada=2&") == 1);
        shadowOf(main).clickMenuItem(R.id.menu_recargar);
        // The reload must send one more request for the same round.
        esperar(() -> liga.peticiones("&jornada=2&") == 2);
    }

    @Test
    public void dialogoDeActualizacionAbreLaTienda() throws Exception {
        // version_actual 2 makes the splash flag a new version, and tiempo_publi -1 stops the
        // interstitial, so the latest AlertDialog is the update dialog.
        liga.datos.getJSONObject("config").put("version_actual", 2).put("tiempo_publi", -1);
        Intent intent = desdeSplash();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of the app is available.", shadowOf(dialogo).getMessage().toString());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // While checkActivities is off, which is Robolectric's default, the shadow records the
        // market intent even though nothing resolves it.
        assertEquals("market://details?id=app.futbol.ligaaguila", shadowOf(main).getNextStartedActivity().getDataString());

        // Nothing handles market://: the web page of the store instead.
        shadowOf(app).checkActivities(true);
        // Only this exact web intent is registered, so the fallback must match its action and URI
        // for the start to go through.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=app.futbol.ligaaguila"));
        ResolveInfo navegador = new ResolveInfo();
        navegador.activityInfo = new ActivityInfo();
        navegador.activityInfo.packageName = "navegador";
        navegador.activityInfo.name = "Navegador";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, navegador);
        // A fresh activity built from the same intent shows the dialog again, this time with the
        // stricter resolution check in force.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(web.getDataString(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void intersticialSoloCuandoSePide() throws Exception {
        Intent primera = desdeSplash();
        // On a first splash run with no stored time, the splash asks for the interstitial.
        assertTrue(primera.getBooleanExtra("interstitial", false));
        Robolectric.buildActivity(MainActivity.class, primera).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog anuncio = ShadowAlertDialog.getLatestAlertDialog();
        // The ad shows up here as an AlertDialog whose message is the interstitial id the splash
        // saved, so its presence proves the interstitial path ran.
        assertEquals("ca-app-pub-0000000000000000/0000000000", shadowOf(anuncio).getMessage().toString());
        anuncio.dismiss();

        // reset clears the last recorded dialog, so the null check below only sees dialogs from
        // the second launch.
        ShadowAlertDialog.reset();
        // With no extras, "interstitial" reads as absent and no ad may be shown.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void registroPushGuardadoYEnviado() throws Exception {
        final SharedPreferences prefs = app.getSharedPreferences("app.futbol.ligaaguila.regid", Context.MODE_PRIVATE);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Registration ends off the main thread; the empty default means nothing has been stored
        // yet.
        esperar(() -> !prefs.getString(PartidoActivity.PROPERTY_REG_ID, "").isEmpty());
        String regId = prefs.getString(PartidoActivity.PROPERTY_REG_ID, "");
        assertTrue(liga.servidor.registrado(regId));
        // The id is also reported to the data server, under AppName app_aguila.
        assertTrue(liga.servidor.peticiones().contains("/auto/recogeDatos.php?regID=" + regId + "&AppName=app_aguila"));

        // Already registered: not again.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The second launch must not register again. A request that never comes can't be waited
        // for, so a fixed sleep and an idle give any call time to show up before counting.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Exactly one recogeDatos request across both launches, and the stored id is unchanged.
        assertEquals(1, liga.peticiones("recogeDatos.php"));
        assertEquals(regId, prefs.getString(PartidoActivity.PROPERTY_REG_ID, ""));
    }
}
