/*
 * Reads the voicemail enabled flag and ring count from server JSON and stores them. A null object
 * or a parse error leaves both preferences unchanged.
 */
package com.jalrerix.roamer.user.models;

import com.jalrerix.roamer.user.User;

import org.json.JSONObject;

public class VoicemailModel {
    public boolean voicemail;
    public int voicemail_rings;

    public VoicemailModel(JSONObject voicemailObject) {
        if (voicemailObject != null) {
            try {
                voicemail = voicemailObject.optBoolean("enabled");
                // A missing "enabled" stores false. A missing "rings" stores 4.
                voicemail_rings = voicemailObject.optInt("rings", 4);

                persist();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void persist () {
        User user = User.getInstance();
        user.Preferences.VOICEMAIL_ENABLED.set(voicemail);
        user.Preferences.VOICEMAIL_RINGS.set(voicemail_rings);
    }
}
