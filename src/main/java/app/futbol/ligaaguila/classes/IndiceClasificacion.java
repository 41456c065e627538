package app.futbol.ligaaguila.classes;

/**
 * A standings table offered by the server: its title and the key it is asked for with.
 */
public class IndiceClasificacion {

    String nombre, indice;

    public IndiceClasificacion(String nombre, String indice) {
        this.nombre = nombre;
        this.indice = indice;
    }

    public String getIndice() {
        return indice;
    }
}
