/*
 * Shows a league's standings as swipeable tabs, one table per classification. The outer fragment
 * requests the list of classifications and rebuilds a ViewPager and title indicator from it. The
 * pager adapter then makes one inner fragment per entry, and each inner fragment requests its own
 * table and builds TableRows from the returned field list and values. The request queue, fonts,
 * pixel sizes, image base URL, tab titles and indices are all static fields set by the outer
 * fragment, so onCreate and the outer load must run before any inner page builds its table. A
 * refresh reloads the list and returns to the tab that was showing.
 */
package app.futbol.ligaaguila.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.classes.Campo;
import app.futbol.ligaaguila.classes.IndiceClasificacion;
import app.futbol.ligaaguila.classes.Utils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.TitlePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClasificacionFragment extends RefreshableFragment {

    private static final String REQUEST_CLASIFICACION = "req_clasificacion";
    private static final String REQUEST_DATA = "req_competicion";

    /**
     * Captured in onCreateView and handed to each new tab adapter, so the inner pages are children
     * of this fragment.
     */
    private static android.support.v4.app.FragmentManager mChildFragmentManager;
    private static SharedPreferences pref;
    private static JsonObjectRequest jsObjRequestData;
    private static JsonObjectRequest jsObjRequestClasificacion;
    /**
     * One queue carries both the tab-list request and every per-table request; onCreate replaces
     * it each time.
     */
    private static RequestQueue mRequestQueue;
    private static Typeface tfNormal;
    private static Typeface tfLight;
    /**
     * Column descriptions of the table most recently parsed; reassigned at the start of each inner
     * response and read only within that response.
     */
    private static ArrayList<Campo> campos=new ArrayList<Campo>();
    /**
     * Pixel equivalents of 15 and 13 dip for the current display density, e.g. at density 2.0 dp13
     * is 26 px, so logos and circles become 52 px square.
     */
    private static float dp15,dp13;
    /**
     * Prefix put before every logo value; read from preferences on each outer load.
     */
    private static String url_imagenes;

    private static ViewPager pager;
    private static TitlePageIndicator indicator;
    private static ClasificacionTabAdapter adapter;
    /**
     * Kept parallel to indicesClasificaciones: position i holds the tab title, and the same
     * position there holds the index requested for that tab.
     */
    private static ArrayList<String> CONTENT =new ArrayList<String>();
    private static ArrayList<IndiceClasificacion> indicesClasificaciones =new ArrayList<IndiceClasificacion>();

    private int num_clasificacion,tab;

    /**
     * The most recently inflated outer view; loadData and its callback find the progress bar and
     * the pager container through it.
     */
    private static View rootView;

    public static ClasificacionFragment newInstance() {

        return new ClasificacionFragment();
    }

    @Override
    public void onRefreshFragment() {
        // Reloads only when a pager exists and the fragment is attached and shown. The current
        // page is passed on so the rebuilt pager reopens it, e.g. refreshing on the third tab
        // calls loadData(2).
        if(pager!=null && isAdded() && isVisible()) loadData(pager.getCurrentItem());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fonts are created once per onCreate and then reused through static fields by every table
        // cell, including those built by the inner pages.
        tfNormal = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Oswald-Regular.ttf");
        tfLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Oswald-Light.ttf");
        dp15 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
        dp13 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 13, getResources().getDisplayMetrics());
        // Stops the queue left by an earlier instance before replacing it, so its dispatchers no
        // longer run beside the new queue.
        if(mRequestQueue!=null) mRequestQueue.stop();
        mRequestQueue= Volley.newRequestQueue(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Must be assigned before loadData runs, since loadData looks up the progress bar in this
        // view.
        rootView = inflater.inflate(R.layout.fragment_clasificacion, container, false);

        // The first load after creating the view always opens tab 0.
        if(isAdded()){
            mChildFragmentManager=getChildFragmentManager();
            loadData(0);
        }

        return rootView;
    }

    /**
     * Shows the progress bar and requests the classification list with the device's time zone and
     * language. The response rebuilds the tab data, replaces the pager and indicator, and then
     * selects the given tab.
     */
    private void loadData(final int tab){

        ProgressBar progress=(ProgressBar)rootView.findViewById(R.id.loading);
        progress.setVisibility(View.VISIBLE);

        TimeZone tz = TimeZone.getDefault();
        // Short, non-daylight display name of the default zone; it is URI-encoded below so
        // characters such as '+' or ':' keep their meaning inside the query string.
        String gtm= tz.getDisplayName(false, TimeZone.SHORT);
        String lang=Locale.getDefault().getLanguage();

        jsObjRequestData = new JsonObjectRequest(Request.Method.GET,
                "http://www.futbol-datos.example/auto/getJSonFutbol.php?app=app_aguila&zona=competicion&liga=2&gtm="+Uri.encode(gtm)+"&lang="+lang,
                null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject json) {
                        // The response can arrive after the fragment has left its activity; the
                        // guard skips all work then, since getActivity and getString need an
                        // attached fragment.
                        if(isAdded()){
                            try {

                                ProgressBar progress=(ProgressBar)rootView.findViewById(R.id.loading);
                                progress.setVisibility(View.GONE);

                                // Both lists are rebuilt from empty in one loop, so a shorter
                                // reply drops old tabs and the title and index at each position
                                // stay matched.
                                CONTENT =new ArrayList<String>();
                                indicesClasificaciones =new ArrayList<IndiceClasificacion>();
                                // A missing key throws JSONException, which lands in the toast
                                // branch below with the progress bar already hidden.
                                JSONArray jsonArray2=json.getJSONArray("indices_extra_clasificaciones");
                                for(int i=0;i<jsonArray2.length();i++){
                                    JSONObject jso=jsonArray2.getJSONObject(i);
                                    String nClas=jso.getString("nombre");
                                    String indClas=jso.getString("indice");

                                    CONTENT.add(nClas);
                                    IndiceClasificacion ic=new IndiceClasificacion(nClas,indClas);
                                    indicesClasificaciones.add(ic);

                                }

                                // The preferences file is named after the package plus ".datos";
                                // when the key is absent the prefix is empty and logo values are
                                // loaded as they stand.
                                pref = getActivity().getSharedPreferences(getActivity().getPackageName() + ".datos", Context.MODE_PRIVATE);
                                url_imagenes=pref.getString("url_imagenes","");

                                // A new pager and indicator are added on each load, in place of
                                // the pair a refresh leaves from the previous one.
                                RelativeLayout contenedor=(RelativeLayout)rootView.findViewById(R.id.contenedor);
                                contenedor.removeView(indicator);
                                contenedor.removeView(pager);
                                pager = new ViewPager(getActivity());
                                // The pager needs an id because the fragment pager adapter places
                                // page fragments into it by that id; each load gets a fresh
                                // generated one.
                                pager.setId(Utils.generateViewId());
                                adapter = new ClasificacionTabAdapter(mChildFragmentManager);
                                pager.setAdapter(adapter);
                                // Keeps up to four pages on each side alive, so swiping back to a
                                // nearby table does not send its request again.
                                pager.setOffscreenPageLimit(4);

                                indicator = new TitlePageIndicator(getActivity());
                                indicator.setBackgroundColor(Utils.COLOR_FONDO_ACTIONBAR);
                                indicator.setId(Utils.generateViewId());
                                indicator.setViewPager(pager);


                                RelativeLayout.LayoutParams pagerlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                // The BELOW rule refers to the indicator's id, which is why that
                                // id is generated before this point.
                                pagerlp.addRule(RelativeLayout.BELOW, indicator.getId());

                                RelativeLayout.LayoutParams indlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                                contenedor.addView(indicator,indlp);
                                contenedor.addView(pager,pagerlp);
                                // ViewPager clamps the item to the last page, e.g. asking for tab
                                // 5 when only 3 classifications came back shows the third one.
                                pager.setCurrentItem(tab);

                            }catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("app_aguila", "JSON Error: " + e.toString());
                                Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
                            } catch(Exception e) {
                                e.printStackTrace();
                                Log.e("app_aguila", "JSON Error: " + e.toString());
                            }
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Wrapped because getString and getActivity fail once the fragment is
                        // detached; any exception here is dropped.
                        try {
                            Log.e("app_aguila", "Load data error: " + error.toString());
                            Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
                        }catch(Exception e){

                        }
                    }
                }
        );
        jsObjRequestData.setTag(REQUEST_DATA);
        mRequestQueue.add(jsObjRequestData);
    }

    /**
     * One pager page, which loads and draws a single classification table chosen by the index in
     * its arguments.
     */
    public static class InnerClasificacionFragment extends android.support.v4.app.Fragment {

        private View rootView;

        /**
         * The index is stored in the arguments rather than a field, so it is still present when
         * the pager's fragment manager recreates the page from saved state.
         */
        public static InnerClasificacionFragment newInstance(String clasif) {

            InnerClasificacionFragment f = new InnerClasificacionFragment();
            // Supply index input as an argument.
            Bundle args = new Bundle();
            args.putString("indice", clasif);
            f.setArguments(args);

            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            // This rootView is the inner fragment's own field and hides the outer static one
            // inside this class.
            rootView = inflater.inflate(R.layout.fragment_clasificacion_content, container, false);

            String indice = getArguments().getString("indice");

            loadDataClasificacion(indice);

            return rootView;
        }

        /**
         * Clears the table before requesting, so a repeat load draws it from empty. The header row
         * is built from the "campos" array and one row per entry of "valores", with cells in the
         * order of the fields.
         */
        private void loadDataClasificacion(final String indice){

            ProgressBar progress=(ProgressBar)rootView.findViewById(R.id.loading);
            progress.setVisibility(View.VISIBLE);
            final TableLayout tabla=(TableLayout)rootView.findViewById(R.id.tabla);
            tabla.removeAllViews();

            jsObjRequestClasificacion = new JsonObjectRequest(Request.Method.GET,
                    "http://www.futbol-datos.example/auto/getJSonFutbol.php?app=app_aguila&zona=competicion&liga=2&indice="+indice,
                    null,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject json) {

                            try {

                                // 10 dip truncated to whole pixels; halves of it give the
                                // horizontal padding, e.g. at density 1.5 it is 15 px and each
                                // side gets 7.
                                int dp10= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

                                ProgressBar progress=(ProgressBar)rootView.findViewById(R.id.loading);
                                progress.setVisibility(View.GONE);

                                TableRow h2=new TableRow(getActivity());

                                h2.setBackgroundResource(R.drawable.bg_header);

                                campos=new ArrayList<Campo>();

                                // The reply holds the table under the key of the requested index;
                                // a missing key throws JSONException and only the toast is shown.
                                JSONObject jsonOb=json.getJSONObject(indice);

                                JSONArray jsonArray=jsonOb.getJSONArray("campos");
                                for(int i=0;i<jsonArray.length();i++){

                                    // The first column keeps its natural width and every later
                                    // column stretches to share the rest of the row.
                                    if(i==0)	tabla.setColumnStretchable(i,false);
                                    else		tabla.setColumnStretchable(i,true);

                                    JSONObject jsTh=jsonArray.getJSONObject(i);
                                    int indiceCampo=jsTh.getInt("indice");
                                    String nombreCampo=jsTh.getString("nombre");

                                    // The "color" field gets no header cell, and the body draws no
                                    // cell for it either, so header and body columns stay aligned.
                                    if(!nombreCampo.equalsIgnoreCase("color")){

                                        String imprimirCampo=nombreCampo;

                                        // Logo columns get a blank heading; known field names are
                                        // replaced by localized strings, and any other name is
                                        // shown as received.
                                        if(nombreCampo.equalsIgnoreCase("foto") || nombreCampo.equalsIgnoreCase("escudo"))	imprimirCampo="";
                                        else if(nombreCampo.equalsIgnoreCase("equipo"))	imprimirCampo=getString(R.string.equipo);
                                        else if(nombreCampo.equalsIgnoreCase("pj"))	imprimirCampo=getString(R.string.pj);
                                        else if(nombreCampo.equalsIgnoreCase("Pts."))	imprimirCampo=getString(R.string.pts);
                                        else if(nombreCampo.equalsIgnoreCase("pg"))	imprimirCampo=getString(R.string.pg);
                                        else if(nombreCampo.equalsIgnoreCase("pe"))	imprimirCampo=getString(R.string.pe);
                                        else if(nombreCampo.equalsIgnoreCase("pp"))	imprimirCampo=getString(R.string.pp);
                                        else if(nombreCampo.equalsIgnoreCase("af"))	imprimirCampo=getString(R.string.af);
                                        else if(nombreCampo.equalsIgnoreCase("ec"))	imprimirCampo=getString(R.string.ec);
                                        else if(nombreCampo.equalsIgnoreCase("dg"))	imprimirCampo=getString(R.string.dg);

                                        TextView t1=new TextView(getActivity());
                                        t1.setPadding(dp10/2, (int) ClasificacionFragment.dp15, dp10/2, (int) ClasificacionFragment.dp15);
                                        t1.setTextColor(Color.parseColor("#666666"));
                                        t1.setText(imprimirCampo);
                                        t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                        t1.setTypeface(tfNormal);
                                        t1.setSingleLine();
                                        // Every heading but the team column is centered.
                                        if(!nombreCampo.equalsIgnoreCase("equipo"))			t1.setGravity(Gravity.CENTER);

                                        h2.addView(t1);
                                    }

                                    // Every field, "color" included, is recorded in reply order;
                                    // the body loop walks this list and depends on that order.
                                    Campo c=new Campo(indiceCampo,nombreCampo);
                                    campos.add(c);

                                }
                                tabla.addView(h2);


                                JSONArray jsonArray2=jsonOb.getJSONArray("valores");
                                for(int i=0;i<jsonArray2.length();i++){

                                    TableRow row=new TableRow(getActivity());

                                    // Rows alternate white and light grey; i is never negative, so
                                    // the second test holds for every odd row.
                                    if(i%2==0)			row.setBackgroundColor(Color.parseColor("#ffffff"));
                                    else if(i%2==1)		row.setBackgroundColor(Color.parseColor("#f2f2f2"));
                                    row.setPadding(0, dp10, 0, dp10);

                                    JSONObject fila=jsonArray2.getJSONObject(i);

                                    // Defaults to grey. Fields are read in reply order, so the
                                    // circle of field 11 takes the row's color only when the
                                    // "color" field comes before it.
                                    String color_actual="gris";

                                    for(int k=0;k<campos.size();k++){

                                        Campo camp=campos.get(k);
                                        // Values are keyed by the field's numeric index as text,
                                        // e.g. index 3 reads key "3". A missing key throws and
                                        // stops the loop, but rows already added stay in the
                                        // table.
                                        String s=fila.getString(camp.getIndice()+"");

                                        if(camp.getNombre().equalsIgnoreCase("foto") || camp.getNombre().equalsIgnoreCase("escudo")){

                                            TableRow.LayoutParams flp=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                                            flp.gravity=Gravity.CENTER_VERTICAL;

                                            ImageView ivEquipo=new ImageView(getActivity());
                                            // The image path is the preferences prefix plus the
                                            // cell value, scaled to a square twice dp13 wide.
                                            Picasso.with(getActivity())
                                                    .load(url_imagenes + s)
                                                    .resize(((int) ClasificacionFragment.dp13) * 2, ((int) ClasificacionFragment.dp13) * 2)
                                                    .into(ivEquipo);

                                            row.addView(ivEquipo,flp);
                                        }
                                        else if(camp.getNombre().equalsIgnoreCase("color")){
                                            color_actual=s;
                                        }
                                        else{

                                            TextView tv=new TextView(getActivity());
                                            tv.setText(s);

                                            // Team names stay on one line and end in a marquee;
                                            // the other values are centered in smaller text.
                                            if(camp.getNombre().equalsIgnoreCase("equipo")){
                                                tv.setGravity(Gravity.CENTER_VERTICAL);
                                                tv.setTypeface(ClasificacionFragment.tfLight);
                                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                                                tv.setSingleLine();
                                                tv.setMaxLines(1);
                                                tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                            }
                                            else{
                                                tv.setGravity(Gravity.CENTER);
                                                tv.setTypeface(ClasificacionFragment.tfNormal);
                                                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                            }

                                            // Field 11 is drawn inside a circle coloured by the row's "color" value
                                            if(camp.getIndice()==11){

                                                // The circle has a fixed size of twice dp13 each
                                                // way, so the number sits in a square badge rather
                                                // than wrapping its text.
                                                TableRow.LayoutParams flp=new TableRow.LayoutParams(((int) ClasificacionFragment.dp13)*2,((int) ClasificacionFragment.dp13)*2);
                                                flp.gravity=Gravity.CENTER_VERTICAL;
                                                flp.setMargins(dp10/2, 0, dp10/2, 0);
                                                tv.setLayoutParams(flp);

                                                // Color names must match exactly, case included; any
                                                // other value, or no value, gives the grey circle.
                                                if(color_actual.equals("verde"))			tv.setBackgroundResource(R.drawable.circulo_verde);
                                                else if(color_actual.equals("verdeclaro"))	tv.setBackgroundResource(R.drawable.circulo_verde_claro);
                                                else if(color_actual.equals("azul"))		tv.setBackgroundResource(R.drawable.circulo_azul);
                                                else if(color_actual.equals("naranja"))		tv.setBackgroundResource(R.drawable.circulo_naranja);
                                                else if(color_actual.equals("rojo"))		tv.setBackgroundResource(R.drawable.circulo_rojo);
                                                else										tv.setBackgroundResource(R.drawable.circulo_gris);

                                                tv.setTextColor(Color.WHITE);
                                            }
                                            else{

                                                TableRow.LayoutParams flp=new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                                                flp.gravity=Gravity.CENTER_VERTICAL;
                                                tv.setLayoutParams(flp);
                                                tv.setPadding(dp10/2, dp10, dp10/2, dp10);

                                                // Points are drawn darker than the other statistics.
                                                if(camp.getNombre().equalsIgnoreCase("Pts."))	tv.setTextColor(Color.parseColor("#333333"));
                                                else						tv.setTextColor(Color.parseColor("#666666"));
                                            }
                                            row.addView(tv);
                                        }
                                    }

                                    tabla.addView(row);
                                }

                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("app_aguila", "JSON Error: " + e.toString());
                                Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                                Log.e("app_aguila", "JSON Error: " + e.toString());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Same guard as the outer request: failures while showing the toast on
                            // a detached fragment are dropped.
                            try {
                                Log.e("app_aguila", "Load data error: " + error.toString());
                                Toast.makeText(getActivity(), getString(R.string.error_loading), Toast.LENGTH_SHORT).show();
                            }catch(Exception e){

                            }
                        }
                    }
            );
            jsObjRequestClasificacion.setTag(REQUEST_CLASIFICACION);
            // Uses the queue made in the screen's onCreate.
            mRequestQueue.add(jsObjRequestClasificacion);
        }

    }

    /**
     * Reads the static lists each time it is called, so its count and titles follow the latest
     * outer load; getItem(pos) needs pos below the size of indicesClasificaciones.
     */
    public static class ClasificacionTabAdapter extends FragmentStatePagerAdapter {

        public ClasificacionTabAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int pos) {

            String indice =indicesClasificaciones.get(pos).getIndice();

            return InnerClasificacionFragment.newInstance(indice);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the default locale.
            return CONTENT.get(position).toUpperCase();
        }

        @Override
        public int getCount() {
            return CONTENT.size();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the support library's private child fragment manager after detaching
        try {
            // Reflection sets the private field of the support Fragment class on this instance to
            // null.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            // Both checked exceptions are rethrown unchecked, so a support library without this
            // field makes every detach crash.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

}
