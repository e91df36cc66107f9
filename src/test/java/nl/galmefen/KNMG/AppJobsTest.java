package nl.galmefen.KNMG;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nl.galmefen.KNMG.fragments.BeginFragment;

public class AppJobsTest extends AppTestBase {

    @Test
    public void firstStartLoadsDataAndShowsBegin() {
        startApp();
        assertTrue(String.valueOf(shown()), shown() instanceof BeginFragment);
    }
}
