package com.brivevio.caster;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the system MediaStore under the "media" authority: answers each uri with the rows
 * given for it (only the projected columns; selection and sort are not applied) and records every
 * query, so a test can check what the code asked for.
 */
public class FakeMediaStore extends ContentProvider {

    public final Map<String, List<Map<String, Object>>> rows = new HashMap<>();
    public final List<String[]> queries = new ArrayList<>(); // {uri, selection, args..., "|", sort}

    public static FakeMediaStore register() {
        return Robolectric.buildContentProvider(FakeMediaStore.class).create("media").get();
    }

    /** Adds a row for uri from alternating column names and values. */
    public void add(Uri uri, Object... columnsAndValues) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < columnsAndValues.length; i += 2) row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        List<Map<String, Object>> list = rows.get(uri.toString());
        if (list == null) rows.put(uri.toString(), list = new ArrayList<>());
        list.add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> query = new ArrayList<>();
        query.add(uri.toString());
        query.add(selection);
        if (args != null) for (String arg : args) query.add(arg);
        query.add("|");
        query.add(sort);
        queries.add(query.toArray(new String[0]));
        MatrixCursor cursor = new MatrixCursor(projection);
        List<Map<String, Object>> list = rows.get(uri.toString());
        if (list != null) {
            for (Map<String, Object> row : list) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
