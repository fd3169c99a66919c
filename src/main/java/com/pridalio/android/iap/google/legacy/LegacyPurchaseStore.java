/*
 * Reads and deletes rows of an on-device SQLite table of stored purchases, each row holding a key,
 * the purchase JSON and a signature that may be null. SQLiteOpenHelper creates the table on first
 * open. Each public method opens the database, does its work and closes the helper in a finally
 * block, so no connection stays open between calls. Entry keys from a read are what
 * removeLegacyPurchase takes to delete a row.
 */
package com.pridalio.android.iap.google.legacy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.pridalio.android.iap.IapLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The purchases that an earlier SDK kept on the device and did not finish: an SQLite table of
 * (key, purchase JSON, signature), created where it is absent.
 */
public class LegacyPurchaseStore {

    private static final String TAG = "LegacyPurchaseStore";
    private static final String DATABASE_NAME = "iap_purchases.db";
    /**
     * A higher version would make the helper run onUpgrade, which only reruns the create
     * statement.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "purchases";
    private static final String COLUMN_KEY = "purchase_key";
    private static final String COLUMN_JSON = "purchase_json";
    private static final String COLUMN_SIGNATURE = "signature";

    /**
     * A stored purchase and the key it is stored under.
     */
    public static class Entry {
        @NonNull
        private final String key;
        @NonNull
        private final Purchase purchase;

        Entry(@NonNull String key, @NonNull Purchase purchase) {
            this.key = key;
            this.purchase = purchase;
        }

        @NonNull
        public String getKey() {
            return key;
        }

        @NonNull
        public Purchase getPurchase() {
            return purchase;
        }
    }

    @NonNull
    private final SQLiteOpenHelper helper;

    public LegacyPurchaseStore(@NonNull Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // IF NOT EXISTS lets onUpgrade reuse this statement on a database that already has
                // the table; purchase_key is the primary key, so each key names at most one row.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, "
                        + COLUMN_JSON + " TEXT NOT NULL, " + COLUMN_SIGNATURE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Existing rows survive an upgrade, since the create statement does nothing where
                // the table exists.
                onCreate(db);
            }
        };
    }

    /**
     * The stored purchases; an entry that cannot be read as a purchase is left out.
     */
    @NonNull
    public List<Entry> getLegacyPurchases() {
        List<Entry> entries = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE,
                new String[]{COLUMN_KEY, COLUMN_JSON, COLUMN_SIGNATURE}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                try {
                    // Columns are read by their position in the projection above, 0 key, 1 JSON
                    // and 2 signature, and the Purchase constructor throws JSONException on JSON
                    // it cannot parse.
                    entries.add(new Entry(cursor.getString(0), new Purchase(cursor.getString(1), cursor.getString(2))));
                } catch (JSONException e) {
                    // A bad row is logged and skipped but not deleted, so every later read finds
                    // it again.
                    IapLog.e(TAG, "Unreadable legacy purchase(" + cursor.getString(0) + "): " + e);
                }
            }
        } finally {
            cursor.close();
            helper.close();
        }
        return entries;
    }

    public void removeLegacyPurchase(@NonNull String key) {
        try {
            helper.getWritableDatabase().delete(TABLE, COLUMN_KEY + " = ?", new String[]{key});
        } finally {
            helper.close();
        }
    }
}
