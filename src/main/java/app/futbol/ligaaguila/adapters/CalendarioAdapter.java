/*
 * Turns each Partido in a list into a match row for a list view. The row shows both team names,
 * both flags loaded asynchronously by Picasso, the score (or "vs" when there is none) and the
 * kickoff time converted from Madrid time to the device zone. getView reuses a recycled row when
 * one is passed in, reading its ViewHolder from the view tag rather than looking up child views
 * again. It then fills the row from the item at that position. The layout id given to the
 * constructor must contain every view id the holder looks up.
 */
package app.futbol.ligaaguila.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.futbol.ligaaguila.R;
import app.futbol.ligaaguila.classes.Partido;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarioAdapter extends ArrayAdapter<Partido> {
    private Context context;
    private int resource;

    /**
     * Keeps the context, which is used for inflating rows, reading assets and reading resources,
     * and the layout id inflated for each new row. The list goes to ArrayAdapter, which backs
     * getItem and the row count.
     */
    public CalendarioAdapter(Context context, int resource, List<Partido> data) {
        super(context, resource, data);
        this.context = context;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        // Only a fresh row is inflated and searched for its child views. The holder is then stored
        // as the view's tag, so later recycles of that row skip findViewById.
        if (v == null) {

            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = infalInflater.inflate(this.resource, null);

            holder = new ViewHolder();
            holder.banderaLocal = (ImageView) v.findViewById(R.id.banderaLocal);
            holder.banderaVisitante = (ImageView) v.findViewById(R.id.banderaVisitante);

            holder.local = (TextView) v.findViewById(R.id.equipoLocal);
            holder.visitante = (TextView) v.findViewById(R.id.equipoVisitante);
            holder.resultado = (TextView) v.findViewById(R.id.resultado);
            holder.iconoHora = (TextView) v.findViewById(R.id.iconoHora);
            holder.textoHora = (TextView) v.findViewById(R.id.textoHora);
            holder.superior = (RelativeLayout) v.findViewById(R.id.superior);
            holder.inferior = (RelativeLayout) v.findViewById(R.id.inferior);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        Partido p = getItem(position);

        // All three typefaces are created from assets on every call, including calls where the
        // item is null.
        Typeface fa = Typeface.createFromAsset(this.context.getAssets(), "fonts/fontawesome-webfont.ttf");
        Typeface tf1 = Typeface.createFromAsset(this.context.getAssets(), "fonts/Montserrat-Regular.ttf");
        Typeface tf2 = Typeface.createFromAsset(this.context.getAssets(), "fonts/Oswald-Light.ttf");

        // A null item leaves the row's views as they were, so a recycled row would keep showing
        // its previous match.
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

            // An empty result string means no score yet, so "vs" is shown instead. A null result
            // would throw here.
            if (resultado.equals(""))
                holder.resultado.setText("vs");
            else
                holder.resultado.setText(resultado);

            // hora starts as the raw string, so that raw string is what gets shown if parsing
            // fails below.
            String hora = p.getHora();

            // The time string is read as Madrid local time on the match's date ("yyyy-MM-dd") and
            // rewritten in the device's default zone, so the daylight-saving rules of that day
            // apply. For example, "20:00" on a winter day in Madrid (UTC+1) shows as "14:00" in a
            // UTC-5 zone.
            try {
                String horaLocalizada = p.getFecha() + " " + p.getHora();
                SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                sourceFormat.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
                Date parsed = sourceFormat.parse(horaLocalizada);
                TimeZone tz = TimeZone.getDefault();
                SimpleDateFormat destFormat = new SimpleDateFormat("HH:mm", Locale.US);
                destFormat.setTimeZone(tz);

                // Only hours and minutes are kept, so a shift that crosses midnight changes the
                // time but the row shows no changed day.
                hora = destFormat.format(parsed);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            holder.textoHora.setText(hora);

            // Converts 10 dp and 15 dp to pixels for this screen's density. For example, at
            // density 2.0 they become 20 px and 30 px, and the cast truncates any fraction.
            int pxAll = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.context.getResources().getDisplayMetrics());
            int pxBot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.context.getResources().getDisplayMetrics());

            // Only the superior block gets padding here: 10 dp at the sides, 15 dp at the bottom
            // and none at the top.
            holder.superior.setPadding(pxAll, 0, pxAll, pxBot);
        }

        return v;
    }

    /**
     * Caches one row's child views so a recycled row can be rebound without searching its view
     * tree. One instance lives in each row's tag.
     */
    static class ViewHolder {
        ImageView banderaLocal, banderaVisitante;
        TextView local, textoHora, resultado, visitante, iconoHora;
        RelativeLayout superior, inferior;
    }

}
