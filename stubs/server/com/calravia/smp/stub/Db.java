// Stands in for the platform's backend: its database, in memory, seeded from seed.txt beside this file.
package com.calravia.smp.stub;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Db {

    private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();

    public Db() {
        load();
    }

    public synchronized void load() {
        tables.clear();
        files.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(Db.class.getResourceAsStream("seed.txt"), StandardCharsets.UTF_8))) {
            List<JSONObject> table = null;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#")) {
                    table = rows(line.substring(1).trim());
                } else if (line.startsWith("{")) {
                    table.add(new JSONObject(line));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("seed.txt", e);
        }
    }

    public synchronized List<JSONObject> rows(String table) {
        List<JSONObject> rows = tables.get(table);
        if (rows == null) {
            tables.put(table, rows = new ArrayList<JSONObject>());
        }
        return rows;
    }

    public synchronized List<JSONObject> where(String table, String key, String value) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject row : rows(table)) {
            if (row.has(key) && row.optString(key).equals(value)) {
                found.add(row);
            }
        }
        return found;
    }

    public synchronized JSONObject find(String table, String key, String value) {
        List<JSONObject> found = where(table, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized int nextId(String table) {
        int max = 0;
        for (JSONObject row : rows(table)) {
            max = Math.max(max, row.optInt("id"));
        }
        return max + 1;
    }

    public synchronized JSONObject insert(String table, JSONObject row) {
        try {
            row.put("id", nextId(table));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        rows(table).add(row);
        return row;
    }

    public synchronized int delete(String table, String key, String value) {
        List<JSONObject> found = where(table, key, value);
        rows(table).removeAll(found);
        return found.size();
    }
}
