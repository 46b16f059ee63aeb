/*
 * Describes a network host by name, address, port, credentials and an id, and converts it to and
 * from Parcel and JSON forms. Two host lists are kept as JSON arrays in SettingsStore under the
 * keys USER_HOSTS and KNOWN_HOSTS. Each save or delete loads the whole list, changes it in memory
 * and writes it back. User hosts are identified by an id assigned on first save, while presence of
 * a known host is checked by address. Saving a user host also tries to delete a known host with
 * the same address.
 */
package com.brivevio.caster.localnetwork.host;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.brivevio.caster.util.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Host implements Parcelable {

    /**
     * -1 marks a host never saved as a user host; saveHost gives it a fresh id.
     */
    private int id = -1;
    public String name;
    public String address;
    public int port;
    public String username;
    public String password;
    /**
     * Stored as KEY_USER_HOST; when set, hasCredentials is true even without a username or
     * password.
     */
    private boolean keyUserHost;

    public Host() {
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    private Host(Parcel source) {
        this.id = source.readInt();
        this.name = source.readString();
        this.address = source.readString();
        this.port = source.readInt();
        this.username = source.readString();
        this.password = source.readString();
        // The flag travels as an int, 1 for true and 0 for false.
        this.keyUserHost = (source.readInt() != 0);
    }

    public static final Parcelable.Creator<Host> CREATOR = new Parcelable.Creator<Host>() {

        public Host createFromParcel(Parcel source) {
            return new Host(source);
        }

        public Host[] newArray(int size) {
            return new Host[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeInt(this.port);
        dest.writeString(this.username);
        dest.writeString(this.password);
        dest.writeInt(this.keyUserHost ? 1 : 0);
    }

    private static Host fromJson(JSONObject o) {
        Host output = new Host();
        // Missing keys take the org.json defaults: 0 for ID and PORT, an empty string for text and
        // false for the flag, so an entry without ID loads with id 0, not -1.
        output.id = o.optInt("ID");
        output.name = o.optString("NAME");
        output.address = o.optString("ADDRESS");
        output.port = o.optInt("PORT");
        output.username = o.optString("USERNAME");
        output.password = o.optString("PASSWORD");
        output.keyUserHost = o.optBoolean("KEY_USER_HOST");
        return output;
    }

    // returns true if this host is flagged as a user host or has a username or password
    public boolean hasCredentials() {
        boolean success = false;
        if (this.keyUserHost)
            success = true;
        else if (((this.username != null && this.username.length() > 0)
                || (this.password != null && this.password.length() > 0)))
            success = true;
        return success;
    }

    // restore host settings to defaults
    public void clearCredentials() {
        // id -1 makes the next saveUserHost treat the host as new and give it a fresh id; the name
        // falls back to the address.
        this.id = -1;
        this.name = this.address;
        this.username = null;
        this.password = null;
        this.port = 445;
    }

    /**
     * Returns null for a null host or when the JSON library rejects a value. A null username or
     * password removes its key, so it reads back as an empty string and hasCredentials stays
     * false.
     */
    public static JSONObject toJson(Host h) {
        JSONObject output = null;
        if (h != null) {
            try {
                output = new JSONObject();
                output.put("ID", h.id);
                output.put("NAME", h.name);
                output.put("ADDRESS", h.address);
                output.put("PORT", h.port);
                output.put("USERNAME", h.username);
                output.put("PASSWORD", h.password);
                output.put("KEY_USER_HOST", h.keyUserHost);
            } catch (JSONException e) {
                output = null;
            }
        }
        return output;
    }

    private static List<Host> listFromJson(JSONArray a) {
        // Returns null only for a null array; an empty array gives an empty list.
        List<Host> output = null;
        if (a != null) {
            final int size = a.length();
            Host parsed;
            output = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                parsed = Host.fromJson(a.optJSONObject(i));
                if (parsed != null)
                    output.add(parsed);
            }
        }
        return output;
    }

    private static JSONArray listToJson(List<Host> hosts) {
        JSONArray output = null;
        if (hosts != null) {
            output = new JSONArray();
            JSONObject o;
            for (Host h : hosts) {
                o = toJson(h);
                // Hosts that fail to convert are left out instead of failing the whole list.
                if (o != null) output.put(o);
            }
        }
        return output;
    }

    /**
     * The following are default methods to support the predefined data storage
     * interactions that occur in this application.
     */

    public static List<Host> loadUserHosts(Context context) {
        SettingsStore settingsStore = new SettingsStore(context);
        // Returns null, not an empty list, when nothing is stored, which is why
        // DeviceManager.start checks for null.
        return loadHostList(settingsStore, "USER_HOSTS");
    }

    public static void saveUserHost(Context context, Host host) {
        saveHost(context, host, "USER_HOSTS");
        // delete known host of the same address
        List<Host> knownHosts = Host.loadKnownHosts(context);
        if (Host.containsHost(knownHosts, host, "KNOWN_HOSTS"))
            Host.deleteHost(context, host, "KNOWN_HOSTS");
    }

    public static void deleteUserHost(Context context, Host host) {
        deleteHost(context, host, "USER_HOSTS");
    }

    public static List<Host> loadKnownHosts(Context context) {
        SettingsStore settingsStore = new SettingsStore(context);
        return loadHostList(settingsStore, "KNOWN_HOSTS");
    }

    public static void saveKnownHost(Context context, Host host) {
        saveHost(context, host, "KNOWN_HOSTS");
    }

    private static List<Host> loadHostList(SettingsStore settingsStore, String key) {
        List<Host> hosts = null;
        if (settingsStore != null) {
            JSONArray hostJson = settingsStore.getJsonArray(key);
            if (hostJson != null) {
                // An empty stored array is treated like a missing one and gives null.
                if (hostJson.length() > 0)
                    hosts = Host.listFromJson(hostJson);
            }
        }
        return hosts;
    }

    private static void saveHost(Context context, Host host, String key) {
        if (context != null && host != null) {
            SettingsStore settingsStore = new SettingsStore(context);
            List<Host> targetList = Host.loadHostList(settingsStore, key);
            if (targetList == null) targetList = new ArrayList<>();
            if (key.equals("USER_HOSTS") && host.id < 0) {
                // a new user host gets an id above the highest stored one; a stored one keeps its id and is replaced
                host.id = 0;
                for (Host h : targetList) {
                    // Stored ids 3 and 0 give 3 ≥ 0 → 4, then 0 < 4 leaves it, so the new id is 4,
                    // one above the highest.
                    if (h.id >= host.id) host.id = h.id + 1;
                }
            }
            // replace the host if it is already stored, otherwise append it
            boolean exists = Host.containsHost(targetList, host, key);
            if (exists) {
                // The slot to replace is found by id for both keys; if no id matches, the list is
                // written back unchanged.
                int index = Host.indexOfHost(targetList, host);
                if (index >= 0) targetList.set(index, host);
            } else targetList.add(host);
            // The whole list is written back under the key on every save.
            Host.storeHostList(settingsStore, targetList, key);
        }
    }

    private static void deleteHost(@NonNull Context context,
                                   @NonNull Host host,
                                   @NonNull String key) {
        SettingsStore settingsStore = new SettingsStore(context);
        List<Host> targetList = Host.loadHostList(settingsStore, key);
        if (targetList == null) targetList = new ArrayList<>();
        // Presence follows the key's rule, but the entry removed is the one with the same id, and
        // nothing is written when no id matches.
        if (Host.containsHost(targetList, host, key)) {
            int index = Host.indexOfHost(targetList, host);
            if (index >= 0) {
                targetList.remove(index);
                Host.storeHostList(settingsStore, targetList, key);
            }
        }
    }

    private static int indexOfHost(List<Host> hostList, Host probe) {
        int index = -1;
        if (hostList != null && probe != null) {
            int i, s = hostList.size();
            for (i = 0; i < s; i++) {
                // The first entry with an equal id wins; the result is -1 when none matches or an
                // input is null.
                if (hostList.get(i).id == probe.id) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    private static boolean containsHost(List<Host> hostList, Host probe, String key) {
        boolean success = false;
        if (hostList != null && probe != null) {
            for (Host h : hostList) {
                if (key.equals("KNOWN_HOSTS")) {
                    if (h.address.equals(probe.address)) {
                        success = true;
                        break;
                    }
                } else if (h.id == probe.id) {
                    success = true;
                    break;
                }
            }
        }
        return success;
    }

    private static void storeHostList(SettingsStore settingsStore, List<Host> hosts, String key) {
        if (settingsStore != null && hosts != null) {
            JSONArray hostJson = Host.listToJson(hosts);
            // Nothing is written when the list is null or fails to convert to an array.
            if (hostJson != null) settingsStore.putJsonArray(key, hostJson);
        }
    }
}
