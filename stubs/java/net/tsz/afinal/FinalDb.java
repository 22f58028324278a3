// Stand-in for the afinal library's FinalDb: a small object store over android.database.sqlite.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores plain objects: one table per class (its simple name), one column per non-static field
 * (String, int, long, boolean, their boxes, enums by name) and an autoincrement key {@code id}
 * that save sets back on the object. Where clauses take their values as arguments.
 */
public class FinalDb {
    private static final String DB_NAME = "afinal.db";

    private final SQLiteDatabase mDb;
    /** Tables already created in this database. */
    private final Set<String> mTables = new HashSet<String>();

    private FinalDb(Context context) {
        mDb = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }

    public static FinalDb create(Context context) {
        return new FinalDb(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** Inserts the object as a new row and sets its {@code id} field to the row's key. */
    public synchronized void save(Object entity) {
        Class<?> clazz = entity.getClass();
        String table = checkTable(clazz);
        ContentValues values = new ContentValues();
        Field idField = null;
        try {
            for (Field f : fields(clazz)) {
                if ("id".equals(f.getName())) {
                    idField = f;
                    continue;
                }
                Object v = f.get(entity);
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof Enum) {
                    values.put(f.getName(), ((Enum<?>) v).name());
                } else if (v instanceof Number) {
                    values.put(f.getName(), ((Number) v).longValue());
                } else {
                    values.put(f.getName(), v.toString());
                }
            }
            long rowId = mDb.insertOrThrow(table, null, values);
            if (idField != null) {
                if (idField.getType() == long.class || idField.getType() == Long.class) {
                    idField.set(entity, rowId);
                } else {
                    idField.set(entity, (int) rowId);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows matching where (null: all rows), sorted by orderBy (null: insertion order). */
    public synchronized <T> List<T> findAllByWhere(Class<T> clazz, String where, String[] whereArgs, String orderBy) {
        List<T> result = new ArrayList<T>();
        Cursor cursor = mDb.query(checkTable(clazz), null, where, whereArgs, null, null, orderBy);
        try {
            List<Field> fields = fields(clazz);
            while (cursor.moveToNext()) {
                T entity = clazz.getDeclaredConstructor().newInstance();
                for (Field f : fields) {
                    int col = cursor.getColumnIndex(f.getName());
                    if (col >= 0 && !cursor.isNull(col)) {
                        f.set(entity, read(cursor, col, f.getType()));
                    }
                }
                result.add(entity);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /** Deletes the rows matching where (null: all rows). */
    public synchronized void deleteByWhere(Class<?> clazz, String where, String[] whereArgs) {
        mDb.delete(checkTable(clazz), where, whereArgs);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object read(Cursor cursor, int col, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(col);
        } else if (type == long.class || type == Long.class) {
            return cursor.getLong(col);
        } else if (type == boolean.class || type == Boolean.class) {
            return cursor.getInt(col) != 0;
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, cursor.getString(col));
        }
        return cursor.getString(col);
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<Field>();
        for (Field f : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    /** Creates the class's table on first use and returns its name. */
    private String checkTable(Class<?> clazz) {
        String table = clazz.getSimpleName();
        if (!mTables.contains(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table)
                    .append("\" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fields(clazz)) {
                if (!"id".equals(f.getName())) {
                    Class<?> t = f.getType();
                    boolean text = t == String.class || t.isEnum();
                    sql.append(", \"").append(f.getName()).append(text ? "\" TEXT" : "\" INTEGER");
                }
            }
            mDb.execSQL(sql.append(")").toString());
            mTables.add(table);
        }
        return table;
    }
}
