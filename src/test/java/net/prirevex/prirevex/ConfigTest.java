/*
 * Starts CarrierSite and checks that serviceJsoup.getConfig returns exactly the config.json file
 * found in the directory named by the site.dir system property.
 */
package net.prirevex.prirevex;

import static org.junit.Assert.assertEquals;

import net.prirevex.prirevex.service.serviceJsoup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.CarrierSite;

/** The remote config. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void getConfigReturnsTheServedConfig() throws Exception {
        CarrierSite.start();
        assertEquals(Files.readString(Path.of(System.getProperty("site.dir"), "config.json")), serviceJsoup.getConfig());
    }
}
