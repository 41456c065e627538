/*
 * Shows a league's rounds as swipeable pages. The outer fragment fetches the round names and the
 * current round from a JSON endpoint, then builds a ViewPager with a title indicator in the
 * container, one page per round. Each page is a JornadaFragment that fetches its round's matches,
 * groups them by date into an expandable list and opens PartidoActivity when one is tapped. The
 * request queue, pager, adapter, round names and typefaces live in static fields shared by every
 * instance, and pages use the outer mRequestQueue and tf1, so the outer onCreate must run before
 * any page loads.
 */
package app.futbol.ligaaguila.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.adapters.ExpandableCalendarioAdapter;
import app.futbol.ligaaguila.classes.CustomTypefaceSpan;
import app.futbol.ligaaguila.classes.Partido;
import app.futbol.ligaaguila.classes.Utils;
import app.futbol.ligaaguila.views.PartidoActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.viewpagerindicator.TitlePageIndicator;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultadosFragment extends RefreshableFragment {
	/**
	 * Static, so the pages can use it. Each onCreate stops the queue left by an earlier instance
	 * before replacing it.
	 */
	private static RequestQueue mRequestQueue;
	/**
	 * The outer list request carries this tag so that onStop can cancel it.
	 */
	private static final String REQUEST_DATA = "req_competicion";
	/**
	 * Every page's request carries this one tag, so a single cancelAll stops all of them at once.
	 */
	private static final String REQUEST_JORNADA = "req_jornada";
	private static JornadaFragmentAdapter adapter;
	private static JsonObjectRequest jsObjRequestData;
	/**
	 * Holds one title per round, in the order the JSON gives them. Its size is the page count, and
	 * page i stands for round i + 1.
	 */
	private static ArrayList<String> jornadas = new ArrayList<String>();
	private static ViewPager pager;
	private static TitlePageIndicator indicator;
	private static View rootView;
	private static Typeface tf1;
	private static Typeface tf2;
	/**
	 * The current round from the server, counted from 1. The pager uses it minus one.
	 */
	private static int jornadaActual;
	/**
	 * Captured in onCreateView so that onRefreshFragment can build a new adapter on the same
	 * manager.
	 */
	private static FragmentManager mChildFragmentManager;

	public static Fragment newInstance() {
		return new ResultadosFragment();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Configurar tipo de letra
		tf1 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Oswald-Regular.ttf");
		tf2 = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Montserrat-Regular.ttf");
		// Stops the queue held by the previous instance so that its dispatchers do not keep
		// running after the field is replaced.
		if (mRequestQueue != null) mRequestQueue.stop();
		mRequestQueue = Volley.newRequestQueue(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_jornadas, container, false);
		
		// getChildFragmentManager needs the fragment to be attached.
		if (isAdded()) {
			mChildFragmentManager = getChildFragmentManager();
			loadData();
		}
		return rootView;
	}

	@Override
	public void onRefreshFragment() {		
		// This does nothing until loadData's response has built the pager and adapter. It runs
		// only while the fragment is on screen.
		if (isAdded() && isVisible()) {
			if (pager != null && adapter != null) {
				adapter = new JornadaFragmentAdapter(mChildFragmentManager);
				pager.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				pager.invalidate();
				// If the current round is 5, this selects page 4.
				pager.setCurrentItem(jornadaActual - 1);
			}
		}
	}

	/** Carga el listado de jornadas */
	private void loadData() {
		ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.loading);
		progress.setVisibility(View.VISIBLE);
		
		String lang = Locale.getDefault().getLanguage();
		// The device language is sent, for example "es", so the round titles come back in that
		// language.
		String url = "http://api.ligas.example/auto/getJSonFutbol.php?app=app_aguila&zona=competicion&liga=2&lang=" + lang;
		jsObjRequestData = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// The response can arrive after the fragment has been detached, and getActivity
				// would then be null.
				if (isAdded()) {
					try {
						ProgressBar progress = (ProgressBar) rootView.findViewById(R.id.loading);
						progress.setVisibility(View.GONE);
						// A missing key throws JSONException, which is caught below. The user then
						// sees the error toast and no pager is built.
						jornadaActual = json.getInt("jornada_actual");
						// This list is replaced, not cleared. The adapter reads the static field
						// on every getCount, so it sees the new list.
						jornadas = new ArrayList<String>();
						JSONArray jsonArray = json.getJSONArray("jornadas");	
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject row = jsonArray.getJSONObject(i);
							String j = row.getString("jornada_txt");	
							jornadas.add(j);
						}
						//Crea el objeto ViewPager
						pager = new ViewPager(getActivity());
						// A generated id is needed for the RelativeLayout BELOW rule.
						// FragmentPagerAdapter also uses the container id to attach and tag its
						// pages.
						pager.setId(Utils.generateViewId());
						//Configura el ViewPager
						adapter = new JornadaFragmentAdapter(mChildFragmentManager);
						pager.setAdapter(adapter);
						// This keeps three pages on each side of the current one.
						pager.setOffscreenPageLimit(3);
						pager.setCurrentItem(jornadaActual - 1);
						//Crea los indicadores de los tabs
						indicator = new TitlePageIndicator(getActivity());
						indicator.setBackgroundColor(Utils.COLOR_FONDO_ACTIONBAR);
						indicator.setId(Utils.generateViewId());
						// The adapter is set first because the indicator reads it from the pager.
						indicator.setViewPager(pager);
						//Colocar indicador y pager en el contenedor
						RelativeLayout contenedor = (RelativeLayout) rootView.findViewById(R.id.contenedor);
						RelativeLayout.LayoutParams pagerlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						// Puts the pager under the indicator. This is why the indicator needs an
						// id.
						pagerlp.addRule(RelativeLayout.BELOW, indicator.getId());
						RelativeLayout.LayoutParams indlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						contenedor.addView(indicator, indlp);
						contenedor.addView(pager, pagerlp);						
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("app_aguila", "JSON Error: " + e.toString());
						Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("app_aguila", "JSON Error: " + e.toString());
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// getString can throw once the fragment is detached. The try stops that from
				// crashing the callback.
				try{
					Log.e("app_aguila", "Load data error: " + error.toString());
					Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
				} catch (Exception e) {}
			}
		});
		// The tag is what onStop cancels. onStart then checks isCanceled to reload.
		jsObjRequestData.setTag(REQUEST_DATA); 
        mRequestQueue.add(jsObjRequestData);
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	    try {
	        // Clears the support Fragment's private child manager field by reflection.
	        // getChildFragmentManager then creates a fresh one after the next attach. If the field
	        // is missing or access is denied, the error is rethrown as a RuntimeException.
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	        childFragmentManager.setAccessible(true);
	        childFragmentManager.set(this, null);

	    } catch (NoSuchFieldException e) {
	        throw new RuntimeException(e);
	    } catch (IllegalAccessException e) {
	        throw new RuntimeException(e);
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A list of rounds that onStop cancelled before it arrived is asked for again.
		if (jsObjRequestData != null && jsObjRequestData.isCanceled()) loadData();
	}

	@Override
	public void onStop () {
		super.onStop();
		//Parar peticiones en caso de que exista
		if(mRequestQueue != null) {
			// Cancelling by tag covers the outer request and, on the next line, every page's
			// pending request.
			mRequestQueue.cancelAll(REQUEST_DATA);
			mRequestQueue.cancelAll(REQUEST_JORNADA);
		}
	}
	
	/**
	 * Page count and titles come from the static jornadas, and each page is built from its
	 * position alone.
	 */
	private class JornadaFragmentAdapter extends FragmentPagerAdapter {
		public JornadaFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {			
			// The position counts from 0. LoadJSON adds 1 to turn it into the round number.
			return JornadaFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return jornadas.size();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			SpannableString s = new SpannableString(jornadas.get(position));
			// Puts tf1 on the whole title, from 0 to its length.
			s.setSpan(new CustomTypefaceSpan("", tf1), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return s;
		}
	}

	/* ---------- Fragment (JORNADA) ---------- */
	public static class JornadaFragment extends Fragment {
		private View rootView;
		/**
		 * Static and set again by each page's onCreate. It supplies the image URL prefix for the
		 * team crests.
		 */
		private static SharedPreferences pref;
		private ExpandableListView lista;
		/**
		 * Holds one key per distinct match date. It is sorted ascending after parsing and sets the
		 * group order.
		 */
		private ArrayList<Long> dias;
		/**
		 * Maps a date key to that day's matches, kept in the order the JSON gives them.
		 */
		private LongSparseArray<ArrayList<Partido>> partidos;
		private ExpandableCalendarioAdapter adapter;
		private static int current;
		/**
		 * Each page keeps its own request so that onStart can check whether that request was
		 * cancelled.
		 */
		private JsonObjectRequest jsObjRequestJornada;

		public static Fragment newInstance(int pos) {
			JornadaFragment myFragment = new JornadaFragment();
			Bundle args = new Bundle();
			// onCreateView and onStart read this key back. It survives re-creation because it
			// lives in the arguments.
			args.putInt("posicion", pos);
			myFragment.setArguments(args);
			return myFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);			
			// The preferences file name is the package name plus ".datos".
			pref = getActivity().getSharedPreferences(getActivity().getPackageName() + ".datos", Context.MODE_PRIVATE);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_jornada_resultados, container, false);		
			// rootView belongs to this page. The static field current is shared by every
			// JornadaFragment; up to seven pages are alive at once, so the last page created
			// overwrites it.
			current = getArguments().getInt("posicion");
			// Passes the value it has just set, so this page loads its own round even if another
			// page later overwrites current.
			LoadJSON(current);
			return rootView;
		}

		@Override
		public void onStart() {
			super.onStart();
			// A round that the parent's onStop cancelled before it arrived is asked for again.
			if (jsObjRequestJornada != null && jsObjRequestJornada.isCanceled()) LoadJSON(getArguments().getInt("posicion"));
		}
		
		/** Carga el listade de resultados de la jornada */
		public void LoadJSON(int pos) {
			// The list stays hidden until loadUI decides whether there are any matches.
			lista = (ExpandableListView) rootView.findViewById(R.id.lista);
			lista.setGroupIndicator(null);
			lista.setVisibility(View.GONE);
			//Obtenemos la zona horaria
			TimeZone tz = TimeZone.getDefault();
			// Gives the short name of the default zone without daylight time, for example
			// "GMT+01:00". Uri.encode turns it into "GMT%2B01%3A00", so the '+' is not read as a
			// space.
			String gtm = tz.getDisplayName(false, TimeZone.SHORT);
			// Position 0 asks for jornada=1.
			String url = "http://api.ligas.example/auto/getJSonFutbol.php?app=app_aguila&zona=competicion&liga=2&jornada=" + (pos + 1) + "&gtm=" + Uri.encode(gtm);
			jsObjRequestJornada = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					try {
						// Fresh collections on each response, so a reload after onStart does not
						// add duplicates.
						dias = new ArrayList<Long>();
						partidos = new LongSparseArray<ArrayList<Partido>>();
						JSONArray jsonArray = json.getJSONArray("partidos");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject js = jsonArray.getJSONObject(i);
							int id_partido = js.getInt("id_partido");
							String bandera_local = js.getString("escudo_local");
							String bandera_visitante = js.getString("escudo_visitante");
							String local = js.getString("local");
							String visitante = js.getString("visitante");
							String resultado = js.getString("resultado");
							String fecha = js.getString("fecha");
							String hora = js.getString("hora");
							String estado = js.getString("estado");
							//Construye objeto partido
							Partido p = new Partido(id_partido, 0, local, visitante, resultado, fecha, hora, estado, pref.getString("url_imagenes", "") + bandera_local, pref.getString("url_imagenes", "") + bandera_visitante);
							//Obtenemos los canales de TV si existen
							String canalesTV = "";
							try {
								// The "canales" field is optional. A missing field leaves an empty
								// string rather than failing the match.
								canalesTV = js.getString("canales");
							} catch (JSONException e) {}
							p.setCanales_tv(canalesTV);
							//Obtenemos long de la fecha para usarla como clave
							Long l = new Date().getTime();
							try {
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
								// Parsed at local midnight in the default time zone, so two
								// matches dated "2000-01-02" give the same key and share one day
								// group.
								l = format.parse(fecha).getTime();
							} catch(Exception e) {}
							//Obtener lista de partidos segun la fecha del partido y añadir a la lista
							ArrayList<Partido> alPartidos = partidos.get(l);
							// The first match on a date creates its list and records the date in
							// dias once.
							if(alPartidos == null) {
								alPartidos = new ArrayList<Partido>();
						    	dias.add(l);
					    	}
							alPartidos.add(p);
					    	// For a key that already exists, this stores the same list again under
					    	// it.
					    	partidos.append(l, alPartidos);
						}
						// The groups follow dias, so it takes the same ascending order as keyAt.
						Collections.sort(dias);
						// The page may have been destroyed while the request was pending. loadUI
						// needs getActivity.
						if(isAdded()) {
							loadUI();
						}
					}  catch (JSONException e) {
						e.printStackTrace();
						Log.e("app_aguila", "JSON Error: " + e.toString());
						Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
					}  catch (Exception e) {
						e.printStackTrace();
						Log.e("app_aguila", "JSON Error: " + e.toString());
					}
				}
			}, new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("app_aguila", "Load data error: " + error.toString());
					Toast.makeText(getActivity(), getActivity().getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
				}
			});
			// Shares the tag with every other page, so the parent's onStop cancels them all.
			jsObjRequestJornada.setTag(REQUEST_JORNADA);
	        mRequestQueue.add(jsObjRequestJornada);
	    }
		
		/** Carga la UI del calendario */
		public void loadUI() {
			//Comprobar si existen partidos
			if(partidos.size() > 0) {
				// Every key has a non-empty list, so a non-zero size means there is at least one
				// match.
				lista.setVisibility(View.VISIBLE);
				adapter = new ExpandableCalendarioAdapter(getActivity(), dias, partidos);
				lista.setAdapter(adapter);
				//Listener para seleccion de hijo de expandableListView
				lista.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
						//Obtener partido seleccionado
						long l = partidos.keyAt(groupPosition);
						Partido p = partidos.get(l).get(childPosition);
						Intent intent = new Intent(getActivity(), PartidoActivity.class);
						intent.putExtra("id_partido", p.getId_partido());
						intent.putExtra("estado", p.getEstado());
						startActivity(intent);

						// Returning true consumes the click.
						return true;
					}
				});
				//Expandir todos los grupos del expandableListView
				for(int i=0; i<adapter.getGroupCount(); i++){
					lista.expandGroup(i);
				}
			} else {
				lista.setVisibility(View.GONE);
				TextView noResults = (TextView) rootView.findViewById(R.id.noResults);
				noResults.setVisibility(View.VISIBLE);
				// tf1 is the outer fragment's static typeface, set in its onCreate.
				noResults.setTypeface(tf1);
				noResults.setText(getString(R.string.no_results));
			}
		}
		
	}
}
