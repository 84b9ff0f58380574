/*
 * Checks which controls launch shows in each disk state: no disk, closed (only alcrypt/data) and
 * open (alcrypt.disk0 present).
 */
package com.garsania.alcrypt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchShowsNewDiskThenClosedThenOpenFolder() throws Exception {
        MainActivity fresh = launch();
        assertTrue(shown(fresh, R.id.ImBtnCreate));
        for (int id : new int[]{R.id.imageView, R.id.imageViewFolder, R.id.fab, R.id.ImBtnDelete, R.id.ImBtnSettings})
            assertFalse(shown(fresh, id));

        // A bare data file with no disk folder is shown as a closed disk.
        write("alcrypt/data", new byte[32]);
        MainActivity closed = launch();
        assertTrue(shown(closed, R.id.imageView));
        assertFalse(shown(closed, R.id.ImBtnCreate));
        assertFalse(shown(closed, R.id.imageViewFolder));

        storage("alcrypt.disk0").mkdirs();
        MainActivity open = launch();
        for (int id : new int[]{R.id.imageViewFolder, R.id.fab, R.id.ImBtnDelete, R.id.ImBtnSettings})
            assertTrue(shown(open, id));
        assertFalse(shown(open, R.id.imageView));
        assertFalse(shown(open, R.id.ImBtnCreate));
    }
}
