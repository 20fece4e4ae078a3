/*
 * Keeps one taxi ride's state in memory: the driver (taxista) and the ride (corrida) as JSON
 * objects, plus a tracking flag. It mirrors that state into the private SharedPreferences file
 * "taxxi". recuperar loads the stored values into the fields, salvar writes the fields out, and
 * limpar erases the stored ride. The setters change memory only, so callers must call salvar or
 * limpar to persist a change.
 */
package com.gardarex.phonegap.plugin.backgroundservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings {

	private JSONObject taxista;
	/**
	 * Defaults to false until recuperar or setAcompanhando sets it.
	 */
	private boolean acompanhando;
	public static final String PREFS_NAME = "taxxi";
	private Context mContext;
	private JSONObject corrida;

	public Settings(Context context) {
		super();
		mContext = context;
		Log.i("MyServicePass","construiu Settings..");
	}

	public JSONObject getTaxista() {
		return taxista;
	}

	public void setTaxista(JSONObject taxista) {
		this.taxista = taxista;
	}

	public JSONObject getCorrida() {
		return corrida;
	}

	public void setCorrida(JSONObject corrida) {
		this.corrida = corrida;
	}

	public boolean isAcompanhando() {
		return acompanhando;
	}

	public void setAcompanhando(boolean acompanhando) {
		this.acompanhando = acompanhando;
	}

	/**
	 * Both strings must be stored, or both fields become null; a stored corrida with no taxista
	 * yields two nulls. The flag is read after the try, so it still loads when JSON parsing fails.
	 */
	public void recuperar(){
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		try {
			String corrida = prefs.getString("corrida", null);
			String taxista = prefs.getString("taxista", null);
			
			if (corrida != null && taxista != null) {
				setCorrida(new JSONObject(corrida));
				setTaxista(new JSONObject(taxista));
			} else {
				setCorrida(null);
				setTaxista(null);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("MyServicePass","Erro ao recuperar corrida e passageiro da memória!..");
		}
		//ACOMPANHANDO
		acompanhando = prefs.getBoolean("acompanhando", false);
		Log.d("MyServicePass","Dados recuperados");
	}

	public void salvar() {
		//SALVA O ESTADO ATUAL DA CORRIDA NO DISPOSITIVO
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The pair is written only when both objects are set; otherwise the previously stored
		// values remain, while the flag is always written.
		if (getTaxista() != null && getCorrida() != null) {
			editor.putString("taxista", getTaxista().toString());
			editor.putString("corrida", getCorrida().toString());
		}
		editor.putBoolean("acompanhando",acompanhando);
		// commit writes synchronously before returning; its success result is ignored.
		editor.commit();
	}

	public void limpar() {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Putting null removes the key, so a later recuperar finds nothing and sets both fields to
		// null.
		editor.putString("taxista", null);
		editor.putString("corrida", null);
		editor.putBoolean("acompanhando",false);
		editor.commit();
		Log.d("MyServicePass","Dados do usuário removidos do Dispositivo!");
	}
}
