/*
 * Starts the main activity and checks that it builds five tabs, opens on the dial tab, and has
 * added the dial tab's fragment under the tag "dial".
 */
package com.dorvalia.LinkAid;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class MainActivityTest extends AppTest {

    @Test
    public void startsWithFiveTabsOnTheDialTab() {
        MainActivity main = startMain();
        assertEquals(5, main.tabHost.getTabWidget().getTabCount());
        assertEquals(MainActivity.TabId.DIAL.getIndex(), main.tabHost.getCurrentTab());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dial"));
    }
}
