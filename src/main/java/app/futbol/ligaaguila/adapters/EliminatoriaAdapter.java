/*
 * Builds match rows for a list of Partido. Besides team names, flags, the score or "vs" and the
 * kickoff time converted from Madrid time to the device zone, each row shows the match date in the
 * device's short date format and the aggregate score in brackets when there is one. Rows get
 * alternating backgrounds by position. Flags load through the Universal Image Loader singleton,
 * which each constructor call configures with white placeholders and memory and disk caching
 * before any row is drawn. getView recycles rows through a ViewHolder kept in the view tag, and
 * refreshList tells the list that the data changed.
 */
package app.futbol.ligaaguila.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class EliminatoriaAdapter extends ArrayAdapter<Partido> {
    /**
     * This field is static, so all instances share it. Every constructor call reassigns it to the
     * same singleton and runs init again.
     */
    private static ImageLoader imageLoader;
    private Context context;
    private int resource;

    public EliminatoriaAdapter(Context context, int resource, List<Partido> data) {
        super(context, resource, data);
        this.context = context;
        this.resource = resource;

        // One white drawable serves as the image while loading, for an empty URI and on failure,
        // so a flag slot never keeps a recycled image.
        Drawable d = new ColorDrawable(Color.WHITE);

        imageLoader = ImageLoader.getInstance();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(d)
                .showImageForEmptyUri(d)
                .showImageOnFail(d)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .build();

        // displayImage in getView depends on this configuration, so the constructor must run
        // before any row is drawn.
        imageLoader.init(config);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;

        // Only a fresh row is inflated and has its views looked up. Recycled rows reuse the holder
        // from their tag.
        if (v == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = infalInflater.inflate(this.resource, null);

            holder = new ViewHolder();
            holder.banderaLocal = (ImageView) v.findViewById(R.id.banderaLocal);
            holder.banderaVisitante = (ImageView) v.findViewById(R.id.banderaVisitante);

            holder.local = (TextView) v.findViewById(R.id.equipoLocal);
            holder.visitante = (TextView) v.findViewById(R.id.equipoVisitante);
            holder.resultado = (TextView) v.findViewById(R.id.resultado);
            holder.iconoHora = (TextView) v.findViewById(R.id.iconoHora);
            holder.textoHora = (TextView) v.findViewById(R.id.textoHora);
            holder.iconoCalendario = (TextView) v.findViewById(R.id.iconoCalendario);
            holder.textoCalendario = (TextView) v.findViewById(R.id.textoCalendario);
            holder.ultimosLocal = (TextView) v.findViewById(R.id.ultimosLocal);
            holder.ultimosVisitante = (TextView) v.findViewById(R.id.ultimosVisitante);
            holder.estadoPartido = (TextView) v.findViewById(R.id.estadoPartido);

            holder.superior = (RelativeLayout) v.findViewById(R.id.superior);
            holder.inferior = (RelativeLayout) v.findViewById(R.id.inferior);

            holder.activadas = false;

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        Partido p = getItem(position);

        Typeface fa = Typeface.createFromAsset(this.context.getAssets(), "fonts/fontawesome-webfont.ttf");
        Typeface tf1 = Typeface.createFromAsset(this.context.getAssets(), "fonts/Montserrat-Regular.ttf");
        Typeface tf2 = Typeface.createFromAsset(this.context.getAssets(), "fonts/Oswald-Light.ttf");

        // A null item keeps the row's old contents, but the background and padding below are still
        // applied.
        if (p != null) {
            // Seteo de las fuentes para los textos
            holder.local.setTypeface(tf2);
            holder.visitante.setTypeface(tf2);
            holder.resultado.setTypeface(tf1);
            holder.textoCalendario.setTypeface(tf1);
            holder.textoHora.setTypeface(tf1);

            holder.iconoCalendario.setTypeface(fa);
            holder.iconoHora.setTypeface(fa);

            // Seteo del texto para los iconos
            holder.iconoCalendario.setText(context.getString(R.string.fa_calendario));
            holder.iconoHora.setText(context.getString(R.string.fa_hora));

            // Seteo del nombre de cada equipo
            holder.local.setText(p.getLocal());
            holder.visitante.setText(p.getVisitante());

            // Seteo de las imágenes de las banderas
            holder.banderaLocal.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
            holder.banderaVisitante.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));

            // The loader shows the white placeholder until the flag arrives, taking it from the
            // memory or disk cache when it is there.
            imageLoader.displayImage(p.getBandera_local(), holder.banderaLocal);
            imageLoader.displayImage(p.getBandera_visitante(), holder.banderaVisitante);

            String global = p.getGlobal();

            // When the aggregate is empty, estadoPartido is cleared, so a recycled row does not
            // keep the aggregate from another match. A null value would throw.
            if (!global.equals("")) {
                // For example, an aggregate of "3-2" is shown as "(3-2)".
                holder.estadoPartido.setText("(" + global + ")");
                holder.estadoPartido.setTypeface(tf1);
            } else {
                holder.estadoPartido.setText("");
            }

            String resultado = p.getResultado();

            // An empty result string means no score yet, so "vs" is shown. A null result would
            // throw.
            if (resultado.equals("")) {
                holder.resultado.setText("vs");
            } else {
                holder.resultado.setText(resultado);
            }

            String strDia;
            // The short style follows the device locale, so the same yyyy-MM-dd input reads
            // differently on devices with different languages.
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());

            try {
                // Parsing and formatting both use the device's default zone, so the day shown is
                // the same calendar day as the input string.
                strDia = df.format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(p.getFecha()));
            } catch (ParseException e) {
                // If fecha does not match yyyy-MM-dd, the raw string is shown unchanged.
                strDia = p.getFecha();
            }

            holder.textoCalendario.setText(strDia);

            // hora keeps the raw string, so that is what appears when the parse below fails.
            String hora = p.getHora();

            // The time is read as Madrid local time on the match's date and rewritten in the
            // device zone, so the daylight-saving rules of that day apply.
            try {
                String horaLocalizada = p.getFecha() + " " + p.getHora();
                SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                sourceFormat.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
                Date parsed = sourceFormat.parse(horaLocalizada);
                TimeZone tz = TimeZone.getDefault();
                SimpleDateFormat destFormat = new SimpleDateFormat("HH:mm", Locale.US);
                destFormat.setTimeZone(tz);

                // Only hours and minutes are kept, so a conversion that crosses midnight does not
                // change the date shown by textoCalendario.
                hora = destFormat.format(parsed);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            holder.textoHora.setText(hora);
        }

        // Even positions get the fondo1 pair and odd positions the fondo2 pair, so neighbouring
        // rows alternate: position 0 uses fondo1, position 1 uses fondo2, position 2 uses fondo1
        // again. This runs for null items too.
        if (position % 2 == 0) {
            holder.superior.setBackgroundResource(R.drawable.fondo1_arriba);
            holder.inferior.setBackgroundResource(R.drawable.fondo1_abajo);
        } else {
            holder.superior.setBackgroundResource(R.drawable.fondo2_arriba);
            holder.inferior.setBackgroundResource(R.drawable.fondo2_abajo);
        }

        // Converts 10 dp and 15 dp to pixels for the screen density. For example, at density 1.5
        // they become 15 px and 22 px after truncation by the cast.
        int pxAll = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.context.getResources().getDisplayMetrics());
        int pxBot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.context.getResources().getDisplayMetrics());

        // Padding is 10 dp on the top and sides and 15 dp at the bottom.
        holder.superior.setPadding(pxAll, pxAll, pxAll, pxBot);

        return v;
    }

    /**
     * Asks the attached list to rebind its rows from the adapter's current data.
     */
    public void refreshList() {
        notifyDataSetChanged();
    }

    /**
     * Caches one row's child views. A single instance is stored in each row's tag.
     */
    static class ViewHolder {
        ImageView banderaLocal, banderaVisitante;
        TextView local, textoHora, resultado, visitante, iconoHora, ultimosLocal, ultimosVisitante, global, iconoCalendario, textoCalendario, estadoPartido;
        RelativeLayout superior, inferior;
        int position;
        boolean activadas;
    }
}
