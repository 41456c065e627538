package app.futbol.ligaaguila.classes;

/**
 * A column of a standings table: the key of its values in each row and its name.
 */
public class Campo {

    /**
     * Both fields are set once by the constructor and have no setters.
     */
    int indice;
    String nombre;

    public Campo(int indice, String nombre) {
        this.indice = indice;
        this.nombre = nombre;
    }

    public int getIndice() {
        return indice;
    }

    public String getNombre() {
        return nombre;
    }
}
