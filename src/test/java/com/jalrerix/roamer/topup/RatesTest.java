package com.jalrerix.roamer.topup;

import android.app.Activity;

import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.rates.RatesActivity;
import com.jalrerix.roamer.server.StandInServer;
import com.jalrerix.roamer.user.User;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(qualifiers = "h1200dp")
public class RatesTest extends AppTestBase {

    @Test
    public void ratesShowThePricesBetweenThePickedCountries() throws Exception {
        Activity main = signIn("ES", "34", "600300007");
        waitFor("the server's countries", () -> User.getInstance().Preferences.COUNTRIES_DATA_VERSION.get() == StandInServer.COUNTRY_VERSION);
        // The roamer tab is chosen first, because the Rates entry is reached from it.
        TopUpTest.clickText(main.getWindow().getDecorView(), "ROAMER");
        TopUpTest.clickText(main.getWindow().getDecorView(), "Rates");
        Activity rates = follow(main);

        assertTrue(rates instanceof RatesActivity);
        assertTrue(screenText(rates).contains("Spain\nCalling to\nUnited States\n"));
        assertTrue(screenText(rates).contains("Mobile\n6.0c\n21.0c\n"));

        // Tapping the destination opens the country chooser, and chooseCountry picks the country
        // with that code.
        TopUpTest.clickText(rates.findViewById(R.id.container), "United States");
        chooseCountry(rates, "GB");
        assertTrue(screenText(rates).contains("Spain\nCalling to\nUnited Kingdom\n"));
        assertTrue(screenText(rates).contains("Mobile\n13.0c\n28.0c\n"));
        // Special rates stay hidden until "More rates" is tapped.
        assertFalse(screenText(rates).contains("Special"));
        TopUpTest.clickText(rates.findViewById(R.id.container), "More rates");
        assertTrue(screenText(rates).contains("Special\n25.0c\n40.0c\n"));

        // The incoming button switches to receiving rates in the origin country, for internet and
        // GSM.
        rates.findViewById(R.id.button_incoming).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(screenText(rates).contains("Receiving calls in\nSpain\nOver the internet\nFree\nOver GSM\n15.0c\n"));

        TopUpTest.clickText(rates.findViewById(R.id.container), "Spain");
        chooseCountry(rates, "GB");
        assertTrue(screenText(rates).contains("Receiving calls in\nUnited Kingdom\n"));
    }
}
