/*
 * Keeps name/value settings in the one table of "configuracao.db". Each row is keyed by ra_nome
 * and has three text columns. onCreate runs only when the database file is first made, so it is
 * the one place the default rows are written. GetConfig reads a row by name and Atualizar rewrites
 * the three value columns of an existing row. Neither method adds a row, so the names a caller can
 * rely on are the seeded ones.
 */
package br.inf.gr.grtraccar40.Repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.inf.gr.grtraccar40.Model.ConfigModel;

/**
 * The app's configuration in SQLite, one row a name. A fresh install holds "pedeSenha" (start-up
 * password off) and "configuracoes" (normal map, traffic off).
 */
public class ConfigRepository extends SQLiteOpenHelper {

    public ConfigRepository(Context context) {
        super(context, "configuracao.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ra_nome is the primary key, so a name has at most one row.
        db.execSQL("CREATE TABLE config (ra_nome TEXT PRIMARY KEY, ra_informacao TEXT, ra_complemento TEXT, ra_configuracao TEXT)");
        db.execSQL("INSERT INTO config VALUES (?, ?, ?, ?)", new Object[]{"pedeSenha", "nao", "", ""});
        // The same four-column INSERT as above, with ra_informacao empty and ra_complemento and
        // ra_configuracao holding the map style and the traffic setting.
        db.execSQL("INSERT INTO config VALUES (?, ?, ?, ?)", new Object[]{"configuracoes", "", "mapa_normal", "traffic_off"});
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns null when no row has that name, so callers must check before using the result.
     */
    public ConfigModel GetConfig(String nome) {
        ConfigModel model = null;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT ra_nome, ra_informacao, ra_complemento, ra_configuracao FROM config WHERE ra_nome = ?", new String[]{nome})) {
            // The primary key allows at most one match, so reading only the first row is enough.
            if (cursor.moveToFirst()) {
                model = new ConfigModel();
                model.setRa_nome(cursor.getString(0));
                model.setRa_informacao(cursor.getString(1));
                model.setRa_complemento(cursor.getString(2));
                model.setRa_configuracao(cursor.getString(3));
            }
        }
        return model;
    }

    /**
     * Matches on the model's ra_nome and rewrites only the three value columns. An unknown name
     * changes zero rows, and no row is added for it.
     */
    public void Atualizar(ConfigModel model) {
        ContentValues values = new ContentValues();
        values.put("ra_informacao", model.getRa_informacao());
        values.put("ra_complemento", model.getRa_complemento());
        values.put("ra_configuracao", model.getRa_configuracao());
        getWritableDatabase().update("config", values, "ra_nome = ?", new String[]{model.getRa_nome()});
    }
}
