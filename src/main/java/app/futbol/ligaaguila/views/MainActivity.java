/*
 * Picks what the main container shows on first creation and from the menu, then acts on extras in
 * the launching intent: an update prompt, an interstitial ad loaded from a stored unit id, and
 * push registration when no id is stored yet. Results and standings each replace the fragment in
 * R.id.contenido, and refresh is forwarded to whichever fragment is there. Analytics tracking is
 * opened in onStart and closed in onStop.
 */
package app.futbol.ligaaguila.views;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.classes.Utils;
import app.futbol.ligaaguila.fragments.ClasificacionFragment;
import app.futbol.ligaaguila.fragments.RefreshableFragment;
import app.futbol.ligaaguila.fragments.ResultadosFragment;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.apache.http.client.methods.HttpGet;

/**
 * Main screen: results and standings in one container, switched from the action bar, which also
 * holds the refresh action. Shows the update dialog and the interstitial the splash asked for and
 * registers the device for push alerts.
 */
public class MainActivity extends ActionBarActivity {

	private InterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Only on first creation: after recreation the fragment manager restores the fragment
		// already in the container, and replacing it would throw away that fragment's state.
		if (savedInstanceState == null) {
			mostrar(ResultadosFragment.newInstance(), R.string.resultados);
		}

		Intent intent = getIntent();
		// Both extras default to false, so an intent without them shows neither the dialog nor the
		// ad.
		if (intent.getBooleanExtra("nueva_version", false)) {
			new AlertDialog.Builder(this)
				.setMessage(intent.getStringExtra("texto_actualizacion"))
				.setPositiveButton(R.string.actualizar, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// If no app can handle the first store address, the catch retries with
							// the second one.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.MARKET_URL + getPackageName())));
						} catch (ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.MARKET_URL_2 + getPackageName())));
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		}

		if (intent.getBooleanExtra("interstitial", false)) {
			SharedPreferences pref = getSharedPreferences(getPackageName()+".datos", Context.MODE_PRIVATE);
			interstitial = new InterstitialAd(this);
			// The unit id comes from the ".datos" preferences and is read with an empty default
			// when it has not been stored.
			interstitial.setAdUnitId(pref.getString("interstitial_id", ""));
			interstitial.setAdListener(new AdListener() {

				@Override
				public void onAdLoaded() {
					// Shown as soon as loading finishes, so the ad appears over this screen with
					// no separate trigger; the field is assigned before loadAd, so it is set when
					// this runs.
					interstitial.show();
				}
			});
			interstitial.loadAd(new AdRequest.Builder().build());
		}

		SharedPreferences prefs = getSharedPreferences(getPackageName()+".regid", Context.MODE_PRIVATE);
		// An empty or missing id starts registration; once an id is stored, later launches skip
		// this step.
		if (prefs.getString(PartidoActivity.PROPERTY_REG_ID, "").isEmpty()) {
			registerInBackground(prefs);
		}
	}

	/** Registers for push, tells the alerts server the id, then stores it for PartidoActivity. */
	private void registerInBackground(final SharedPreferences prefs) {
		final Context context = getApplicationContext();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String regId = GoogleCloudMessaging.getInstance(context).register(Utils.SENDER_ID);
					AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
					client.execute(new HttpGet(Utils.URL_ALERTAS + "?regID=" + regId + "&AppName=" + Utils.APP_NAME));
					client.close();
					// The id is saved only after the alerts server call returns without an
					// exception, so any failure leaves it empty and the next onCreate tries again.
					prefs.edit().putString(PartidoActivity.PROPERTY_REG_ID, regId).commit();
				} catch (Exception e) {
					Log.e("app_aguila", "Error registering for push: " + e.toString());
				}
				return null;
			}
		}.execute(null, null, null);
	}

	private void mostrar(Fragment fragment, int titulo) {
		// The replace is not added to the back stack: switching sections adds no history, so Back
		// leaves the activity instead of returning to the earlier section.
		getSupportFragmentManager().beginTransaction().replace(R.id.contenido, fragment).commit();
		getSupportActionBar().setTitle(titulo);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_resultados:
			mostrar(ResultadosFragment.newInstance(), R.string.resultados);
			return true;
		case R.id.menu_clasificacion:
			mostrar(ClasificacionFragment.newInstance(), R.string.clasificacion);
			return true;
		case R.id.menu_recargar:
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.contenido);
			// A fragment that does not implement RefreshableFragment ignores the action, but the
			// item is still reported as handled.
			if (f instanceof RefreshableFragment) {
				((RefreshableFragment) f).onRefreshFragment();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so analytics covers the time this screen is visible.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
