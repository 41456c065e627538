package app.futbol.ligaaguila.classes;

import java.io.Serializable;

/**
 * One match event (card, goal, substitution, kick-off or final whistle) as sent by the server.
 * Serializable because Partido keeps a list of them.
 */
public class Evento implements Serializable {

    /**
     * A fixed id keeps serialized events readable as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    int minuto;
    /**
     * Side the event belongs to: 0 local, 1 visitante, any other value both (centred).
     */
    int destino;
    String accion, objeto;

    /**
     * Values are stored exactly as given, with no range check on minuto or destino.
     */
    public Evento(int minuto, int destino, String accion, String objeto) {
        this.minuto = minuto;
        this.destino = destino;
        this.accion = accion;
        this.objeto = objeto;
    }

    public int getMinuto() {
        return minuto;
    }

    public int getDestino() {
        return destino;
    }

    public String getAccion() {
        return accion;
    }

    public String getObjeto() {
        return objeto;
    }
}
