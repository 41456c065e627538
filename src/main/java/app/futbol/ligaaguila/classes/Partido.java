/*
 * Serializable value object for one football match: teams, flags, score, date, time, state and
 * optional live details, all kept as text. Three constructors fill different subsets of fields.
 * Values not passed to a constructor stay at their defaults (null, or 0 for ints) until a setter
 * assigns them. Getters and setters read and write the fields directly, with no checks or
 * conversion.
 */
package app.futbol.ligaaguila.classes;

import java.io.Serializable;
import java.util.ArrayList;

public class Partido implements Serializable {


    /**
     * Fixed so serialized instances stay readable while the field layout is compatible; changing
     * it makes objects serialized before the change fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1132803889747272861L;
    int id_partido;
    /**
     * Goals, minute and result are strings too, so any numeric handling has to be done by whoever
     * reads them; this class never parses them.
     */
    String fecha, hora, local, visitante, resultado, estado, bandera_local, bandera_visitante, ultimos_local, ultimos_visitante, global, grupo, goles_local, goles_visitante, minuto_actual, canales_tv, competicion, estadio, foto_estadio;
    int jornada;
    /**
     * Holds the list reference passed to the detailed constructor without copying it, so later
     * changes to that list show up here.
     */
    ArrayList<Evento> eventos;

    /**
     * Accepts a jornada argument but assigns only the id, teams, result, date, time, state and
     * both flags; competicion, minuto_actual, estadio and eventos stay null.
     */
    public Partido(int id_partido, int jornada, String local, String visitante, String resultado, String fecha, String hora, String estado, String bandera_local, String bandera_visitante) {
        this.id_partido = id_partido;
        this.local = local;
        this.visitante = visitante;
        this.resultado = resultado;
        this.fecha = fecha;
        this.hora = hora;
        this.estado = estado;
        this.bandera_local = bandera_local;
        this.bandera_visitante = bandera_visitante;

    }

    /**
     * Detailed form: the only constructor that stores jornada, the current minute, the stadium,
     * its photo and the event list.
     */
    public Partido(int id_partido, int jornada, String local, String visitante, String resultado, String fecha, String hora, String estado, String bandera_local, String bandera_visitante, String minuto_actual, String estadio, String foto_estadio, ArrayList<Evento> evento) {
        this.id_partido = id_partido;
        this.jornada = jornada;
        this.local = local;
        this.visitante = visitante;
        this.resultado = resultado;
        this.fecha = fecha;
        this.hora = hora;
        this.estado = estado;
        this.bandera_local = bandera_local;
        this.bandera_visitante = bandera_visitante;
        this.minuto_actual = minuto_actual;
        this.estadio = estadio;
        this.foto_estadio = foto_estadio;
        this.eventos = evento;

    }
    /**
     * Has no jornada parameter, so jornada stays 0; it is the only constructor that sets
     * competicion.
     */
    public Partido(int id_partido, String local, String visitante, String resultado, String fecha, String hora, String estado, String bandera_local, String bandera_visitante,String competicion) {
        this.id_partido = id_partido;
        this.local = local;
        this.visitante = visitante;
        this.resultado = resultado;
        this.fecha = fecha;
        this.hora = hora;
        this.estado = estado;
        this.bandera_local = bandera_local;
        this.bandera_visitante = bandera_visitante;
        this.competicion=competicion;

    }

    /**
     * global, grupo, canales_tv, goles_* and ultimos_* are never set by a constructor, so these
     * getters return null unless the matching setter ran first.
     */
    public String getGlobal() {
        return global;
    }

    public void setGlobal(String global) {
        this.global = global;
    }

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public String getCanales_tv() {
        return canales_tv;
    }

    public void setCanales_tv(String canales_tv) {
        this.canales_tv = canales_tv;
    }

    /**
     * Only the detailed constructor or the setter assigns this; objects built the other two ways
     * return null.
     */
    public String getMinuto_actual() {
        return minuto_actual;
    }

    public void setMinuto_actual(String minuto_actual) {
        this.minuto_actual = minuto_actual;
    }

    public String getGoles_local() {
        return goles_local;
    }

    public void setGoles_local(String goles_local) {
        this.goles_local = goles_local;
    }

    public String getGoles_visitante() {
        return goles_visitante;
    }

    public void setGoles_visitante(String goles_visitante) {
        this.goles_visitante = goles_visitante;
    }

    public String getUltimos_local() {
        return ultimos_local;
    }

    public void setUltimos_local(String ultimos_local) {
        this.ultimos_local = ultimos_local;
    }

    public String getUltimos_visitante() {
        return ultimos_visitante;
    }

    public void setUltimos_visitante(String ultimos_visitante) {
        this.ultimos_visitante = ultimos_visitante;
    }

    public int getId_partido() {
        return id_partido;
    }

    public void setId_partido(int id_partido) {
        this.id_partido = id_partido;
    }

    public String getLocal() {
        return local;
    }

    public void setLocal(String local) {
        this.local = local;
    }

    public String getVisitante() {
        return visitante;
    }

    public void setVisitante(String visitante) {
        this.visitante = visitante;
    }

    public String getResultado() {
        return resultado;
    }

    public void setResultado(String resultado) {
        this.resultado = resultado;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getBandera_local() {
        return bandera_local;
    }

    public void setBandera_local(String bandera_local) {
        this.bandera_local = bandera_local;
    }

    public String getBandera_visitante() {
        return bandera_visitante;
    }

    public void setBandera_visitante(String bandera_visitante) {
        this.bandera_visitante = bandera_visitante;
    }

    /**
     * Null unless the object came from the competition constructor or setCompeticion was called.
     */
    public String getCompeticion() {
        return competicion;
    }

    public void setCompeticion(String competicion) {
        this.competicion = competicion;
    }
}
