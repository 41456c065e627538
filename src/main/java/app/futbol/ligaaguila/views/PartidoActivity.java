/*
 * Shows one football match: a header with the two teams, their crests, the score or kickoff time
 * and the match status, and below it a pager of tabs for events, information and lineups.
 * LoadMainJSON fetches the match details with Volley, loadMainData turns them into the static
 * Partido and draws the header through loadMainUI, and only then does initTabs build the tab list
 * and pager. Each tab fragment fetches its own JSON the first time it becomes visible, guarded by
 * static loaded flags, and parses the header again from that response while mainLoaded is still
 * false. Almost all state is static and is set in onCreate, so the fragments and the static
 * methods depend on a screen having been created first. An alert button switches push alerts for
 * this match on or off through a background HTTP request and keeps the result in a preferences
 * file.
 */
package app.futbol.ligaaguila.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.classes.CustomTypefaceSpan;
import app.futbol.ligaaguila.classes.Evento;
import app.futbol.ligaaguila.classes.Jugador;
import app.futbol.ligaaguila.classes.Partido;
import app.futbol.ligaaguila.classes.Utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.TitlePageIndicator;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PartidoActivity extends ActionBarActivity{
	
	/**
	 * Key of the registration id in the ".regid" preferences file; when it is empty the alert
	 * button gets no icon and no listener.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
    
    /**
     * Volley tags, one for each kind of request, so cancelAll can drop just that kind: the main
     * tag is cancelled before a header-only reload, and the three tab tags are cancelled in
     * onStop.
     */
    private static final String REQUEST_MAIN = "req_main";
    private static final String REQUEST_EVENTOS = "req_eventos";
    private static final String REQUEST_ALINEACIONES = "req_alineaciones";
    private static final String REQUEST_INFORMACION = "req_info";
    
    /**
     * Pager, indicator and adapter are created anew by each initTabs call; only the most recent
     * set is held here.
     */
    private static TitlePageIndicator indicator;
    private static ViewPager pager;
    private static PartidoFragmentAdapter adapter;
    
    /**
     * Static handle on the screen being shown, used by the static methods and the fragments for
     * findViewById, getString and Picasso; onCreate overwrites it, so it always points at the most
     * recently created screen.
     */
    private static Activity activity;
    private Context context;
    /**
     * pref is the ".datos" file that supplies url_imagenes; prefs and edit work on the ".regid"
     * file, which holds the registration id and one boolean alert flag per match.
     */
    private static SharedPreferences pref;
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor edit;
    
    /**
     * fa is the icon font used for the back, reload and alert glyphs; tf1 is the light face for
     * tab titles and tab content; tf2 is the regular face for the header.
     */
    private static Typeface fa;
    private static Typeface tf1;
    private static Typeface tf2;
    /**
     * Put into every request URL; read from the intent in onCreate.
     */
    private static int idPartido;
    /**
     * When true, going back opens MainActivity before this screen finishes.
     */
    private static boolean deAlerta;
    /**
     * Built by loadMainData and read by loadMainUI; each header load replaces it.
     */
    private static Partido partido;
    /**
     * Prefix joined to crest and player photo paths from the JSON to form the image locations.
     */
    private static String url_imagenes;
    /**
     * Pixel sizes for 15dp and 32dp on this screen, computed in onCreate and used for padding,
     * margins and icon sizes.
     */
    private static int dp15;
    private static int dp32;
    
    /**
     * A new queue is made in every onCreate, and every request of this screen and its fragments
     * goes through it.
     */
    private static RequestQueue mRequestQueue;
    
    /**
     * Last request built for each kind, kept in a field so its tag can be set before it is queued.
     */
    private static JsonObjectRequest jsObjRequestMain;
	private static JsonObjectRequest jsObjRequestEventos;
	private static JsonObjectRequest jsObjRequestAlineaciones;
	private static JsonObjectRequest jsObjRequestInformacion;
	
	/**
	 * mainLoaded is set by loadMainUI once the header is drawn; each tab flag is set right after
	 * that tab starts its first load, so every tab loads by itself only once per screen.
	 */
	private static boolean mainLoaded = false;
	private static boolean eventosLoaded = false;
	private static boolean alineacionesLoaded = false;
	private static boolean informacionLoaded = false;
	/**
	 * String resource ids of the tabs in page order; the adapter maps a page position to a
	 * fragment and a title through this list, so it must be filled before the adapter is attached.
	 */
	private static ArrayList<Integer> CONTENT = new ArrayList<Integer>();
	/**
	 * Taken from the main JSON in loadMainData; a value of 1 adds the events tab, so initTabs must
	 * run after loadMainData.
	 */
	private static int hay_eventos = 0;
	/**
	 * Status passed in the intent, not taken from the JSON: "Fin." in any case hides the reload
	 * and alert behaviour, and an empty value drops the events tab.
	 */
	private static String estado;
	
	/**
	 * Registration id read once in onCreate and sent with every alert toggle.
	 */
	private static String regId;
	/**
	 * Order matters here: every static field is filled before the first request, and the request
	 * queue exists before any button can be pressed or LoadMainJSON runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_partido);	
		
		// The header comes from the layout, so the action bar is not used.
		getSupportActionBar().hide();
	

		activity = this;
		context = getApplicationContext();
		
		pref = getSharedPreferences(getPackageName()+".datos", Context.MODE_PRIVATE);
		// With no stored value the prefix is empty and image paths are used as the JSON gives
		// them.
		url_imagenes = pref.getString("url_imagenes", "");
		
		fa = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");
		tf1 = Typeface.createFromAsset(getAssets(), "fonts/Oswald-Light.ttf");
		tf2 = Typeface.createFromAsset(getAssets(), "fonts/Oswald-Regular.ttf");
		
		// applyDimension scales dp by screen density and the cast drops the fraction: at density
		// 1.5, 15dp is 22.5 and becomes 22 pixels, while 32dp becomes 48.
		dp15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
		dp32 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
		
		// A missing extra falls back to match id 1.
		idPartido = getIntent().getIntExtra("id_partido", 1);
		deAlerta = getIntent().getBooleanExtra("deAlerta", false);
		// Compared below with "Fin." and in initTabs with the empty string.
		estado = getIntent().getStringExtra("estado");
		// A new screen loads its own tabs, however the last one was left.
		mainLoaded = eventosLoaded = alineacionesLoaded = informacionLoaded = false;
		
		mRequestQueue = Volley.newRequestQueue(activity);
		
		TextView atras = (TextView) findViewById(R.id.atras);
		atras.setTypeface(fa);
		atras.setText(R.string.fa_flecha_atras);
		atras.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		prefs = getGCMPreferences(context);
		edit = prefs.edit();
		regId = getRegistrationId(context);
		// Only matches that are not finished get a working reload button and alert toggle; for
		// "Fin." both views stay as the layout draws them, with no listener.
		if(!estado.equalsIgnoreCase("Fin.")){
			TextView recargar = (TextView) findViewById(R.id.recargar);
			recargar.setTypeface(fa);
			recargar.setText(R.string.fa_refresh);
			recargar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// getFragments returns null while no fragment has been added, that is while
					// the tabs are not built yet, so the else branch reloads only the header. Once
					// the tabs exist, each fragment whose isVisible is true reloads with loadMain
					// true, which also rebuilds the header from that tab's response.
					List<Fragment> fs = getSupportFragmentManager().getFragments();
					if(fs != null){
						for(int i=0; i<fs.size(); i++){
							Fragment f = fs.get(i);
							if(f.isVisible()){
								if(f instanceof EventosFragment){
									((EventosFragment)f).LoadJSON(true);
								} else if(f instanceof InformacionFragment){
									((InformacionFragment)f).LoadJSON(true);
								} else if(f instanceof AlineacionFragment){
									((AlineacionFragment)f).LoadJSON(true);
								}
							}
						}
					} else {
						// The request still pending gives way to the new one, so tabs are built once.
						mRequestQueue.cancelAll(REQUEST_MAIN);
						LoadMainJSON();
					}
				}
			});
			
			TextView alertas = (TextView) findViewById(R.id.alertas);
			alertas.setTypeface(fa);
			
			// Without a stored registration id the alert view keeps the icon font but gets no text
			// and no click handling.
			if(!regId.isEmpty()){
				// Per-match preference key; match 42, for example, uses "partido-42".
				final String name = "partido-"+idPartido;
				// The stored flag picks the icon shown when the screen opens.
				boolean activadas = prefs.getBoolean(name, false);
				
				if(!activadas)
					alertas.setText(R.string.fa_alertas_off);
				else
					alertas.setText(R.string.fa_alertas_on);
				
				alertas.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The button stays disabled until onPostExecute turns it back on, so only
						// one toggle request runs at a time.
						v.setEnabled(false);
						registerInBackground(name, (TextView) v);
					}
				});
			}
		}
		
		// Runs for every match, finished or not, and in the end builds the tabs.
		LoadMainJSON();
	}

	/**
	 * Flips the alert state stored under type: the current flag decides whether activar=1 (turn
	 * on) or activar=0 (turn off) is sent. When the request goes through, the new state is stored
	 * and returned; when it throws, the old state is stored again and returned. The returned value
	 * sets the icon.
	 */
	private void registerInBackground(final String type, final TextView v) {
	    
		new AsyncTask<Void, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {
				// Read on the background thread, just before the request, so the decision uses the
				// latest stored state.
				boolean estadoActual = prefs.getBoolean(type, false);
				int activar = 1;
				if(estadoActual)
					activar = 0;
				
				// The client is closed on both the success path and the exception path.
				AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
				try {
		        	HttpGet get = new HttpGet("http://www.servidor-partidos.example/auto/recogeDatos.php?regID="+regId+"&AppName=app_aguila&activar="+activar+"&typeText="+type);
		        	// The response body and status code are not read; any call that returns
		        	// without an exception counts as a success.
		        	client.execute(get);
		        	client.close();
		        	// The new state is the requested one: activar 1 gives true, 0 gives false.
		        	boolean change = true;
		        	if(activar == 0)
		        		change = false;
		        	
    				edit.putBoolean(type, change);
    				edit.commit();
		        	return change;
		        	
	        	} catch(Exception e){
	        		client.close();
	        		// doInBackground runs off the main thread, so the toast is posted to the UI
	        		// thread.
	        		activity.runOnUiThread(new Runnable() {
	            		@Override
	            	    public void run() {
	            			Toast.makeText(activity, getString(R.string.error_alertas), Toast.LENGTH_LONG).show();
	            	    }
	            	});
	        		
	        		Log.e("app_aguila", "ERROR DE CONEXI\u00d3N: "+e.toString());
	        		// The exception keeps the old state: a failed switch-off (activar 0) stores
	        		// true again, and a failed switch-on stores false.
	        		boolean change = false;
		        	if(activar == 0)
		        		change = true;
		        	
    				edit.putBoolean(type, change);
    				edit.commit();
		        	return change;
	        	}
			}
			
			@Override
			protected void onPostExecute(final Boolean change) {
				super.onPostExecute(change);
				if(!change){
					v.setText(R.string.fa_alertas_off);
				} else {
					v.setText(R.string.fa_alertas_on);
				}
				v.setEnabled(true);
			}
		}.execute(null, null, null);
	}

	/**
	 * Builds the tab list from the intent status and hay_eventos. With an empty status it is
	 * [informacion, alineaciones]; otherwise it is [eventos, informacion, alineaciones] when
	 * hay_eventos is 1, or the same without eventos. It then creates a pager and indicator in code
	 * and adds them to contenedorAbajo, with the indicator on top.
	 */
	private static void initTabs() {
		CONTENT = new ArrayList<Integer>();
		if(estado.equalsIgnoreCase("")){
			CONTENT.add(R.string.informacion);
			CONTENT.add(R.string.alineaciones);
		} else {
			if(hay_eventos==1)
				CONTENT.add(R.string.eventos);
			CONTENT.add(R.string.informacion);
			CONTENT.add(R.string.alineaciones);
		}
		pager = new ViewPager(activity);
		// A generated id is needed because FragmentPagerAdapter builds fragment tags from the
		// pager id, and the RelativeLayout rule below refers to the indicator by id.
		pager.setId(Utils.generateViewId());
		adapter = new PartidoFragmentAdapter(((ActionBarActivity)activity).getSupportFragmentManager());
		pager.setAdapter(adapter);
		// With at most three tabs, a limit of 3 keeps every tab fragment alive once it has been
		// created.
		pager.setOffscreenPageLimit(3);
		
		indicator = new TitlePageIndicator(activity);
		indicator.setBackgroundColor(Utils.COLOR_FONDO_ACTIONBAR);
		indicator.setId(Utils.generateViewId());
		indicator.setViewPager(pager);
		
		RelativeLayout contenedor = (RelativeLayout) activity.findViewById(R.id.contenedorAbajo);
		
		RelativeLayout.LayoutParams pagerlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Places the pager under the indicator; the indicator itself keeps its default top-left
		// position in the container.
		pagerlp.addRule(RelativeLayout.BELOW, indicator.getId());
		RelativeLayout.LayoutParams indlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		contenedor.addView(indicator, indlp);
		contenedor.addView(pager, pagerlp);
	}
	
	/**
	 * Reads the detalles_partido object into partido and draws the header. getInt and getString
	 * throw JSONException for a missing key, which stops the method before loadMainUI; only
	 * "canales" is optional and defaults to empty. The local estado shadows the static field, so
	 * the intent status used by initTabs does not change. It is called from the main request and
	 * from any tab loading with loadMain true, always from Volley callbacks on the main thread,
	 * which loadMainUI needs.
	 */
	public static void loadMainData(JSONObject js) throws JSONException{
		int jornada = js.getInt("jornada");
		String local = js.getString("local");
		String visitante = js.getString("visitante");
		String resultado = js.getString("resultado");
		String fecha = js.getString("fecha");
		String hora = js.getString("hora");
		String estado = js.getString("estado");
		String bandera_local = js.getString("escudo_local");
		String bandera_visitante = js.getString("escudo_visitante");
		String minuto_actual = js.getString("minuto_actual");
		String estadio = js.getString("estadio");
		String foto_estadio = js.getString("foto_estadio");
		// Writes the static field that initTabs reads.
		hay_eventos = js.getInt("hay_eventos");
		String canalesTV = "";
		try{
			canalesTV = js.getString("canales");
		} catch (JSONException e){

		}
		// The final argument is passed as null.
		partido = new Partido(idPartido, jornada, local, visitante, resultado, fecha, hora, estado, bandera_local, bandera_visitante, minuto_actual, estadio, foto_estadio, null);
		partido.setCanales_tv(canalesTV);
		loadMainUI();
	}
	
	/**
	 * Fetches the match details once; on success it parses them and then builds the tabs, so a
	 * parse error leaves the screen without tabs and shows a toast.
	 */
	public void LoadMainJSON(){
		// The short display name of the device zone, for example "GMT+01:00" or "CET", is sent
		// URL-encoded as gtm.
		TimeZone tz = TimeZone.getDefault(); 
		String gtm = tz.getDisplayName(false, TimeZone.SHORT);
		jsObjRequestMain = new JsonObjectRequest(Request.Method.GET, 
				"http://www.servidor-partidos.example/auto/getJSonFutbol.php?app=app_aguila&zona=detalle&id_partido="+idPartido+"&gtm="+Uri.encode(gtm), 
				null,
				new Response.Listener<JSONObject>() { 
					@Override 
					public void onResponse(JSONObject json) {
						try { 							
							// The match data sits under "detalles_partido"; without that key a
							// JSONException goes to the toast branch.
							json = json.getJSONObject("detalles_partido");
							loadMainData(json);
							initTabs();
						} catch (JSONException e) {
							e.printStackTrace();
							Log.e("app_aguila", "JSON Error: "+e.toString());
							Toast.makeText(activity, getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("app_aguila", "JSON Error: "+e.toString());
						}
					}
				},
				new Response.ErrorListener() { 
					@Override 
					public void onErrorResponse(VolleyError error) {
						// Network or server failures show the same loading error toast, and the
						// spinner stays visible.
						Log.e("app_aguila", "Load data error: "+error.toString());
						Toast.makeText(activity, getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
					}
				}
			);
		// The tag lets the reload button cancel a request still waiting before it starts a new
		// one.
		jsObjRequestMain.setTag(REQUEST_MAIN);
		mRequestQueue.add(jsObjRequestMain);
	}
	
	@SuppressLint("NewApi")
	public static void loadMainUI(){
		ProgressBar cargando = (ProgressBar) activity.findViewById(R.id.cargando);
		cargando.setVisibility(View.GONE);
		
		mainLoaded = true;
		TextView local = (TextView) activity.findViewById(R.id.equipoLocal);
		TextView visitante = (TextView) activity.findViewById(R.id.equipoVisitante);
		ImageView banderaLocal = (ImageView)activity.findViewById(R.id.banderaLocal);
		ImageView banderaVisitante = (ImageView)activity.findViewById(R.id.banderaVisitante);
		TextView hora = (TextView) activity.findViewById(R.id.hora);
		TextView dia = (TextView) activity.findViewById(R.id.dia);
		
		local.setTypeface(tf2);
		visitante.setTypeface(tf2);
		dia.setTypeface(tf2);
		hora.setTypeface(tf2);
		
		// The crest path is appended to url_imagenes and the image is scaled to a dp32 square.
		Picasso.with(activity).load(url_imagenes+partido.getBandera_local()).resize(dp32, dp32).into(banderaLocal);
		Picasso.with(activity).load(url_imagenes+partido.getBandera_visitante()).resize(dp32, dp32).into(banderaVisitante);
		
		local.setText(partido.getLocal());
		visitante.setText(partido.getVisitante());
		// An empty result means the match has no score yet, so the kickoff time is shown in its
		// place.
		if(!partido.getResultado().equals("")){
			hora.setText(partido.getResultado());
		} else {
			hora.setText(partido.getHora());
		}
		
		if(!partido.getMinuto_actual().equals("")){
			String estado = partido.getMinuto_actual();
			// Status words become localized text: "Fin" or "Fin." become the fin string, "Desc."
			// becomes descanso and "Susp." becomes aplazado; any other value is a minute and gets
			// an apostrophe, so "67" shows as "67'". The result is upper-cased with US rules.
			if(estado.equalsIgnoreCase("Fin") || estado.equalsIgnoreCase("Fin."))
				estado = activity.getString(R.string.fin);
			else if(estado.equals("Desc."))
				estado = activity.getString(R.string.descanso);
			else if(estado.equals("Susp."))
				estado = activity.getString(R.string.aplazado);
			else if(estado.equals("")) 
				estado = activity.getString(R.string.sin_comenzar);
			else if(!estado.equals(""))
				estado += "'";
			dia.setText(estado.toUpperCase(Locale.US));
		} else {
			try {
				// The date arrives as yyyy-MM-dd and is shown in the device's short date format;
				// if parsing fails the stack trace is printed and the view keeps its layout text.
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
				SimpleDateFormat formatDia = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				Date date = formatDia.parse(partido.getFecha());
				String strDia = df.format(date);
				dia.setText(strDia);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
     * Gets the current registration id for application on GCM service, if there is one.
     *
     * @return registration id, or empty string if none is stored.
     */
    private String getRegistrationId(Context context) {
        // Reads from the same ".regid" file as prefs in onCreate.
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("app_aguila", "Registration not found.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // The file name is the package name with ".regid" appended; it is private to the app.
        return getSharedPreferences(context.getPackageName()+".regid",
                Context.MODE_PRIVATE);
    }
	
	@Override
	public void onBackPressed() {
		// These flags are static; they are cleared here and again when a screen is created.
		mainLoaded = false;
		eventosLoaded = false;
		alineacionesLoaded = false;
		informacionLoaded = false;
		// When the screen was opened with deAlerta, MainActivity is started before finishing, so
		// going back lands there.
		if(deAlerta){
			Intent intent = new Intent(activity, MainActivity.class);
	        startActivity(intent);
		}
		finish();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(REQUEST_ALINEACIONES);
			mRequestQueue.cancelAll(REQUEST_EVENTOS);
			mRequestQueue.cancelAll(REQUEST_INFORMACION);
		}
		// Pairs with activityStart in onStart for the analytics screen tracking.
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	/**
	 * Maps each page position to a new fragment and a title through CONTENT. FragmentPagerAdapter
	 * calls getItem only when no fragment exists yet for that position, so each tab is created
	 * once per fragment manager. The switch covers all three ids that initTabs can put in CONTENT.
	 */
	private static class PartidoFragmentAdapter extends FragmentPagerAdapter {
		 
        public PartidoFragmentAdapter(FragmentManager fm) {
            super(fm);
        }
 
        @Override
        public Fragment getItem(int position) {
            Fragment f = null;
            switch (CONTENT.get(position)) {
			case R.string.alineaciones:
				f = AlineacionFragment.newInstance();
				break;
			case R.string.eventos:
				f = EventosFragment.newInstance();
				break;
			case R.string.informacion:
				f = InformacionFragment.newInstance();
				break;
			}
            return f;
        }
 
        @Override
        public CharSequence getPageTitle(int position) {
        	// The title is the tab's string with tf1 applied over its whole length, from 0 to
        	// s.length().
        	SpannableString s = new SpannableString(activity.getString(CONTENT.get(position)));
    		s.setSpan(new CustomTypefaceSpan("", tf1), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		
    		return s;
        }
 
        @Override
        public int getCount() {
            // Between two and three pages, depending on initTabs.
            return CONTENT.size();
        }
    }
	
	/**
	 * Information tab: stadium, capacity, referee and TV channels in one block, and the two
	 * coaches in a second block, drawn from its own request.
	 */
	public static class InformacionFragment extends Fragment{
		private View rootView;
		
		public static Fragment newInstance() {
			return new InformacionFragment();
		}
		
		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			// The loaded flag is static and shared across instances, so only the first visible
			// informacion tab of a screen triggers a load until a new screen or onBackPressed
			// resets it.
			if (isVisibleToUser && !informacionLoaded) {
				LoadJSON(!mainLoaded);
				informacionLoaded = true;
			}
		}
		
		@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
		
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.activity_partido_informacion, container, false);
			
            return rootView;
        }
		
		/**
		 * Requests the informacion part of the match details. On success it rebuilds
		 * contenedorInformacion from scratch, so a reload replaces the old rows rather than adding
		 * to them, and when loadMain is true it then draws the header from the same
		 * "detalles_partido" object.
		 */
		public void LoadJSON(final boolean loadMain){
			if(rootView != null){
				ProgressBar cargando = (ProgressBar) rootView.findViewById(R.id.cargando);
				cargando.setVisibility(View.VISIBLE);
			}
			
			TimeZone tz = TimeZone.getDefault(); 
			// Same zone name as the main request, sent as gtm.
			String gtm = tz.getDisplayName(false, TimeZone.SHORT);
			jsObjRequestInformacion = new JsonObjectRequest(Request.Method.GET, 
					"http://www.servidor-partidos.example/auto/getJSonFutbol.php?app=app_aguila&zona=detalle&id_partido="+idPartido+"&tipo=informacion&gtm="+Uri.encode(gtm), 
					null,
					new Response.Listener<JSONObject>() { 
						@Override 
						public void onResponse(JSONObject json) { 							
							try {
								ProgressBar cargando = (ProgressBar) rootView.findViewById(R.id.cargando);
								cargando.setVisibility(View.GONE);
								
								JSONObject js = json.getJSONObject("detalles_partido");
								// Each key read here must be present or a JSONException stops the
								// rendering and shows a toast; racha_local, racha_visitante and
								// pronostico are read only for that check, and their values are
								// not used.
								String estadio = js.getString("estadio");
								String capacidad_estadio = js.getString("capacidad_estadio");
								String entrenador_local = js.getString("entrenador_local");
								String entrenador_visitante = js.getString("entrenador_visitante");
								String arbitro = js.getString("arbitro");
								js.getString("racha_local");
								js.getString("racha_visitante");
								js.getString("pronostico");
								String canales_tv = js.getString("canales");					
								
								// A numeric capacity gets the locale's grouping, so "45000"
								// becomes "45,000" in English locales; a value that is not a
								// number is left as received.
								if(!capacidad_estadio.equals(""))
								try {
									int cap = Integer.parseInt(capacidad_estadio);
									NumberFormat formatter = NumberFormat.getInstance();
									capacidad_estadio = formatter.format(cap);
								} catch (Exception e) { }
								
								// Empty stadium, capacity and coach values show as "-"; an empty
								// referee or channel list instead leaves its line out.
								if(estadio.equals("")) estadio = "-";
								if(capacidad_estadio.equals("")) capacidad_estadio = "-";
								if(entrenador_local.equals("")) entrenador_local = "-";
								if(entrenador_visitante.equals("")) entrenador_visitante = "-";
								
								LinearLayout contenedorInformacion = (LinearLayout) rootView.findViewById(R.id.contenedorInformacion);
								contenedorInformacion.removeAllViews();
								LinearLayout.LayoutParams infolp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								
								RelativeLayout infoEstadio = new RelativeLayout(getActivity());
								infoEstadio.setBackgroundResource(R.drawable.bg_fila_par);
								infoEstadio.setPadding(dp15, dp15, dp15, dp15);
								
								TextView tvestadio = new TextView(getActivity());
								tvestadio.setId(Utils.generateViewId());
								tvestadio.setTypeface(tf1);
								tvestadio.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
								tvestadio.setText(Html.fromHtml("<strong>"+getString(R.string.estadio)+": </strong>"+estadio));
								tvestadio.setTextColor(Color.parseColor("#777777"));
								RelativeLayout.LayoutParams caplp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								caplp.addRule(RelativeLayout.BELOW, tvestadio.getId());
								// A third of dp15 as the gap between lines; at density 2.0 that is
								// 30 / 3 = 10 pixels.
								caplp.setMargins(0, dp15/3, 0, 0);
								
								TextView tvcapacidad = new TextView(getActivity());
								tvcapacidad.setId(Utils.generateViewId());
								tvcapacidad.setTypeface(tf1);
								tvcapacidad.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
								tvcapacidad.setText(Html.fromHtml("<strong>"+getString(R.string.capacidad)+": </strong>"+capacidad_estadio));
								tvcapacidad.setTextColor(Color.parseColor("#777777"));
								
								TextView tvcanales = new TextView(getActivity());
								// The channels view always exists but is only filled and added
								// when channels are present.
								if(!canales_tv.equalsIgnoreCase("")){
									tvcanales.setId(Utils.generateViewId());
									tvcanales.setTypeface(tf1);
									tvcanales.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
									tvcanales.setText(Html.fromHtml("<strong>"+getString(R.string.canales_tv)+": </strong>"+canales_tv));
									tvcanales.setTextColor(Color.parseColor("#777777"));
								}
								RelativeLayout.LayoutParams canlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								canlp.setMargins(0, dp15/3, 0, 0);	
								
								TextView tvarbitro = null;
								// Vertical order in the first block: stadium, capacity, then the
								// referee if any, then the channels under the referee, or directly
								// under capacity when there is no referee.
								if(!arbitro.equalsIgnoreCase("")){
									RelativeLayout.LayoutParams arblp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
									arblp.addRule(RelativeLayout.BELOW, tvcapacidad.getId());
									arblp.setMargins(0, dp15/3, 0, 0);
									
									tvarbitro = new TextView(getActivity());
									tvarbitro.setId(Utils.generateViewId());
									tvarbitro.setTypeface(tf1);
									tvarbitro.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
									tvarbitro.setText(Html.fromHtml("<strong>"+getString(R.string.arbitro)+": </strong>"+arbitro));
									tvarbitro.setTextColor(Color.parseColor("#777777"));
									infoEstadio.addView(tvarbitro, arblp);
									if(!canales_tv.equalsIgnoreCase("")){
										canlp.addRule(RelativeLayout.BELOW, tvarbitro.getId());
										infoEstadio.addView(tvcanales, canlp);
									}
								} else if(!canales_tv.equalsIgnoreCase("")){
									canlp.addRule(RelativeLayout.BELOW, tvcapacidad.getId());
									infoEstadio.addView(tvcanales, canlp);
								}
								// The stadium line has no rule, so it sits at the top of the block
								// and the other lines are placed below it by id.
								infoEstadio.addView(tvestadio);
								infoEstadio.addView(tvcapacidad, caplp);
								
								
								RelativeLayout infoEntrenadores = new RelativeLayout(getActivity());
								infoEntrenadores.setBackgroundResource(R.drawable.bg_fila_impar);
								infoEntrenadores.setPadding(dp15, dp15, dp15, dp15);
								
								TextView tvlocal = new TextView(getActivity());
								tvlocal.setId(Utils.generateViewId());
								tvlocal.setTypeface(tf1);
								tvlocal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
								tvlocal.setText(Html.fromHtml("<strong>"+getString(R.string.entrenador_local)+": </strong>"+entrenador_local));
								tvlocal.setTextColor(Color.parseColor("#777777"));
								RelativeLayout.LayoutParams vislp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								vislp.addRule(RelativeLayout.BELOW, tvlocal.getId());
								vislp.setMargins(0, dp15/3, 0, 0);
								
								TextView tvvisitante = new TextView(getActivity());
								tvvisitante.setId(Utils.generateViewId());
								tvvisitante.setTypeface(tf1);
								tvvisitante.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
								tvvisitante.setText(Html.fromHtml("<strong>"+getString(R.string.entrenador_visitante)+": </strong>"+entrenador_visitante));
								tvvisitante.setTextColor(Color.parseColor("#777777"));
								
								infoEntrenadores.addView(tvlocal);
								infoEntrenadores.addView(tvvisitante, vislp);
								
								// The stadium block and the coaches block share one set of params,
								// full width and wrap height.
								contenedorInformacion.addView(infoEstadio, infolp);
								contenedorInformacion.addView(infoEntrenadores, infolp);
								
								// The header is parsed after the tab is drawn, so an error in the
								// header data leaves this tab's content in place and still shows
								// the toast.
								if(loadMain)
									loadMainData(js);
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e("app_aguila", "JSON Error: "+e.toString());
								Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("app_aguila", "JSON Error: "+e.toString());
							}
						}
					},
					new Response.ErrorListener() { 
						@Override 
						public void onErrorResponse(VolleyError error) {
							Log.e("app_aguila", "Load data error: "+error.toString()); 
							// getActivity is used for the toast because this listener belongs to
							// the fragment.
							Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
						}
					}
				);
			jsObjRequestInformacion.setTag(REQUEST_INFORMACION);
			mRequestQueue.add(jsObjRequestInformacion);
		}
	}
	
	/**
	 * Events tab: lists timeline events as rows, aligned by the team they belong to.
	 */
	public static class EventosFragment extends Fragment{
		/**
		 * Static, so every instance shares one list; each successful response replaces it before
		 * loadUI reads it.
		 */
		private static ArrayList<Evento> eventos = new ArrayList<Evento>();
		private View rootView;
		
		public static Fragment newInstance() {
			return new EventosFragment();
		}
		
		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			// Same first-visibility loading as the information tab, keyed on eventosLoaded.
			if (isVisibleToUser && !eventosLoaded) {
				LoadJSON(!mainLoaded);
				eventosLoaded = true;
			}
		}
		
		@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
		
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.activity_partido_eventos, container, false);
			
            return rootView;
        }
		
		/**
		 * Requests the eventos part, with version=1 in the query. Every array entry needs destino,
		 * minuto, accion and objeto, or the whole response goes to the toast branch. When loadMain
		 * is true the header comes from the same response before the list is drawn.
		 */
		public void LoadJSON(final boolean loadMain){
			if(rootView != null){
				ProgressBar cargando = (ProgressBar) rootView.findViewById(R.id.cargando);
				cargando.setVisibility(View.VISIBLE);
			}
			
			TimeZone tz = TimeZone.getDefault(); 
			String gtm = tz.getDisplayName(false, TimeZone.SHORT);
			jsObjRequestEventos = new JsonObjectRequest(Request.Method.GET, 
					"http://www.servidor-partidos.example/auto/getJSonFutbol.php?app=app_aguila&zona=detalle&id_partido="+idPartido+"&tipo=eventos&gtm="+Uri.encode(gtm)+"&version=1", 
					null,
					new Response.Listener<JSONObject>() { 
						@Override 
						public void onResponse(JSONObject json) { 							
							try {
								eventos = new ArrayList<Evento>();
								JSONArray jsarr = json.getJSONArray("eventos");
								for(int i=0; i<jsarr.length(); i++){
									JSONObject jsobj = jsarr.getJSONObject(i);
									int destino = jsobj.getInt("destino");
									int minuto = jsobj.getInt("minuto");
									String accion = jsobj.getString("accion");
									String objeto = jsobj.getString("objeto");
									Evento e = new Evento(minuto, destino, accion, objeto);
									eventos.add(e);
								}
								if(loadMain){
									json = json.getJSONObject("detalles_partido");
									loadMainData(json);
								}
								
								loadUI();
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e("app_aguila", "JSON Error: "+e.toString());
								Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("app_aguila", "JSON Error: "+e.toString());
							}
						}
					},
					new Response.ErrorListener() { 
						@Override 
						public void onErrorResponse(VolleyError error) {
							Log.e("app_aguila", "Load data error: "+error.toString()); 
							Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
						}
					}
				);
			jsObjRequestEventos.setTag(REQUEST_EVENTOS);
			mRequestQueue.add(jsObjRequestEventos);
		}
		
		/**
		 * Redraws the list from eventos after clearing the container; an empty list shows the
		 * no-events text in place of the scroll view. Rows alternate the even and odd backgrounds,
		 * starting with the even one at index 0.
		 */
		public void loadUI(){
			ProgressBar cargando = (ProgressBar) rootView.findViewById(R.id.cargando);
			cargando.setVisibility(View.GONE);
			
			LinearLayout contenedorEventos = (LinearLayout) rootView.findViewById(R.id.contenedorEventos);
			contenedorEventos.removeAllViews();
			
			TextView textoNo = (TextView) rootView.findViewById(R.id.textoNo);
			textoNo.setTypeface(tf1);
			textoNo.setText(getString(R.string.no_eventos));
			
			ScrollView scroll = (ScrollView) rootView.findViewById(R.id.scroll);
			
			if(eventos.size() == 0){
				textoNo.setVisibility(View.VISIBLE);
				scroll.setVisibility(View.GONE);
			} else {
				textoNo.setVisibility(View.GONE);
				scroll.setVisibility(View.VISIBLE);

				for(int i=0; i<eventos.size(); i++){
					Evento e = eventos.get(i);
					LinearLayout.LayoutParams cflp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					RelativeLayout contFila = new RelativeLayout(getActivity());
					if(i%2==0)
						contFila.setBackgroundResource(R.drawable.bg_fila_par);
					else
						contFila.setBackgroundResource(R.drawable.bg_fila_impar);
					
					// Half of dp15 as padding; at density 2.0 that is 30 / 2 = 15 pixels.
					contFila.setPadding(dp15/2, dp15/2, dp15/2, dp15/2);
					
					LinearLayout fila = new LinearLayout(getActivity());
					fila.setOrientation(LinearLayout.HORIZONTAL);

					int resDrawable = 0;
					String accion = e.getAccion();
					// The action picks the icon: goal, own-goal and penalty share the goal icon,
					// "inicio" and "fin" in any case get the whistle, and cards, a missed penalty
					// and a substitution each have their own icon.
					if(accion.equals("yellow-card"))
						resDrawable = R.drawable.yellow_card;
					else if(accion.equals("2nd-yellow-card"))
						resDrawable = R.drawable.second_yellow_card;
					else if(accion.equals("red-card"))
						resDrawable = R.drawable.red_card;
					else if(accion.equals("goal"))
						resDrawable = R.drawable.goal;
					else if(accion.equals("own-goal"))
						resDrawable = R.drawable.goal;
					else if(accion.equals("penalty-missed"))
						resDrawable = R.drawable.penalty_missed;
					else if(accion.equals("penalty"))
						resDrawable = R.drawable.goal;
					else if(accion.equals("substitution"))
						resDrawable = R.drawable.substitution;
					else if(accion.equalsIgnoreCase("inicio") || accion.equalsIgnoreCase("fin"))
						resDrawable = R.drawable.pito;
					
					
					LinearLayout.LayoutParams ivlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					ivlp.gravity = Gravity.CENTER_VERTICAL;
					ImageView iv = new ImageView(getActivity());
					Picasso.with(getActivity()).load(resDrawable).resize(dp32, dp32).into(iv);
					
					
					// The minute is shown with an apostrophe, for example 23 becomes "23'".
					String minuto = e.getMinuto()+"'";
					LinearLayout.LayoutParams minlp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					minlp.gravity = Gravity.CENTER_VERTICAL;
					minlp.setMargins(dp15/2, 0, dp15/2, 0);
					TextView min = new TextView(getActivity());
					min.setText(minuto);
					min.setTypeface(tf1);
					
					
					
					String descripcion = e.getObjeto();
					
					// Start and end markers become the localized upper-case match start or end
					// text.
					if(descripcion.equalsIgnoreCase("inicio"))
						descripcion = getString(R.string.inicio_partido).toUpperCase(Locale.US);
					else if(descripcion.equalsIgnoreCase("fin"))
						descripcion = getString(R.string.fin_partido).toUpperCase(Locale.US);
					
					// Each "|" in the text starts a new line, so "A|B" is shown on two lines.
					descripcion = descripcion.replace("|", "\r\n");
					
					LinearLayout.LayoutParams desclp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					desclp.gravity = Gravity.CENTER_VERTICAL;
					desclp.setMargins(dp15/2, 0, dp15/2, 0);
					
					TextView desc = new TextView(getActivity());
					desc.setText(descripcion);
					desc.setTypeface(tf1);

					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					
					// destino 0 gives a left-aligned row of icon, minute and text; 1 gives the
					// mirror image aligned to the right; any other value gives a centred row with
					// only the icon and the text.
					if(e.getDestino() == 0){
						desc.setGravity(Gravity.LEFT);
						fila.addView(iv, ivlp);
						fila.addView(min, minlp);
						fila.addView(desc, desclp);
					} else if(e.getDestino() == 1){
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						desc.setGravity(Gravity.RIGHT);
						fila.addView(desc, desclp);
						fila.addView(min, minlp);
						fila.addView(iv, ivlp);
						
					} else {
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						desc.setGravity(Gravity.CENTER);
						fila.addView(iv, ivlp);
						fila.addView(desc, desclp);
					}
					contFila.addView(fila, lp);
					contenedorEventos.addView(contFila, cflp);
				}
			}
		}
	}
	
	/**
	 * Lineups tab: starters and substitutes of both teams side by side, the home team in the left
	 * half and the visitors in the right half.
	 */
	public static class AlineacionFragment extends Fragment{
		
		private View rootView;
		/**
		 * Players grouped by their "tipo" value; LinkedHashMap keeps the groups in the order they
		 * first appear in the JSON.
		 */
		private LinkedHashMap<String, ArrayList<Jugador>> jugadoresLocal = new LinkedHashMap<String, ArrayList<Jugador>>();
		private LinkedHashMap<String, ArrayList<Jugador>> jugadoresVisitante = new LinkedHashMap<String, ArrayList<Jugador>>();
		/**
		 * The sections that are drawn, in this order; it is reset in LoadJSON.
		 */
		private ArrayList<String> cabecerasAlineacion = new ArrayList<String>();
		
		public static Fragment newInstance() {
			return new AlineacionFragment();
		}
		
		@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
		
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.activity_partido_alineaciones, container, false);
			
            return rootView;
        }
		
		@Override
		public void setUserVisibleHint(boolean isVisibleToUser) {
			super.setUserVisibleHint(isVisibleToUser);
			// Same first-visibility loading as the other tabs, keyed on alineacionesLoaded.
			if (isVisibleToUser && !alineacionesLoaded) {
				LoadJSON(!mainLoaded);
				alineacionesLoaded = true;
			}
		}
		
		/**
		 * Requests the alineaciones part and groups the home and away players by tipo into fresh
		 * maps, which replace the earlier ones. A missing key in any player stops the whole parse.
		 * When loadMain is true the header is drawn from the same response before the table.
		 */
		public void LoadJSON(final boolean loadMain){
			if(rootView != null){
				ProgressBar cargando = (ProgressBar) rootView.findViewById(R.id.cargando);
				cargando.setVisibility(View.VISIBLE);
			}
			
			cabecerasAlineacion = new ArrayList<String>();
			// Only groups whose tipo is exactly "titulares" or "suplentes" get drawn; players with
			// any other tipo are parsed but not shown.
			cabecerasAlineacion.add("titulares");
			cabecerasAlineacion.add("suplentes");
			
			TimeZone tz = TimeZone.getDefault(); 
			String gtm = tz.getDisplayName(false, TimeZone.SHORT);
			jsObjRequestAlineaciones = new JsonObjectRequest(Request.Method.GET, 
					"http://www.servidor-partidos.example/auto/getJSonFutbol.php?app=app_aguila&zona=detalle&id_partido="+idPartido+"&tipo=alineaciones&gtm="+Uri.encode(gtm), 
					null,
					new Response.Listener<JSONObject>() { 
						@Override 
						public void onResponse(JSONObject json) { 							
							try {
								JSONObject js = json.getJSONObject("alineaciones");
								
								jugadoresLocal = new LinkedHashMap<String, ArrayList<Jugador>>();
								JSONArray jsarr = js.getJSONArray("jugadores_local");
								for(int i=0; i<jsarr.length(); i++){
									JSONObject jsobj = jsarr.getJSONObject(i);
									int id_jugador = jsobj.getInt("id_jugador");
									String dorsal = jsobj.getString("dorsal");
									String nombre = jsobj.getString("nombre");
									String foto = jsobj.getString("foto");
									String posicion = jsobj.getString("posicion");
									String tipo = jsobj.getString("tipo");
									// The photo path from the JSON is prefixed with url_imagenes.
									Jugador j = new Jugador(id_jugador, dorsal, nombre, url_imagenes+foto, posicion);
									j.setTipo(tipo);
									
									// Gets or creates the list for this tipo; the put is needed
									// only for a new list and simply repeats for an existing one.
									ArrayList<Jugador> alJugador = jugadoresLocal.get(tipo);
									if(alJugador == null){
										alJugador = new ArrayList<Jugador>();
									}
									
									alJugador.add(j);
									jugadoresLocal.put(tipo, alJugador);
								}
								
								jugadoresVisitante = new LinkedHashMap<String, ArrayList<Jugador>>();
								JSONArray jsarr2 = js.getJSONArray("jugadores_visitante");
								for(int i=0; i<jsarr2.length(); i++){
									JSONObject jsobj = jsarr2.getJSONObject(i);
									int id_jugador = jsobj.getInt("id_jugador");
									String dorsal = jsobj.getString("dorsal");
									String nombre = jsobj.getString("nombre");
									String foto = jsobj.getString("foto");
									String posicion = jsobj.getString("posicion");
									String tipo = jsobj.getString("tipo");
									Jugador j = new Jugador(id_jugador, dorsal, nombre, url_imagenes+foto, posicion);
									j.setTipo(tipo);
									
									ArrayList<Jugador> alJugador = jugadoresVisitante.get(tipo);
									if(alJugador == null){
										alJugador = new ArrayList<Jugador>();
									}
									
									alJugador.add(j);
									jugadoresVisitante.put(tipo, alJugador);
								}
								
								if(loadMain){
									JSONObject jsm = json.getJSONObject("detalles_partido");
									loadMainData(jsm);
								}
								
								// loadUI needs the fragment attached for getActivity and
								// getString, so a response arriving after detachment builds no
								// table.
								if (isAdded())
									loadUI();
								
							} catch (JSONException e) {
								e.printStackTrace();
								Log.e("app_aguila", "JSON Error: "+e.toString());
								Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
								Log.e("app_aguila", "JSON Error: "+e.toString());
							}
						}
					},
					new Response.ErrorListener() { 
						@Override 
						public void onErrorResponse(VolleyError error) {
							Log.e("app_aguila", "Load data error: "+error.toString()); 
							Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
						}
					}
				);
			jsObjRequestAlineaciones.setTag(REQUEST_ALINEACIONES);
			mRequestQueue.add(jsObjRequestAlineaciones);
		}
		
		private RelativeLayout filaJugador(Jugador j, boolean local){
			RelativeLayout rl = new RelativeLayout(getActivity());
			
			return rl;
		}
		
		/**
		 * Draws a table with a header row for each non-empty section, followed by one row per
		 * index up to the larger team's count. Whether anything is shown depends only on the home
		 * map: with no home players the no-lineups text appears, whatever the visitor map holds.
		 */
		public void loadUI(){
			// Player rows alternate between these two colours by index within each section.
			int[] colors = {Color.parseColor("#fcfcfc"), Color.parseColor("#f2f2f2")};
			ProgressBar cargando = (ProgressBar) rootView.findViewById(R.id.cargando);
			cargando.setVisibility(View.GONE);
			
			TextView textoNo = (TextView) rootView.findViewById(R.id.textoNo);
			textoNo.setTypeface(tf1);
			textoNo.setText(getString(R.string.no_alineaciones));
			
			ScrollView scroll = (ScrollView) rootView.findViewById(R.id.scroll);
			
			if(jugadoresLocal.size() == 0){
				textoNo.setVisibility(View.VISIBLE);
				scroll.setVisibility(View.GONE);
			} else {
				textoNo.setVisibility(View.GONE);
				scroll.setVisibility(View.VISIBLE);
				TableLayout tabla = (TableLayout) rootView.findViewById(R.id.contenedorJugadores);
				FrameLayout.LayoutParams slp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				tabla.setLayoutParams(slp);
				// Clears the rows of an earlier load, so a reload does not append a second table.
				tabla.removeAllViews();
				
				for(int i=0; i<cabecerasAlineacion.size(); i++){
					String cabecera = cabecerasAlineacion.get(i);
					ArrayList<Jugador> jLocal = jugadoresLocal.get(cabecera);
					ArrayList<Jugador> jVisitante = jugadoresVisitante.get(cabecera);
					
					// A side with no players of this section shows as an empty half.
					if(jLocal == null) jLocal = new ArrayList<Jugador>();
					if(jVisitante == null) jVisitante = new ArrayList<Jugador>();
					// A section is drawn when at least one side has players in it.
					if(jLocal.size() > 0 || jVisitante.size() > 0){
						TableRow tr = new TableRow(getActivity());
						tr.setBackgroundResource(R.drawable.bg_header);
						// This padding and the 48 and 15 values below are raw pixels, not dp.
						tr.setPadding(15, 15, 15, 15);
						TextView th = new TextView(getActivity());
						th.setText(cabecera.toUpperCase(Locale.US));
						th.setTextColor(Color.parseColor("#444444"));
						th.setTypeface(tf1);
						tr.addView(th);
						tabla.addView(tr);
						
						
						
					
						try {
							// The side with more players gets the dividing border on its inner
							// edge; on a tie the home side gets it. With 11 home and 10 away
							// players, for example, there are 11 rows and the border is on the
							// home cells.
							boolean masLocal = true;
							int max = jLocal.size();
							if(jVisitante.size() > max){
								max = jVisitante.size();
								masLocal = false;
							}
							
							for(int j=0; j<max; j++){
								
								TableRow tr1 = new TableRow(getActivity());
								tr1.setBackgroundColor(colors[j%2]);
								LinearLayout ll = new LinearLayout(getActivity());
								// weightSum 2 with a weight of 1 for each half gives the two teams
								// equal widths.
								ll.setWeightSum(2);
								ll.setOrientation(LinearLayout.HORIZONTAL);
								
								RelativeLayout rlLocal = new RelativeLayout(getActivity());
								if(masLocal)
									rlLocal.setBackgroundResource(R.drawable.border_right_gray);
								
								rlLocal.setPadding(15, 15, 0, 15);
								try{
									
									// Past the end of the shorter list, get throws
									// IndexOutOfBoundsException; the empty catch leaves a blank
									// half, so the row still keeps its two columns.
									Jugador j1 = jLocal.get(j);
									
									ImageView foto = new ImageView(getActivity());
									// A placeholder image is shown until Picasso replaces it with
									// the photo.
									foto.setImageResource(R.drawable.px);
									if(!j1.getFoto().equals(""))
										Picasso.with(activity).load(j1.getFoto()).into(foto);
									RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(48, 48);
									rlp1.setMargins(0, 0, 15, 0);
									rlp1.addRule(RelativeLayout.CENTER_VERTICAL);
									foto.setLayoutParams(rlp1);
									// Ids only need to be unique within the cell for the RIGHT_OF
									// and BELOW rules; the home cell uses j+100 and j+200, and the
									// away cell uses j+300 and j+400.
									foto.setId(j+100);
									rlLocal.addView(foto);
									
									TextView nombre = new TextView(getActivity());
									nombre.setText(j1.getNombre());
									nombre.setTypeface(tf1);
									nombre.setSingleLine();
									nombre.setEllipsize(TruncateAt.MARQUEE);
									nombre.setTextColor(Color.parseColor("#444444"));
									RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									// The name sits to the right of the photo and the position
									// below the name, both on one line and cut as a marquee when
									// too long.
									rlp2.addRule(RelativeLayout.RIGHT_OF, foto.getId());
									nombre.setLayoutParams(rlp2);
									nombre.setId(j+200);
									nombre.setPadding(0, 0, 2, 0);
									rlLocal.addView(nombre);
									
									TextView posicion = new TextView(getActivity());
									posicion.setText(j1.getPosicion());
									posicion.setTypeface(tf1);
									posicion.setSingleLine();
									posicion.setEllipsize(TruncateAt.MARQUEE);
									posicion.setSingleLine();
									posicion.setTextColor(Color.parseColor("#888888"));
									RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									rlp3.addRule(RelativeLayout.RIGHT_OF, foto.getId());
									rlp3.addRule(RelativeLayout.BELOW, nombre.getId());
									posicion.setLayoutParams(rlp3);
									rlLocal.addView(posicion);
									
								} catch(IndexOutOfBoundsException e){
									
								}
								
								

								RelativeLayout rlVisitante = new RelativeLayout(getActivity());
								if(!masLocal)
									rlVisitante.setBackgroundResource(R.drawable.border_left_gray);
								rlVisitante.setPadding(0, 15, 15, 15);
								try{
									
									Jugador j1 = jVisitante.get(j);
									
									ImageView foto = new ImageView(getActivity());
									foto.setImageResource(R.drawable.px);
									if(!j1.getFoto().equals(""))
										Picasso.with(activity).load(j1.getFoto()).into(foto);
									RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(48, 48);
									rlp1.setMargins(15, 0, 0, 0);
									// The away cell mirrors the home cell, with the photo on the
									// right and the text right-aligned to its left.
									rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									rlp1.addRule(RelativeLayout.CENTER_VERTICAL);
									foto.setLayoutParams(rlp1);
									foto.setId(j+300);
									rlVisitante.addView(foto);
									
									TextView nombre = new TextView(getActivity());
									nombre.setText(j1.getNombre());
									nombre.setTypeface(tf1);
									nombre.setGravity(Gravity.RIGHT);
									nombre.setSingleLine();
									nombre.setEllipsize(TruncateAt.MARQUEE);
									nombre.setTextColor(Color.parseColor("#444444"));
									RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									rlp2.addRule(RelativeLayout.LEFT_OF, foto.getId());
									nombre.setLayoutParams(rlp2);
									nombre.setId(j+400);
									nombre.setPadding(2, 0, 0, 0);
									rlVisitante.addView(nombre);
									
									TextView posicion = new TextView(getActivity());
									posicion.setText(j1.getPosicion());
									posicion.setTypeface(tf1);
									posicion.setGravity(Gravity.RIGHT);
									posicion.setSingleLine();
									posicion.setEllipsize(TruncateAt.MARQUEE);
									posicion.setSingleLine();
									posicion.setTextColor(Color.parseColor("#888888"));
									RelativeLayout.LayoutParams rlp3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									rlp3.addRule(RelativeLayout.LEFT_OF, foto.getId());
									rlp3.addRule(RelativeLayout.BELOW, nombre.getId());
									posicion.setLayoutParams(rlp3);
									rlVisitante.addView(posicion);
									
								} catch(IndexOutOfBoundsException e){
									
								}
								
								LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
								ll.addView(rlLocal, lp2);
								LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
								ll.addView(rlVisitante, lp3);
								
								// Each table row holds one horizontal layout that spans the full
								// width, with both halves inside it.
								TableRow.LayoutParams lp1 = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								tr1.addView(ll, lp1);
								TableLayout.LayoutParams lpt = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
								tabla.addView(tr1, lpt);
							}
						} catch(NullPointerException e){
							Log.e("app_aguila", e.toString());
						}

						
					}	
				}
			}
		}
	}
}
