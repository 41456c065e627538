/*
 * Robolectric tests of how the splash screen handles the config object in the Liga rule's data.
 * The splash saves config values to the app.futbol.ligaaguila.datos preferences and decides the
 * interstitial, nueva_version and texto_actualizacion extras it passes to MainActivity. It can
 * also show a banner first, and on a missing key or no server it shows error_loading and starts
 * nothing. config() fetches the object before each test so tests can edit it before a splash is
 * built; lanzarHastaMain runs one splash until it has started MainActivity and finished.
 */
package app.futbol.ligaaguila.views;

import static app.futbol.ligaaguila.Pruebas.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import app.futbol.ligaaguila.Pruebas;
import app.futbol.ligaaguila.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Rule
    public final Pruebas.Liga liga = new Pruebas.Liga();
    /**
     * The same JSONObject that liga.datos holds, so puts and removes here change what the splash
     * receives.
     */
    private JSONObject config;

    @Before
    public void config() throws Exception {
        config = liga.datos.getJSONObject("config");
    }

    /**
     * splash is an optional out-parameter: a one-element array receives the activity, and null
     * skips that.
     */
    private Intent lanzarHastaMain(SplashScreen[] splash) throws Exception {
        final SplashScreen s = Robolectric.buildActivity(SplashScreen.class).setup().get();
        if (splash != null) splash[0] = s;
        esperar(() -> shadowOf(s).peekNextStartedActivity() != null);
        Intent intent = shadowOf(s).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The splash finishes itself when it hands over to the main screen.
        assertTrue(s.isFinishing());
        return intent;
    }

    @Test
    public void configBuenaGuardaDatosYAbreMain() throws Exception {
        Intent intent = lanzarHastaMain(null);
        SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("app.futbol.ligaaguila.datos", Context.MODE_PRIVATE);
        assertEquals("ca-app-pub-0000000000000000/0000000000", pref.getString("interstitial_id", null));
        assertEquals("Liga Águila", pref.getString("desarrollador", null));
        assertEquals("http://www.ligas-data.example/imagenes/", pref.getString("url_imagenes", null));
        // The update text is passed even when nueva_version is false.
        assertFalse(intent.getBooleanExtra("nueva_version", true));
        assertEquals("A new version of the app is available.", intent.getStringExtra("texto_actualizacion"));
    }

    @Test
    public void intersticialPrimeraVezNoDentroDelIntervaloNuncaConMenosUno() throws Exception {
        // First launch with no stored time shows the ad, while an immediate second launch falls
        // inside the configured interval and does not.
        assertTrue(lanzarHastaMain(null).getBooleanExtra("interstitial", false));
        assertFalse(lanzarHastaMain(null).getBooleanExtra("interstitial", true));
        // tiempo_publi 0 makes any elapsed time enough; the 5 ms sleep makes sure some has passed.
        config.put("tiempo_publi", 0);
        Thread.sleep(5);
        assertTrue(lanzarHastaMain(null).getBooleanExtra("interstitial", false));
        config.put("tiempo_publi", -1);
        // Clearing the datos preferences restores the first-launch state, so only the -1 can
        // explain the false below.
        RuntimeEnvironment.getApplication().getSharedPreferences("app.futbol.ligaaguila.datos", Context.MODE_PRIVATE).edit().clear().commit();
        assertFalse(lanzarHastaMain(null).getBooleanExtra("interstitial", true));
    }

    @Test
    @Config(qualifiers = "es")
    public void versionNuevaConTextoDelIdioma() throws Exception {
        config.put("version_actual", 2);
        Intent intent = lanzarHastaMain(null);
        assertTrue(intent.getBooleanExtra("nueva_version", false));
        assertEquals("Hay una nueva versión de la aplicación.", intent.getStringExtra("texto_actualizacion"));
    }

    @Test
    public void bannerEsperaAlBotonDeCerrar() throws Exception {
        config.put("extra_url", "http://www.ligas-data.example/promo");
        config.put("extra_valor", "http://www.ligas-data.example/imagenes/promo.png");
        // Type 1 with a link: the banner gets a close button, and MainActivity is held back until
        // it is closed.
        config.put("extra_tipo_publi", 1);
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Waits until the banner image is clickable; by then the splash still has not started the
        // main screen.
        esperar(() -> splash.findViewById(R.id.pub_imagen).hasOnClickListeners());
        assertNull(shadowOf(splash).getNextStartedActivity());

        splash.findViewById(R.id.pub_imagen).performClick();
        // Tapping the image opens extra_url.
        assertEquals("http://www.ligas-data.example/promo", shadowOf(splash).getNextStartedActivity().getDataString());

        View cerrar = splash.findViewById(R.id.pub_close);
        assertEquals(View.VISIBLE, cerrar.getVisibility());
        cerrar.performClick();
        // Closing hides the whole pub container, and only then is MainActivity started.
        assertEquals(View.GONE, splash.findViewById(R.id.pub).getVisibility());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerDeTipoCeroSinBotonDeCerrar() throws Exception {
        config.put("extra_url", "");
        config.put("extra_valor", "http://www.ligas-data.example/imagenes/promo.png");
        // Type 0 with an empty link gives no close button and no tap action, and nothing has been
        // started at that point.
        config.put("extra_tipo_publi", 0);
        final SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        esperar(() -> splash.findViewById(R.id.pub_close).getVisibility() == View.GONE);
        assertFalse(splash.findViewById(R.id.pub_imagen).hasOnClickListeners());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void faltaUnaClaveObligatoria() throws Exception {
        // url_imagenes is a required key; without it the splash shows the same error as with no
        // server.
        config.remove("url_imagenes");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_loading), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void sinServidorMuestraErrorYSeQueda() throws Exception {
        // Stopping the server before launch makes the config request fail.
        liga.servidor.detener();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        esperar(() -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_loading), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
