/*
 * Turns incoming push-message intents into one status-bar notification. onHandleIntent runs on the
 * IntentService worker thread and reads the message type from the intent. For send-error, deleted
 * and regular messages it calls sendNotification with codes 1, 2 and 0, and other types post
 * nothing. sendNotification builds the notification from the "mensaje", "titulo", "destino" and
 * "id_objeto" extras and chooses which screen or link a tap opens. The receiver's wake lock is
 * released after every intent, handled or not.
 */
package app.futbol.ligaaguila.notifications;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.classes.Utils;
import app.futbol.ligaaguila.views.MainActivity;
import app.futbol.ligaaguila.views.PartidoActivity;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService {

	/**
	 * Computed once when the class loads, as the clock modulo Integer.MAX_VALUE, so it is never
	 * negative; every notification posted in that process uses this id, so each new one replaces
	 * the previous one.
	 */
	public static final int NOTIFICATION_ID = (int)(System.currentTimeMillis() % Integer.MAX_VALUE);
	NotificationCompat.Builder builder;
	
	private NotificationManager mNotificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An empty bundle skips all handling but still reaches the wake-lock release at the end.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type; any other message
			 * types are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification(extras, 1);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification(extras, 2);
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				// This loop represents the service doing some work.
				for (int i = 0; i < 5; i++) {
					Log.i("app_aguila", "Working... " + (i + 1) + "/5 @ "
							+ SystemClock.elapsedRealtime());
					try {
						// Each pass sleeps 5000 ms, so the five passes hold a regular message back
						// for about 25 seconds before it is posted.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
				}
				Log.i("app_aguila", "Completed work @ " + SystemClock.elapsedRealtime());
				// Post notification of received message.
				sendNotification(extras, 0);
				Log.i("app_aguila", "Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(Bundle extras, int errorCode) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String msg = extras.getString("mensaje");
		// Without "mensaje" nothing is posted and only an error is logged; an empty message is
		// shown as "Error".
		if(msg!=null){
			
			if(msg.equals(""))
				msg = "Error";
			
			String destino = extras.getString("destino");
			
			String strObjeto = extras.getString("id_objeto");
			// Stays 0 when "id_objeto" is absent or not a number, because parseInt throws for both
			// and the exception is swallowed.
			int idPost = 0;
			try {
				idPost = Integer.parseInt(strObjeto);
			} catch (Exception e) {
			}
			
			String titulo = extras.getString("titulo");
			// A missing or empty title falls back to the app name.
			if(titulo==null || titulo.equals(""))
				titulo = getString(R.string.app_name);
			
			PendingIntent contentIntent;
	
			// "partido" opens the match screen with the parsed id, an alert flag and state
			// "comenzado"; "descarga" opens the market URL with the raw "id_objeto" text appended;
			// any other or missing destination opens MainActivity.
			if(destino!=null){
				if(destino.equals("partido")){
					Intent intentPartido = new Intent(this, PartidoActivity.class);
					intentPartido.putExtra("id_partido", idPost);
					intentPartido.putExtra("deAlerta", true);
					intentPartido.putExtra("estado", "comenzado");
					// Request code 0 with FLAG_UPDATE_CURRENT means a later pending intent for the
					// same activity overwrites the extras of an earlier one instead of creating a
					// second one.
					contentIntent = PendingIntent.getActivity(this, 0, intentPartido, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				else if(destino.equals("descarga")) {
					Uri uri = Uri.parse(Utils.MARKET_URL + strObjeto);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
				else {
					Intent intent = new Intent(this, MainActivity.class);
					contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				}
			}
			else {
				Intent intent = new Intent(this, MainActivity.class);
				contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			
			// BigTextStyle lets a long message expand in the shade, and auto-cancel removes the
			// notification once it is tapped.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(titulo)
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setAutoCancel(true)
					.setContentText(msg);
			
			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
		else {
			Log.e("app_aguila", "Error sending nofification");
		}
	}
}
