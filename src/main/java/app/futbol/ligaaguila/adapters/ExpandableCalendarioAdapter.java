/*
 * Feeds an expandable list in which each group is a day and its children are that day's matches.
 * Groups follow the order of the dias list of keys, and children come from the partidos map looked
 * up with each group's key, so every key in dias needs a list in the map. Group headers show the
 * key as a localized long date, with an arrow that follows the expanded state. Child rows show
 * teams, flags loaded by Picasso, the score or "vs" and the kickoff time converted from Madrid
 * time to the device zone. Child backgrounds alternate within each group.
 */
package app.futbol.ligaaguila.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.util.LongSparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.classes.Partido;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExpandableCalendarioAdapter extends BaseExpandableListAdapter {
    /**
     * Holds two light greys that alternate by child index within a group.
     */
    private static final int[] colors = {Color.parseColor("#f2f2f2"), Color.parseColor("#fcfcfc")};
    private Context context;
    private ArrayList<Long> dias;
    private LongSparseArray<ArrayList<Partido>> partidos;

    /**
     * Stores the given list and map without copying them, so later calls read whatever they hold
     * at that moment.
     */
    public ExpandableCalendarioAdapter(Context context, ArrayList<Long> dias, LongSparseArray<ArrayList<Partido>> partidos) {
        this.context = context;
        this.dias = dias;
        this.partidos = partidos;
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Maps the group index to its day key, then the key to that day's match list. A key with
        // no list in the map gives null, and the next call throws.
        return partidos.get(dias.get(groupPosition)).get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is just its index within the group. That is consistent with hasStableIds
        // returning false.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Relies on the same lookup as getChild, so a day key missing from the map makes this
        // throw.
        return partidos.get(dias.get(groupPosition)).size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        // Only a fresh row is inflated from the fixed calendar row layout and searched for its
        // views. Recycled rows reuse the holder from their tag.
        if (v == null) {

            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = infalInflater.inflate(R.layout.itemlistrow_calendario, null);

            holder = new ViewHolder();
            holder.banderaLocal = (ImageView) v.findViewById(R.id.banderaLocal);
            holder.banderaVisitante = (ImageView) v.findViewById(R.id.banderaVisitante);

            holder.local = (TextView) v.findViewById(R.id.equipoLocal);
            holder.visitante = (TextView) v.findViewById(R.id.equipoVisitante);
            holder.resultado = (TextView) v.findViewById(R.id.resultado);
            holder.iconoHora = (TextView) v.findViewById(R.id.iconoHora);
            holder.textoHora = (TextView) v.findViewById(R.id.textoHora);
            holder.ultimosLocal = (TextView) v.findViewById(R.id.ultimosLocal);
            holder.ultimosVisitante = (TextView) v.findViewById(R.id.ultimosVisitante);

            holder.superior = (RelativeLayout) v.findViewById(R.id.superior);
            holder.inferior = (RelativeLayout) v.findViewById(R.id.inferior);

            // position is recorded only when the row is first created, so after recycling it keeps
            // that first index.
            holder.position = childPosition;

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        Partido p = (Partido) getChild(groupPosition, childPosition);

        Typeface fa = Typeface.createFromAsset(this.context.getAssets(), "fonts/fontawesome-webfont.ttf");
        Typeface tf1 = Typeface.createFromAsset(this.context.getAssets(), "fonts/Montserrat-Regular.ttf");
        Typeface tf2 = Typeface.createFromAsset(this.context.getAssets(), "fonts/Oswald-Light.ttf");

        // A null child keeps the recycled row's old contents, but the background colour below is
        // still set.
        if (p != null) {
            // Seteo de las fuentes para los textos
            holder.local.setTypeface(tf2);
            holder.visitante.setTypeface(tf2);
            holder.resultado.setTypeface(tf1);
            holder.textoHora.setTypeface(tf1);

            holder.iconoHora.setTypeface(fa);

            // Seteo del texto para los iconos
            holder.iconoHora.setText(context.getString(R.string.fa_hora));

            // Seteo del nombre de cada equipo
            holder.local.setText(p.getLocal());
            holder.visitante.setText(p.getVisitante());

            // Seteo de las imágenes de las banderas
            holder.banderaLocal.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            holder.banderaVisitante.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

            Picasso.with(context).load(p.getBandera_local()).into(holder.banderaLocal);
            Picasso.with(context).load(p.getBandera_visitante()).into(holder.banderaVisitante);

            String resultado = p.getResultado();

            // An empty result string means no score yet, so "vs" is shown. A null result would
            // throw.
            if (resultado.equals(""))
                holder.resultado.setText("vs");
            else
                holder.resultado.setText(resultado);

            String hora = p.getHora();

            // The time is read as Madrid local time on the match's date and rewritten in the device
            // zone, and on a parse failure the raw string is kept.
            try {
                String horaLocalizada = p.getFecha() + " " + p.getHora();
                SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                sourceFormat.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
                Date parsed = sourceFormat.parse(horaLocalizada);
                TimeZone tz = TimeZone.getDefault();
                SimpleDateFormat destFormat = new SimpleDateFormat("HH:mm", Locale.US);
                destFormat.setTimeZone(tz);

                // Only hours and minutes are kept, so a shift across midnight leaves the row under
                // its original day group.
                hora = destFormat.format(parsed);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            holder.textoHora.setText(hora);

            // Converts 10 dp and 15 dp to pixels for this screen's density, with the cast
            // truncating any fraction.
            int pxAll = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.context.getResources().getDisplayMetrics());
            int pxBot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.context.getResources().getDisplayMetrics());

            holder.superior.setPadding(pxAll, pxAll, pxAll, pxBot);
        }

        // The colour is picked from the index within the group, not the overall position. Each
        // day's first match gets #f2f2f2, its second #fcfcfc, its third #f2f2f2 again, and so on.
        int colorPos = childPosition % colors.length;
        v.setBackgroundColor(colors[colorPos]);

        return v;
    }

    @Override
    public int getGroupCount() {
        return dias.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is the day key itself, boxed as a Long.
        return dias.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Long input = (Long) getGroup(groupPosition);

        // Header views are reused without a holder, so each call looks up their child views again.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.itemlistgroup_calendario, null);
        }

        Typeface fa = Typeface.createFromAsset(this.context.getAssets(), "fonts/fontawesome-webfont.ttf");
        Typeface tf2 = Typeface.createFromAsset(this.context.getAssets(), "fonts/Oswald-Light.ttf");
        Typeface tf3 = Typeface.createFromAsset(this.context.getAssets(), "fonts/Oswald-Regular.ttf");

        TextView flecha = (TextView) convertView.findViewById(R.id.flecha);
        flecha.setTypeface(fa);

        // The arrow glyph follows the group's state: up when expanded, down when collapsed.
        if (isExpanded) {
            flecha.setText(context.getString(R.string.fa_flecha_arriba));
        } else {
            flecha.setText(context.getString(R.string.fa_flecha_abajo));
        }

        // The key is read as milliseconds since the epoch.
        Date d = new Date(input);

        // The pattern gives the full weekday name, the day number, the abbreviated month and the
        // year, in the device's language. The date is formatted in the default zone, so the day
        // shown depends on the device zone.
        SimpleDateFormat outFormatDesc = new SimpleDateFormat("EEEE', 'd' 'MMM yyyy", Locale.getDefault());
        String output = outFormatDesc.format(d);

        TextView texto = (TextView) convertView.findViewById(R.id.texto);
        texto.setTypeface(tf3);
        texto.setText(output);

        TextView iconoCompeticion = (TextView) convertView.findViewById(R.id.iconoCompeticion);
        // Only the typeface is set here, so this icon's text has to come from the group layout.
        iconoCompeticion.setTypeface(fa);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, so they are not stable across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list deliver clicks on match rows.
        return true;
    }

    /**
     * Caches one child row's views and is kept in that row's tag.
     */
    static class ViewHolder {
        ImageView banderaLocal, banderaVisitante;
        TextView local, textoHora, resultado, visitante, iconoHora, ultimosLocal, ultimosVisitante;
        RelativeLayout superior, inferior;
        int position;
    }

}
