/*
 * Robolectric tests of TaxxiPassService, built on BackgroundService, and of its Settings store.
 * Each test either seeds the shared preferences or inspects them after acting, creates the service
 * through a controller, and reaches the binder by calling onBind directly. The timer is driven by
 * advancing the main looper clock, and log assertions read only the "MyServicePass" tag.
 */
package com.gardarex.phonegap.plugin.backgroundservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TaxxiPassServiceTest {

    /**
     * Full ride config shared by several tests; assertRide expects exactly these values: taxista
     * id 7, corrida id 3, acompanhando true.
     */
    private static final String RIDE =
            "{\"taxista\":{\"id\":7},\"corrida\":{\"id\":3},\"acompanhando\":true}";

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Settings.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static ServiceController<TaxxiPassService> create() {
        return Robolectric.buildService(TaxxiPassService.class).create();
    }

    /**
     * The cast holds because BackgroundService.onBind returns its ServiceBinder whatever the
     * intent is, so passing null is enough.
     */
    private static BackgroundService.ServiceBinder bind(ServiceController<TaxxiPassService> service) {
        return (BackgroundService.ServiceBinder) service.get().onBind(null);
    }

    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("MyServicePass").stream().anyMatch(l -> l.msg.equals(message));
    }

    /**
     * Moves the paused main looper forward by exactly INTERVAL (60000 ms), so a tick posted with
     * that delay by onStartCommand runs once.
     */
    private static void passInterval() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BackgroundService.INTERVAL));
    }

    private static void assertRide(JSONObject config) throws Exception {
        assertEquals(7, config.getJSONObject("taxista").getInt("id"));
        assertEquals(3, config.getJSONObject("corrida").getInt("id"));
        assertTrue(config.getBoolean("acompanhando"));
    }

    @Test
    public void startRestoresStoredRideAndIsSticky() throws Exception {
        prefs().edit().putString("taxista", "{\"id\":7}").putString("corrida", "{\"id\":3}")
                .putBoolean("acompanhando", true).commit();
        ServiceController<TaxxiPassService> service = create();
        assertRide(bind(service).getConfig());
        // A null intent mimics a sticky restart, which onStartCommand must accept.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 1));
    }

    @Test
    public void configuredRideIsRestoredByNewInstance() throws Exception {
        ServiceController<TaxxiPassService> service = create();
        bind(service).setConfig(new JSONObject(RIDE));
        // After destroy, the second instance can only show the ride if setConfig had written it to
        // the preferences.
        service.destroy();
        assertRide(bind(create()).getConfig());
    }

    @Test
    public void configShowsRideOnlyOnceSet() throws Exception {
        BackgroundService.ServiceBinder binder = bind(create());
        // With nothing stored, getConfig holds only the flag set to false and no taxista or
        // corrida keys.
        assertEquals("{\"acompanhando\":false}", binder.getConfig().toString());
        binder.setConfig(new JSONObject(RIDE));
        assertRide(binder.getConfig());
    }

    @Test
    public void timerRunsDoWorkEachIntervalUntilDestroy() throws Exception {
        ServiceController<TaxxiPassService> service = create();
        BackgroundService.ServiceBinder binder = bind(service);
        binder.setConfig(new JSONObject(RIDE));
        service.get().onStartCommand(null, 0, 1);
        // Null proves the value set in onCreate is null for this service, and that no tick has run
        // yet.
        assertNull(binder.getLatestResult());
        passInterval();
        // One interval later doWork has run once and returned an empty object.
        assertEquals("{}", binder.getLatestResult().toString());
        assertTrue(logged("Temos os dados da corrida!"));
        assertTrue(logged("estamos acompanhando o taxista...!"));

        service.destroy();
        // Clearing the log stops messages from before destroy from satisfying the check below; no
        // new message shows the tick callback was removed.
        ShadowLog.clear();
        passInterval();
        assertFalse(logged("Temos os dados da corrida!"));
    }

    @Test
    public void limparRemovesStoredRide() throws Exception {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.setTaxista(new JSONObject("{\"id\":7}"));
        settings.setCorrida(new JSONObject("{\"id\":3}"));
        settings.setAcompanhando(true);
        settings.salvar();
        settings.limpar();
        // limpar must remove both stored strings, not just reset the in-memory fields.
        assertFalse(prefs().contains("taxista") || prefs().contains("corrida"));
        settings.recuperar();
        assertNull(settings.getTaxista());
        assertNull(settings.getCorrida());
        assertFalse(settings.isAcompanhando());
    }

    @Test
    public void recuperarNeedsBothStringsAndReadsFlagAfterBadJson() throws Exception {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        settings.setTaxista(new JSONObject("{\"id\":7}"));
        settings.setCorrida(new JSONObject("{\"id\":3}"));
        // Only taxista is stored, so recuperar sets both fields to null, even though they held
        // values: both strings are required.
        prefs().edit().putString("taxista", "{\"id\":7}").commit();
        settings.recuperar();
        assertNull(settings.getTaxista());
        assertNull(settings.getCorrida());

        // Now corrida is present but not valid JSON; recuperar must log the error and still read
        // the flag afterwards.
        prefs().edit().putString("corrida", "not json").putBoolean("acompanhando", true).commit();
        settings.recuperar();
        assertTrue(logged("Erro ao recuperar corrida e passageiro da memória!.."));
        assertTrue(settings.isAcompanhando());
    }

    @Test
    public void setConfigRejectsTaxistaWithoutCorridaAndStopClearsStore() throws Exception {
        BackgroundService.ServiceBinder binder = bind(create());
        // A taxista without a corrida is rejected: the JSON error is logged and nothing is
        // written.
        binder.setConfig(new JSONObject("{\"taxista\":{\"id\":7}}"));
        assertTrue(logged("Ops..! Deu erro no JSON!"));
        assertFalse(prefs().contains("taxista"));

        binder.setConfig(new JSONObject(RIDE));
        binder.setConfig(new JSONObject("{\"acompanhando\":false}"));
        assertEquals("{\"acompanhando\":false}", binder.getConfig().toString());
        assertFalse(prefs().contains("taxista") || prefs().contains("corrida"));
        // Default true on the read proves the flag was actually written as false when the ride was
        // cleared.
        assertFalse(prefs().getBoolean("acompanhando", true));
    }
}
