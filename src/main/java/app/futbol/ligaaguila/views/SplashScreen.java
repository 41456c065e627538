/*
 * Splash screen that fetches a remote JSON configuration with Volley, stores its ad and banner
 * settings in private SharedPreferences, and works out the flags handed to MainActivity. onCreate
 * opens the preferences and starts the request. The response listener parses the "config" object,
 * updates the interstitial timer, compares the installed version code with the remote one and
 * picks localized update text. It then either goes straight to MainActivity or shows a banner
 * image whose close button continues there. A failed request or parse only logs and shows a toast,
 * so the splash stays on screen.
 */
package app.futbol.ligaaguila.views;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.futbol.ligaaguila.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.AppEventsLogger;
import com.squareup.picasso.Picasso;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {
	
	/**
	 * Static, but reassigned in every onCreate; the response and click listeners read and write
	 * through them.
	 */
	private static SharedPreferences pref;
	private static SharedPreferences.Editor edit;
	/**
	 * Filled in by the response listener and read by goMain when it builds the MainActivity
	 * intent.
	 */
	private boolean show = false;
	private Activity activity;
	private boolean newVersion = false;
	private String textoActualizacion = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		
		activity = this;
		
		// Preference file name is the package name plus ".datos".
		pref = getSharedPreferences(getPackageName()+".datos",MODE_PRIVATE);
		edit = pref.edit();
		
		LoadJSON();
	}
	
	public void LoadJSON(){
		String jsonLocation = "https://www.data-feed.example/auto/getJSonFutbol.php?app=app_aguila&global";

		// Volley delivers both listeners on the main thread, which is why they can touch views and
		// show toasts directly.
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, jsonLocation, null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject json) {

				try {
					String codigo_publi;
					String desarrollador;
					String url_imagenes;
					String extra_url, extra_valor;
					int extra_tipo_publi;
					JSONObject jsonObject = json.getJSONObject("config");
					
					// Interstitial interval in milliseconds: defaults to 3600000 (one hour) when
					// "tiempo_publi" is missing, and -1 turns the interstitial off.
					long necesario = 3600000;
					try {
						necesario = jsonObject.getLong("tiempo_publi");
					} catch (JSONException e) {
					}  
					// These three keys are required: a missing one throws to the outer catch,
					// which skips everything below, including navigation.
					codigo_publi = jsonObject.getString("codigo_publi_1");
					
					desarrollador = jsonObject.getString("desarrollador");
				
					url_imagenes = jsonObject.getString("url_imagenes");
					
					edit.putString("interstitial_id", codigo_publi);
					edit.putString("desarrollador", desarrollador);
					edit.putString("url_imagenes", url_imagenes);
					
					// All three values are read before any is written, so if one key is missing
					// none of them is stored and values saved by an earlier run stay in place.
					try {
						extra_url = jsonObject.getString("extra_url");
						extra_valor = jsonObject.getString("extra_valor");
						extra_tipo_publi = jsonObject.getInt("extra_tipo_publi");
						edit.putString("extra_url", extra_url);
						edit.putString("extra_valor", extra_valor);
						edit.putInt("extra_tipo_publi", extra_tipo_publi);
					} catch (Exception e) {
					}
					edit.commit();
					
					if (necesario == -1) {
						show = false;
					} else {
						long timeNow = System.currentTimeMillis();
						// With an interval of 3600000 and a last show at T, a start at T+4000000
						// shows the ad and resets the stamp to now, while a start at T+1000000
						// shows nothing and keeps T; with no stamp at all the ad is shown and the
						// stamp is set.
						long ultimaPubli = pref.getLong("ultimaPubli", -1);
						if (ultimaPubli == -1) {
							show = true;
							edit.putLong("ultimaPubli", timeNow);
							edit.commit();
						} else {
							if (timeNow - ultimaPubli > necesario) {
								show = true;
								edit.putLong("ultimaPubli", timeNow);
								edit.commit();
							}
						}
					}
					
					// Required as well; if it is missing, the outer catch skips navigation.
					int version_actual = jsonObject.getInt("version_actual");
					
					String lang = Locale.getDefault().getLanguage();
					// English is read first, so if that key is missing the exception also skips
					// the Spanish and Portuguese lookups, leaving the text empty for the fallback
					// below.
					try {
			        	// Text By default english
						textoActualizacion = jsonObject.getString("texto_actualizacion_en");
			        	if(lang.equals("es")){
			        		textoActualizacion = jsonObject.getString("texto_actualizacion");
			        	} else if (lang.equals("pt")) {
			        		textoActualizacion = jsonObject.getString("texto_actualizacion_br");
			        	}
			        } catch (JSONException e) {
			        }
					
					if (textoActualizacion.equals("")) {
						textoActualizacion = getString(R.string.new_update);
					}
					
					try {
						PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
						int versionCode = pInfo.versionCode;
						// Only an installed version code lower than the remote one marks an
						// update.
						if (versionCode < version_actual) {
							newVersion = true;
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					
					// Reads the stored value, so a banner saved by an earlier run is still shown
					// when this response lacked the extra keys.
					if (pref.getString("extra_valor", "").equals("")) {
						goMain();
					} else {
						final RelativeLayout pub = (RelativeLayout) findViewById(R.id.pub);
							final ImageView pub_imagen = (ImageView) findViewById(R.id.pub_imagen);
							Picasso.with(activity)
							.load(pref.getString("extra_valor", ""))
							.into(pub_imagen);
							if (!pref.getString("extra_url", "").equals("")) {
								pub_imagen.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(pref.getString("extra_url", "")));
										startActivity(intent);}
								});
								
							}
							
							ImageView pub_close = (ImageView) findViewById(R.id.pub_close);
							// Type 0, also the default when unset, hides the close button; any
							// other value makes it hide the banner and continue to MainActivity.
							if (pref.getInt("extra_tipo_publi", 0) == 0) {
								pub_close.setVisibility(View.GONE);
							} else {
								pub_close.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										pub.setVisibility(View.GONE);
										goMain();
									}
								});
							}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(getString(R.string.app_name), "JSON Error: " + e.toString());
					Toast.makeText(activity, getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
				}

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(getString(R.string.app_name), "Load data error: " + error.toString());
				Toast.makeText(activity, getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
			}
		});
		
		RequestQueue queue = Volley.newRequestQueue(this);
		queue.add(jsObjRequest);
		
	}
	
	/**
	 * finish removes the splash from the back stack, so Back from MainActivity does not return
	 * here.
	 */
	private void goMain(){
		Intent intent = new Intent(this,MainActivity.class);
		intent.putExtra("interstitial", show);
		intent.putExtra("nueva_version", newVersion);
		intent.putExtra("texto_actualizacion", textoActualizacion);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Activation here pairs with the deactivation in onPause so that app-event sessions follow
		// the activity being in the foreground.
		AppEventsLogger.activateApp(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}
	
}
