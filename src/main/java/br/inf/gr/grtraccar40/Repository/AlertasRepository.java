/*
 * Stores the alerts in one SQLite table in "alertas.db" at schema version 1. Salvar appends a row,
 * SelecionarTodos reads the rows back newest first, and ExcluirTudo empties the table.
 */
package br.inf.gr.grtraccar40.Repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.inf.gr.grtraccar40.Model.AlertaModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The alerts received by push message, stored in SQLite, newest first.
 */
public class AlertasRepository extends SQLiteOpenHelper {

    public AlertasRepository(Context context) {
        super(context, "alertas.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT key grows with each insert, which gives the order that SelecionarTodos
        // sorts on.
        db.execSQL("CREATE TABLE alertas (ra_id INTEGER PRIMARY KEY AUTOINCREMENT, ra_alerta TEXT, ra_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void Salvar(AlertaModel alerta) {
        ContentValues values = new ContentValues();
        values.put("ra_alerta", alerta.getRa_alerta());
        values.put("ra_data", alerta.getRa_data());
        getWritableDatabase().insert("alertas", null, values);
    }

    public List<AlertaModel> SelecionarTodos() {
        List<AlertaModel> alertas = new ArrayList<>();
        // Sorting by ra_id descending puts the last saved alert first. The try block closes the
        // cursor even if reading fails.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT ra_alerta, ra_data FROM alertas ORDER BY ra_id DESC", null)) {
            while (cursor.moveToNext()) {
                // Index 0 is ra_alerta and index 1 is ra_data, in the order of the SELECT.
                alertas.add(new AlertaModel(cursor.getString(0), cursor.getString(1)));
            }
        }
        return alertas;
    }

    public void ExcluirTudo() {
        // Removes every row. AUTOINCREMENT does not reuse old ids, so alerts saved afterwards
        // still sort after the ones deleted.
        getWritableDatabase().delete("alertas", null, null);
    }
}
