package ir.oblenix.clubico.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ir.oblenix.clubico.app.G;
import ir.oblenix.clubico.helper.HelperFile;

import java.io.File;
import java.io.IOException;

/**
 * Opens the app database, which ships prebuilt in assets/databases and is copied into the app's
 * database directory on first run.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "clubico.db";
    private static final int DB_VERSION = 1;

    private SQLiteDatabase database;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Copies the bundled database unless a copy already exists, so stored data survives restarts.
     */
    public static void copyDataBase() {
        File dbFile = G.context.getDatabasePath(DB_NAME);
        // Only existence is checked, so a newer bundled file never replaces a copy already made.
        if (dbFile.exists())
            return;

        // The database directory may not exist yet before any database has been opened.
        dbFile.getParentFile().mkdirs();
        try {
            HelperFile.copy(G.context.getAssets().open("databases/" + DB_NAME), dbFile);
        } catch (IOException e) {
            // The failure is only printed. Opening afterwards creates an empty database, whose
            // file then stops later copies.
            e.printStackTrace();
        }
    }

    public void open() {
        // The handle is kept so close can close it.
        database = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        if (database != null)
            database.close();
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema comes with the copied file.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
