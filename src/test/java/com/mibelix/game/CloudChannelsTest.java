package com.mibelix.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welnevia.cloud.channel.QiankaCloudChannel;
import com.welnevia.cloud.channel.TencentCloudChannel;
import com.welnevia.cloud.client.ClientSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The cloud SDKs' channels, over their stand-ins on this machine: what is sent reaches the callback registered
 * here (no network address is contacted).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CloudServicePackageApp.class)
public class CloudChannelsTest {

    /** With no host transport the cloud side takes the Tencent channel; the device's news arrive over it. */
    @Test
    public void tencentChannelCarriesTheDevicesMessagesToTheGame() throws Exception {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        game.setUnityGameObjectName("GameRoot");
        GameMessages.await("onInitSuccess", 5000);
        ClientSender device = new ClientSender(new TencentCloudChannel());

        // The channel registers its callback in a background task; until then a message finds no one.
        long end = System.currentTimeMillis() + 5000;
        while (!GameMessages.methods().contains("onPushToken") && System.currentTimeMillis() < end) {
            device.sendPushToken("token-2");
            GameMessages.idle();
            Thread.sleep(20);
        }
        assertEquals("token-2", GameMessages.await("onPushToken", 100).payload);
    }

    /** The Kapai channel reads its payload from the frame's "d". */
    @Test
    public void kapaiChannelDeliversWhatIsSent() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        QiankaCloudChannel channel = new QiankaCloudChannel();
        channel.onInit(host);
        List<String> received = new CopyOnWriteArrayList<>();
        channel.onReceive(received::add);

        assertTrue(channel.onSend("{\"type\":\"EXIT\",\"stated\":0}"));
        assertEquals(List.of("{\"type\":\"EXIT\",\"stated\":0}"), received);
    }
}
