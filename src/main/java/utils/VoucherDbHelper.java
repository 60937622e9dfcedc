/*
 * Opens vouchers.db through SQLiteOpenHelper, which creates both tables in onCreate the first time
 * the database is opened.
 */
package utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's own database: favourite vouchers and saved shipping addresses. */
public class VoucherDbHelper extends SQLiteOpenHelper {

    private static final String NAME = "vouchers.db";
    private static final int VERSION = 1;

    public VoucherDbHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // favorites keeps product, provider and voucher ids with a last_order value;
        // shipping_address keeps a recipient name and phone, the province and city both as id and
        // name, a postal code and the address.
        db.execSQL("CREATE TABLE favorites (id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT, "
                + "provider_id INTEGER, voucher_id INTEGER, last_order INTEGER)");
        db.execSQL("CREATE TABLE shipping_address (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "phone TEXT, province_id INTEGER, province TEXT, city_id INTEGER, city TEXT, "
                + "postal_code TEXT, address TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
