/*
 * Checks that quitarCaracteresRaros lowers case, strips accents and drops spaces and dots. It also
 * checks that generateViewId hands out distinct ids in 1..0x00FFFFFF and wraps from the top back
 * to 1.
 */
package app.futbol.ligaaguila.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void quitarCaracteresRarosDejaUnaClavePlana() {
        assertEquals("atlnacional", Utils.quitarCaracteresRaros("Atl. Nacional"));
        assertEquals("indmedellin", Utils.quitarCaracteresRaros("Ind.  Medellín"));
        // "+" is spelled out as "plus", and the tab is dropped along with the spaces.
        assertEquals("cplusplusnino", Utils.quitarCaracteresRaros("C++\tNiño"));
        assertEquals("aeioun", Utils.quitarCaracteresRaros("ÁÉÍÓÚÑ"));
    }

    @Test
    public void generateViewIdNuncaRepiteNiDaCero() throws Exception {
        int a = Utils.generateViewId();
        int b = Utils.generateViewId();
        assertNotEquals(a, b);
        assertTrue(a > 0 && b > 0 && b <= 0x00FFFFFF);

        // The private counter is set through reflection, so the wrap can be reached without
        // generating every id below it.
        Field campo = Utils.class.getDeclaredField("sNextGeneratedId");
        campo.setAccessible(true);
        ((AtomicInteger) campo.get(null)).set(0x00FFFFFF);
        // With the counter at the top, the next id is 0x00FFFFFF and the one after wraps to 1,
        // skipping 0.
        assertEquals(0x00FFFFFF, Utils.generateViewId());
        assertEquals(1, Utils.generateViewId());
    }
}
