/*
 * Parses the server config JSON into public fields, and the constructor writes them straight into
 * the user's preferences. persist stores the share-bonus, sign-in and support-chat settings and
 * starts the push service when the push server URL needs action; persistSIPConfig then copies the
 * "sip" sub-object into the VoIP preferences. Missing keys fall back to fixed defaults. A null
 * object stores nothing. An exception while parsing or in persist is printed and skips every
 * remaining step, including persistSIPConfig.
 */
package com.jalrerix.roamer.user.models;

import com.jalrerix.roamer.user.User;
import com.melvirex.PushIntents;

import org.json.JSONObject;

public class ConfigModel {
    User user;

    public JSONObject SIPConfigObject;
    public double share_bonus;
    public double share_bonus_friend;
    public int share_bonus_friend_percent;
    public boolean digits_enabled = true;
    public boolean support_chat_enabled = false;

    public String current_push_server_url;
    public String new_push_server_url;

    public ConfigModel(JSONObject configObject) {
        if (configObject != null) {
            try {
                user = User.getInstance();

                SIPConfigObject = configObject.optJSONObject("sip");
                share_bonus = configObject.optDouble("share_bonus", 8d);
                share_bonus_friend = configObject.optDouble("share_bonus_friend", 4d);
                share_bonus_friend_percent = configObject.optInt("share_bonus_friend_percent", 20);
                // Only the integer 1 enables sign-in; a missing key counts as 1, while 0 or any
                // other number gives false.
                digits_enabled = configObject.optInt("digits_enabled", 1) == 1;
                support_chat_enabled = configObject.optBoolean("support_chat", false);
                // The current URL is read before the new one so persist can compare them; a
                // missing server key reuses the current URL, so nothing is started.
                current_push_server_url = user.Preferences.PUSH_SERVER_URL.get();
                new_push_server_url = configObject.optString("push_server_url", current_push_server_url);

                persist();
                persistSIPConfig();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void persist () {
        user.Preferences.SHARE_BONUS.set(share_bonus);
        user.Preferences.SHARE_BONUS_FRIEND.set(share_bonus_friend);
        user.Preferences.SHARE_BONUS_FRIEND_PERCENT.set(share_bonus_friend_percent);
        user.Preferences.USE_DIGITS_SIGNIN.set(digits_enabled);
        user.Preferences.SUPPORT_CHAT_ENABLED.set(support_chat_enabled);
        // "none" is stored and a CONNECT intent is started even when "none" is already stored; any
        // other value is stored, followed by a REAUTHORIZE, only when it differs from the current
        // one.
        if ( new_push_server_url.equals("none")) {
            user.Preferences.PUSH_SERVER_URL.set(new_push_server_url);
            user.getApplicationContext().startService(PushIntents.getIntent(user.getApplicationContext(), PushIntents.Action.CONNECT));
        }
        else if ( !new_push_server_url.equals(current_push_server_url))  {
            user.Preferences.PUSH_SERVER_URL.set(new_push_server_url);
            user.getApplicationContext().startService(PushIntents.getIntent(user.getApplicationContext(), PushIntents.Action.REAUTHORIZE));
        }
    }
    public void persistSIPConfig() {
        try {
            // Without a "sip" object this call throws NullPointerException, which the empty catch
            // absorbs, so every VoIP preference keeps its previous value.
            String sip_url = SIPConfigObject.optString("url", "reg.voip-service.example");
            int sip_port = SIPConfigObject.optInt("port", 6061);
            String sip_codec = SIPConfigObject.optString("codec", "ilbc");
            String sip_type = SIPConfigObject.optString("transport", "tls");
            int audio_layer = SIPConfigObject.optInt("audio_layer", 3);
            int proximity_mode = SIPConfigObject.optInt("proximity_mode", 0);

            user.Preferences.VOIP_URL.set(sip_url);
            user.Preferences.VOIP_PORT.set(sip_port);
            user.Preferences.VOIP_CODEC_HD.set(sip_codec);
            user.Preferences.VOIP_CODEC.set(sip_codec);
            user.Preferences.VOIP_CODEC_FREE.set(sip_codec);
            user.Preferences.VOIP_TYPE.set(sip_type);
            user.Preferences.VOIP_AUDIO_LAYER.set(audio_layer);
            user.Preferences.VOIP_PROXIMITY_MODE.set(proximity_mode);
        } catch (Exception ex) {}
    }

}
