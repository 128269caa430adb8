/*
 * Checks that starting MainActivity through AppHost binds VideoService and VoiceService and makes
 * DataService connect to IContants.ADDRESS on DATA_PORT. A plain ServerSocket stands in as the
 * data endpoint.
 */
package com.galravio.bysk;

import com.galravio.bysk.app.IContants;
import com.galravio.bysk.launcher.AppHost;
import com.galravio.bysk.service.DataService;
import com.galravio.bysk.service.VideoService;
import com.galravio.bysk.service.VoiceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 从启动器 intent 启动：绑定三个服务，并按地址设置连上本机的数据端口 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentBindsServicesAndConnectsToDataPort() throws Exception {
        // The listener binds to the same address the app uses, and that address comes from the
        // server.address system property.
        assertEquals(System.getProperty("server.address"), IContants.ADDRESS);
        try (ServerSocket listener = new ServerSocket(IContants.DATA_PORT, 1, InetAddress.getByName(IContants.ADDRESS))) {
            // With a 10-second timeout, accept throws instead of hanging when no connection
            // arrives.
            listener.setSoTimeout(10000);
            AppHost.prepare();
            MainActivity activity = AppHost.startMain();
            VideoService videoService = AppHost.service(VideoService.class);
            VoiceService voiceService = AppHost.service(VoiceService.class);
            // The services count as ready once VideoService's handler slot 3 and VoiceService's
            // handler are set.
            assertTrue(AppHost.waitFor(activity, 5000, () -> videoService.handler[3] != null && voiceService.handler != null));
            // accept returns only after the app opens the socket. isConnect is then expected to
            // become true within 5 seconds.
            try (Socket client = listener.accept()) {
                DataService dataService = AppHost.service(DataService.class);
                assertTrue(AppHost.waitFor(activity, 5000, () -> dataService.isConnect));
            }
        }
    }
}
