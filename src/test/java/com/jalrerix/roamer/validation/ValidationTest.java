package com.jalrerix.roamer.validation;

import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;
import android.widget.TextView;

import com.jalrerix.roamer.AppTestBase;
import com.jalrerix.roamer.R;
import com.jalrerix.roamer.activities.main.MainActivity;
import com.jalrerix.roamer.activities.validation.ValidationActivity;
import com.jalrerix.roamer.activities.welcome.WelcomeActivity;
import com.jalrerix.roamer.user.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ValidationTest extends AppTestBase {

    @Test
    public void signInByTheSmsPinReachesTheMainScreen() throws Exception {
        WelcomeActivity welcome = (WelcomeActivity) launchApp();
        final ValidationActivity validation = requestPin(welcome, "ES", "600111222");

        welcome.sendBroadcast(smsReceived("+34600000000", server.lastSms("34600111222")));
        waitFor("the sign-in", validation::isFinishing);
        returnTo(welcome);

        assertTrue(follow(welcome) instanceof MainActivity);
        assertEquals("+34600111222", User.getInstance().Preferences.PHONE_NUMBER.get());
    }

    @Test
    public void aNewStartAfterSignInGoesStraightToTheMainScreen() throws Exception {
        assertTrue(signIn("ES", "34", "600111333") instanceof MainActivity);

        assertTrue(launchApp() instanceof MainActivity);
    }

    /** An SMS_RECEIVED broadcast as the network delivers it: one GSM 7-bit SMS-DELIVER PDU. */
    static Intent smsReceived(String from, String body) {
        StringBuilder pdu = new StringBuilder("00"); // no SMSC address
        pdu.append("04"); // SMS-DELIVER
        String digits = from.substring(1);
        pdu.append(String.format("%02X91", digits.length()));
        String padded = digits.length() % 2 == 1 ? digits + "F" : digits;
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.append(padded.charAt(i + 1)).append(padded.charAt(i));
        }
        pdu.append("0000").append("62101251000000"); // PID, DCS 7-bit, timestamp
        pdu.append(String.format("%02X", body.length()));
        int bits = 0, acc = 0;
        for (char c : body.toCharArray()) {
            acc |= (c & 0x7F) << bits;
            bits += 7;
            while (bits >= 8) {
                pdu.append(String.format("%02X", acc & 0xFF));
                acc >>= 8;
                bits -= 8;
            }
        }
        if (bits > 0) {
            pdu.append(String.format("%02X", acc & 0xFF));
        }
        byte[] bytes = new byte[pdu.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", new Object[]{bytes});
        intent.putExtra("format", "3gpp");
        return intent;
    }
}
