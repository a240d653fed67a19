// Working replacement for LitePal's org.litepal.crud.DataSupport: each subclass is a table named
// after its lower-case simple class name on Android's SQLite, one column per String/number/boolean
// field, with an integer primary key "id" (copied into a field named id when the class has one).
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.tablemanager.Connector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DataSupport {
    private static SQLiteDatabase lastDb;
    private static final Set<String> madeTables = new HashSet<String>();

    private long baseId; // row id once saved or loaded

    /** Inserts the row, or updates it when this object was saved or loaded before. */
    public boolean save() {
        Class<?> c = getClass();
        SQLiteDatabase db = db(c);
        ContentValues cv = values(false);
        if (baseId > 0) {
            return db.update(table(c), cv, "id = ?", new String[]{String.valueOf(baseId)}) > 0;
        }
        long row = db.insert(table(c), null, cv);
        if (row == -1) {
            return false;
        }
        baseId = row;
        try {
            for (Field f : fields(c)) {
                if (isId(f)) {
                    Class<?> t = f.getType();
                    f.set(this, t == long.class || t == Long.class ? (Object) row : (Object) (int) row);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    /** Writes the fields holding a non-default value (not null, 0 or false) to the matching rows. */
    public int updateAll(String... conditions) {
        // With no setToDefault here, unlike LitePal, updateAll can never write null, 0 or false to
        // a column: values(true) skips such values as unchanged, so they are left out of the
        // update.
        ContentValues cv = values(true);
        if (cv.size() == 0) {
            return 0;
        }
        return db(getClass()).update(table(getClass()), cv, whereOf(conditions), argsOf(conditions));
    }

    /** Deletes this object's row, when it was saved or loaded. */
    public int delete() {
        return baseId > 0 ? db(getClass()).delete(table(getClass()), "id = ?", new String[]{String.valueOf(baseId)}) : 0;
    }

    /**
     * LitePal's findAll also accepts row ids as trailing arguments and returns only those rows;
     * this one takes just the class and always returns every row.
     */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null);
    }

    public static ClusterQuery where(String... conditions) {
        ClusterQuery q = new ClusterQuery();
        q.conditions = conditions;
        return q;
    }

    public static ClusterQuery order(String column) {
        ClusterQuery q = new ClusterQuery();
        q.orderBy = column;
        return q;
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return db(modelClass).delete(table(modelClass), whereOf(conditions), argsOf(conditions));
    }

    static <T> List<T> query(Class<T> c, String[] conditions, String orderBy) {
        List<T> list = new ArrayList<T>();
        Cursor cur = db(c).query(table(c), null, whereOf(conditions), argsOf(conditions), null, null, orderBy);
        try {
            Constructor<T> make = c.getDeclaredConstructor();
            make.setAccessible(true);
            List<Field> fields = fields(c);
            while (cur.moveToNext()) {
                T o = make.newInstance();
                for (Field f : fields) {
                    int i = cur.getColumnIndex(f.getName());
                    Object v = i < 0 || cur.isNull(i) ? null : read(cur, i, f.getType());
                    if (v != null) {
                        f.set(o, v);
                    }
                }
                ((DataSupport) o).baseId = cur.getLong(cur.getColumnIndex("id"));
                list.add(o);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cur.close();
        }
        return list;
    }

    private ContentValues values(boolean changedOnly) {
        ContentValues cv = new ContentValues();
        try {
            for (Field f : fields(getClass())) {
                Object v = f.get(this);
                String n = f.getName();
                boolean unset = v == null || Boolean.FALSE.equals(v)
                        || (v instanceof Number && ((Number) v).doubleValue() == 0);
                if (isId(f) || (changedOnly && unset)) {
                    continue;
                }
                if (v == null) {
                    cv.putNull(n);
                } else if (v instanceof Boolean) {
                    cv.put(n, (Boolean) v ? 1 : 0);
                } else if (v instanceof Double || v instanceof Float) {
                    cv.put(n, ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    cv.put(n, ((Number) v).longValue());
                } else {
                    cv.put(n, (String) v);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return cv;
    }

    private static Object read(Cursor cur, int i, Class<?> t) {
        if (t == String.class) {
            return cur.getString(i);
        } else if (t == int.class || t == Integer.class) {
            return cur.getInt(i);
        } else if (t == long.class || t == Long.class) {
            return cur.getLong(i);
        } else if (t == short.class || t == Short.class) {
            return cur.getShort(i);
        } else if (t == boolean.class || t == Boolean.class) {
            return cur.getInt(i) != 0;
        } else if (t == double.class || t == Double.class) {
            return cur.getDouble(i);
        }
        return cur.getFloat(i);
    }

    /** SQLite column type of a field type, or null when the type is not stored. */
    private static String sqlType(Class<?> t) {
        if (t == String.class) {
            return "TEXT";
        } else if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        } else if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == boolean.class || t == Boolean.class) {
            return "INTEGER";
        }
        // Fields of other types, such as java.util.Date, which LitePal stores, get no column here,
        // so they are neither saved nor loaded.
        return null;
    }

    private static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<Field>();
        for (; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()
                        && sqlType(f.getType()) != null) {
                    f.setAccessible(true);
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static boolean isId(Field f) {
        return f.getName().equalsIgnoreCase("id");
    }

    private static String table(Class<?> c) {
        return c.getSimpleName().toLowerCase(Locale.US);
    }

    /** The database, with the class's table created on its first use. */
    private static synchronized SQLiteDatabase db(Class<?> c) {
        SQLiteDatabase db = Connector.getDatabase();
        if (db != lastDb) {
            lastDb = db;
            madeTables.clear();
        }
        String name = table(c);
        // Unlike LitePal, which builds tables from the classes listed in litepal.xml and upgrades
        // them by version, this code makes a table from the class's fields on its first use and
        // never alters an existing one, so a field added later gets no column.
        if (madeTables.add(name)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : fields(c)) {
                if (!isId(f)) {
                    sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
                }
            }
            db.execSQL(sql.append(')').toString());
        }
        return db;
    }

    private static String whereOf(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] argsOf(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }
}
