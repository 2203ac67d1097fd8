/*
 * Opens the game's SQLite database and lays out three tables, datatable, opttable and etctable.
 * Each has a key column and a BLOB column, named from the MyGame column arrays. A version change
 * drops and recreates all three tables.
 */
package com.melnetix.nakedking1googleF;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PurchaseDbHelper extends SQLiteOpenHelper {
    final MyGame game;
    String datatableSql = ("CREATE TABLE datatable (" + MyGame.dataColumns[0] + " BYTE PRIMERY KEY, " + MyGame.dataColumns[1] + " BLOB);");
    String etctableSql = ("CREATE TABLE etctable (" + MyGame.etcColumns[0] + " BYTE PRIMERY KEY, " + MyGame.etcColumns[1] + " BLOB);");
    String opttableSql = ("CREATE TABLE opttable (" + MyGame.optColumns[0] + " BYTE PRIMERY KEY, " + MyGame.optColumns[1] + " BLOB);");

    public PurchaseDbHelper(MyGame g, Context context, String name, int version) {
        super(context, name, null, version);
        this.game = g;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The three statements run in order; if one throws, the ones after it are skipped and the
        // exception is dropped.
        try {
            db.execSQL(this.datatableSql);
            db.execSQL(this.opttableSql);
            db.execSQL(this.etctableSql);
        } catch (SQLException e) {
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping the tables discards every stored row, and onCreate then rebuilds them empty.
        db.execSQL("DROP TABLE datatable");
        db.execSQL("DROP TABLE opttable");
        db.execSQL("DROP TABLE etctable");
        onCreate(db);
    }
}
