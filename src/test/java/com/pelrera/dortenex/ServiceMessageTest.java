/*
 * A Robolectric test that serves London, the shared stops and one service message, then opens the
 * old-layout main screen. It waits until the banner shows the message's exact text. tearDown stops
 * the server and settles background work.
 */
package com.pelrera.dortenex;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The operator's service message from the server shows in the main screen's banner. */
@RunWith(RobolectricTestRunner.class)
public class ServiceMessageTest {

    @After
    public void tearDown() {
        StartSupport.stopServer();
    }

    @Test
    public void bannerShowsTheServersMessage() throws Exception {
        StartSupport.serve(StartSupport.LONDON + ", " + StartSupport.STOPS
                + ", 'serviceMessages': [{'id': 'm1', 'msg': 'Victoria line closed this weekend', 'src': 'tfl'}]");

        // openMainScreen uses a fresh database, London, and location allowed. The point lies
        // inside London's served bounds of 51.28–51.70 and -0.51–0.33.
        MainActivityVersion3 main = StartSupport.openMainScreen(51.5153, -0.1417);

        View banner = main.findViewById(R.id.llServiceMessageContainer);
        StartSupport.waitUntil("the service message", () -> StartSupport.shows(banner, "Victoria line closed this weekend"));
    }
}
