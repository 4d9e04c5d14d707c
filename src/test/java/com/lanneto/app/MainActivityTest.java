/*
 * Launches MainActivity with the launcher intent and checks that its bridge holds a plugin under
 * each of the three ids the other tests call.
 */
package com.lanneto.app;

import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersTheThreePluginsOnTheBridge() {
        Bridge bridge = Start.launch(Start.launcherIntent()).get().getBridge();
        assertNotNull(bridge.getPlugin("AndroidAppUpdater"));
        assertNotNull(bridge.getPlugin("ShareReceive"));
        assertNotNull(bridge.getPlugin("NoteExport"));
    }
}
