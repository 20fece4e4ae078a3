/*
 * A background service that holds the state of a ride being tracked in a Settings instance.
 * onCreate reloads that state from the device, and setConfig takes JSON from the caller to update
 * and persist it. getConfig returns a snapshot built from memory. doWork only logs whether ride
 * data is present and returns an empty object, so the periodic work has no effect besides the
 * logging.
 */
package com.gardarex.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxxiPassService extends BackgroundService {

    private static final String TAG = TaxxiPassService.class.getSimpleName();
    private boolean isRunning = false;
    private Settings settings;

    public TaxxiPassService() {
        super();
        // Settings only keeps the context reference here and reads preferences later, from
        // onCreate, once the service context is usable.
        settings = new Settings(this);
        Log.d("MyServicePass","Construimos um objeto Settings!");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Need to restore state from previous runs
        settings.recuperar();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d("MyServicePass","SERVICE REINICIOU..");
        // START_STICKY has the system recreate the service after it is killed; the new instance's
        // onCreate then reloads the stored ride.
        return Service.START_STICKY;
    }

    /**
     * The result always holds acompanhando, and holds taxista and corrida only when both are in
     * memory. If put throws, the exception is ignored and the partly built object is returned.
     */
    protected JSONObject getConfig() {

        JSONObject dadosCorrida = new JSONObject();

        try {
            dadosCorrida.put("acompanhando", settings.isAcompanhando());
            if (settings.getCorrida() != null && settings.getTaxista() != null) {
                dadosCorrida.put("taxista", settings.getTaxista());
                dadosCorrida.put("corrida",settings.getCorrida());
            }
        } catch (JSONException ex) {
            //se ocorrer erro, fazemos o que??
        }
        return dadosCorrida;
    }

    /**
     * A "taxista" key also requires "corrida". For {"taxista":{...}} with no corrida, taxista is
     * set in memory and getJSONObject throws. Nothing is saved, and the acompanhando block is
     * skipped because the catch ends the method.
     */
    protected void setConfig(JSONObject config) {
        Log.d("MyServicePass","setando configurações...");
        try {
            if (config.has("taxista")) {
                settings.setTaxista(config.getJSONObject("taxista"));
                settings.setCorrida(config.getJSONObject("corrida"));
                settings.salvar();
            }
            if (config.has("acompanhando")) {
                settings.setAcompanhando(config.getBoolean("acompanhando"));
                // Stopping tracking clears the ride in memory and, through limpar, in the store,
                // since salvar skips null objects; limpar also stores acompanhando as false.
                if (!settings.isAcompanhando()) {
                    settings.setTaxista(null);
                    settings.setCorrida(null);
                    settings.limpar();
                } else {
                    settings.salvar();
                }
            }
        } catch (JSONException ex) {
            Log.d("MyServicePass","Ops..! Deu erro no JSON!");
        }
    }


    @Override
    protected JSONObject doWork() {
        JSONObject result = new JSONObject();

        if (settings.getCorrida() != null && settings.getTaxista() != null) {
            Log.d("MyServicePass", "Temos os dados da corrida!");
            if (settings.isAcompanhando()) {
                Log.d("MyServicePass", "estamos acompanhando o taxista...!");
            }
        } else {
            Log.d("MyServicePass", "nenhum informação armazenada!..");
        }
        return result;
    }

    @Override
    protected JSONObject initialiseLatestResult() {
        return null;
    }

    /**
     * Returns true only when an active network exists and reports itself connected; a null active
     * network gives false.
     */
    private boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    protected void onTimerEnabled() {}

    @Override
    protected void onTimerDisabled() {}

}
