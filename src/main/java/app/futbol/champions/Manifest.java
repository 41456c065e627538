/*
 * Declares the permission string used for cloud-to-device messages as a constant.
 */
package app.futbol.champions;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "app.futbol.ligaaguila.permission.C2D_MESSAGE";
    }
}
