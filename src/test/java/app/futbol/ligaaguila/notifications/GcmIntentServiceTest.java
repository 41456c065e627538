/*
 * Follows a push from the broadcast to the notification. GcmBroadcastReceiver must hand the push
 * to GcmIntentService under a wake lock, and the service posts a notification whose title and text
 * come from the extras. The tap target depends on "destino": a match screen, the store page of
 * another app, or MainActivity. A push without a message posts nothing.
 */
package app.futbol.ligaaguila.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import app.futbol.champions.Manifest;
import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.views.MainActivity;
import app.futbol.ligaaguila.views.PartidoActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static Intent push(String tipo, String... extras) {
        // Extras come as key, value pairs; a null tipo leaves message_type unset, as in the first
        // test.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("app.futbol.ligaaguila");
        if (tipo != null) intent.putExtra("message_type", tipo);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    private Notification atender(Intent intent) {
        // The service runs synchronously on this intent; the notification is read back by its
        // fixed id, so each call sees the latest one posted.
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent();
        return shadowOf(nm).getNotification(GcmIntentService.NOTIFICATION_ID);
    }

    private static Intent destino(Notification n) {
        // The intent saved inside the notification's PendingIntent.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void delBroadcastALaNotificacion() throws Exception {
        // The manifest must request the C2D_MESSAGE permission for pushes to be delivered.
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
        app.sendOrderedBroadcast(push(null, "mensaje", "Gol de Millonarios", "titulo", "¡Gol!",
                "destino", "partido", "id_objeto", "201"), null);
        // Runs the ordered broadcast so that the receiver starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent alServicio = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), alServicio.getComponent().getClassName());
        // startWakefulService acquired this lock; handling the intent must release it, which is
        // checked at the end.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Notification n = atender(alServicio);
        assertEquals("¡Gol!", shadowOf(n).getContentTitle().toString());
        assertEquals("Gol de Millonarios", shadowOf(n).getContentText().toString());
        Intent partido = destino(n);
        assertEquals(PartidoActivity.class.getName(), partido.getComponent().getClassName());
        // id_objeto arrives as a string and is passed on as an int, with deAlerta set and the
        // status "comenzado".
        assertEquals(201, partido.getIntExtra("id_partido", 0));
        assertTrue(partido.getBooleanExtra("deAlerta", false));
        assertEquals("comenzado", partido.getStringExtra("estado"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void destinosDescargaYOtros() {
        // A deleted-messages type is still shown; "descarga" opens the store details page of the
        // package named in id_objeto.
        Intent descarga = destino(atender(push(GoogleCloudMessaging.MESSAGE_TYPE_DELETED, "mensaje", "Nueva app",
                "destino", "descarga", "id_objeto", "app.futbol.otra")));
        assertEquals(Intent.ACTION_VIEW, descarga.getAction());
        assertEquals("market://details?id=app.futbol.otra", descarga.getDataString());
        // Any other destino, or none at all, falls back to MainActivity, whatever message_type
        // says.
        assertEquals(MainActivity.class.getName(), destino(atender(push(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR,
                "mensaje", "Hola", "destino", "noticia"))).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), destino(atender(push(GoogleCloudMessaging.MESSAGE_TYPE_DELETED,
                "mensaje", "Hola"))).getComponent().getClassName());
    }

    @Test
    public void mensajeVacioOAusente() {
        // With no "mensaje" extra, nothing is posted.
        assertNull(atender(push(GoogleCloudMessaging.MESSAGE_TYPE_DELETED, "titulo", "Sin mensaje")));
        // An empty message and an empty title are replaced by "Error" and the app name.
        Notification n = atender(push(GoogleCloudMessaging.MESSAGE_TYPE_DELETED, "mensaje", "", "titulo", ""));
        assertEquals("Error", shadowOf(n).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
    }
}
