package dorravik.dk.itnvision.dorravik.DB;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

import dorravik.dk.itnvision.dorravik.DB.DAO.WarehouseMoveOrderLineDAO;
import dorravik.dk.itnvision.dorravik.model.WarehouseMoveOrderLine;

/**
 * Room database for the warehouse-move lines. The implementation is the committed
 * AppDatabase_Impl (schema version 1), which Room finds by name, so no annotation processor runs.
 * It uses its own file: "dorravik.db" belongs to data/DataDBHelper.
 */
@Database(entities = {WarehouseMoveOrderLine.class}, version = 1)
@TypeConverters({Converters.class})
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "dorravik_room.db";

    private static volatile AppDatabase instance;

    public abstract WarehouseMoveOrderLineDAO warehouseMoveOrderLineDao();

    /**
     * Builds the database on first use and returns the same instance afterwards. Main-thread
     * queries stay disallowed.
     */
    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }
}
