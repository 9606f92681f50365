/*
 * Lets Room keep Date fields in a Long column; each converter passes null straight through, so a
 * missing date stays SQL NULL.
 */
package dorravik.dk.itnvision.dorravik.DB;

import android.arch.persistence.room.TypeConverter;

import java.util.Date;

public class Converters {

    //Converts between Date and epoch-millisecond timestamps

    @TypeConverter
    public static Date fromTimestamp(Long value){
        return value== null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToTimestamp(Date data){
        return data== null ? null: data.getTime();
    }

}
