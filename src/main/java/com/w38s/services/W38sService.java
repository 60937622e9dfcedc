/*
 * A started service that reads the device contacts through ContactPickerActivity.ContactLoader and
 * stores them as a JSON array string under the "contact_list" pref. Without READ_CONTACTS it stops
 * at once. Otherwise onStartCommand returns right away and the loader callback stops the service
 * once the list is written. START_NOT_STICKY means the system does not restart it after killing
 * it.
 */
package com.w38s.services;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.w38s.ContactPickerActivity;

import core.ContactItem;
import core.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the cached contact list (pref "contact_list", read by the in-app contact sheet) from the
 * contacts provider in the background, then stops.
 */
public class W38sService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // stopSelf(startId) stops the service only if no later start request has arrived
            // meanwhile.
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Session prefs = Session.getInstance(this);
        new ContactPickerActivity.ContactLoader(this, new ContactPickerActivity.ContactLoader.ContactLoadCallback() {
            @Override
            public void onContactsLoaded(ArrayList<ContactItem> contacts) {
                JSONArray jsonArray = new JSONArray();
                try {
                    for (ContactItem item : contacts) {
                        jsonArray.put(new JSONObject()
                                .put("name", item.getName())
                                .put("phone", item.getPhone())
                                .put("photo", item.getPhoto() != null ? item.getPhoto() : ""));
                    }
                    // The whole list replaces the previous value; apply writes it in the
                    // background.
                    prefs.getPrefs().edit().putString("contact_list", jsonArray.toString()).apply();
                } catch (JSONException ignored) {
                }
                // Runs even when building the JSON failed, in which case the pref keeps its old
                // value.
                stopSelf(startId);
            }

            @Override
            public String formatPhone(String phone) {
                // as the contact sheet keeps them: digits only, encrypted when handed to a field
                return phone.isEmpty() ? phone : phone.replaceAll("[^\\d.]", "");
            }
        }).execute();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
