/*
 * Serves a test's rows under the call_log or sms authority. register installs an instance and sets
 * the column list it reports, and add appends rows in that column order. query filters, sorts and
 * copies the rows into a MatrixCursor that refuses getCount once closed. Rows are read by
 * position, with _id always at index 0, so every column array must start with _id. The write
 * methods change nothing and report no rows affected, so the app can only read.
 */
package ru.SybeNia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.StaleDataException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's call log or SMS store as a test plays it: rows under the call_log or sms authority,
 * answering the app's queries (all rows, or those with _id > ?, sorted by _id or date).
 */
public class PhoneStore extends ContentProvider {

    /**
     * Both begin with _id and both contain date, the two columns query sorts on; values given to
     * add follow this order.
     */
    public static final String[] CALL_COLUMNS = { "_id", "date", "number", "duration", "type", "name" };
    public static final String[] SMS_COLUMNS = { "_id", "type", "address", "person", "date", "body" };

    /**
     * Set by register only after setupContentProvider has built the instance, since onCreate
     * cannot receive it; a query before that fails on null.
     */
    private String[] columns;
    /**
     * Kept in insertion order and never reordered; query sorts its own filtered copy.
     */
    private final List<Object[]> rows = new ArrayList<Object[]>();

    public static PhoneStore register(String authority, String[] columns) {
        PhoneStore store = Robolectric.setupContentProvider(PhoneStore.class, authority);
        store.columns = columns;
        return store;
    }

    /** Adds a row, values in the order of the columns. */
    public PhoneStore add(Object... row) {
        rows.add(row);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        List<Object[]> found = new ArrayList<Object[]>();
        // Any non-null selection is taken as _id > args[0], whatever its text: with rows 1 to 5
        // and args {"3"} only rows 4 and 5 pass. A null selection keeps every row.
        for (Object[] row : rows)
            if (selection == null || ((Number) row[0]).longValue() > Long.parseLong(args[0]))
                found.add(row);
        // A sort order starting with date sorts on the date column's index, and anything else,
        // null included, sorts on _id at index 0. A DESC ending reverses the order, so "date DESC"
        // puts the newest first.
        final int sortColumn = sortOrder != null && sortOrder.startsWith("date")
                ? Arrays.asList(columns).indexOf("date") : 0;
        final int direction = sortOrder != null && sortOrder.endsWith("DESC") ? -1 : 1;
        Collections.sort(found, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                // Both keys are cast to Number, so the _id and date values given to add must be
                // numeric, Long or Integer alike.
                return direction * Long.compare(((Number) a[sortColumn]).longValue(), ((Number) b[sortColumn]).longValue());
            }
        });
        MatrixCursor cursor = new MatrixCursor(columns) {
            // as from the phone's provider in its own process: a closed cursor can't be read
            @Override
            public int getCount() {
                if (isClosed())
                    throw new StaleDataException("Attempted to access a cursor after it has been closed.");
                return super.getCount();
            }
        };
        // Rows go in sorted order; addRow throws if a row's length differs from the column count,
        // so a short row passed to add fails here, not in add.
        for (Object[] row : found)
            cursor.addRow(row);
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true lets setupContentProvider finish; nothing is loaded at creation.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
