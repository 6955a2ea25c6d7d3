package top.selneto.aapp.magicOcr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

import top.selneto.aapp.magicOcr.activity.MainActivity;

public class StartTest extends AppTestBase {
    @Test
    public void starts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("magicOcr", main.getTitle().toString());
    }
}
