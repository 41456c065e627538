package app.futbol.ligaaguila.classes;

/**
 * A player of a line-up; tipo is the section he is listed under ("titulares", "suplentes").
 */
public class Jugador {

    int id_jugador;
    String dorsal, nombre, foto, posicion, tipo;

    public Jugador(int id_jugador, String dorsal, String nombre, String foto, String posicion) {
        this.id_jugador = id_jugador;
        this.dorsal = dorsal;
        this.nombre = nombre;
        this.foto = foto;
        this.posicion = posicion;
    }

    /**
     * The constructor does not set tipo. It stays null until the section is known.
     */
    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getNombre() {
        return nombre;
    }

    public String getFoto() {
        return foto;
    }

    public String getPosicion() {
        return posicion;
    }
}
