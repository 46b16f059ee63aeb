/*
 * Describes one reachable server as a list Item of type 2 that can cross Android component
 * boundaries as a Parcelable. It holds the Host, the display name, connection flags and the
 * hostNames list, which SmbLocalNetwork refills with entry names after listing the server root.
 */
package com.brivevio.caster.localnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.brivevio.caster.localnetwork.host.Host;
import com.brivevio.caster.localnetwork.host.Item;

import java.util.ArrayList;
import java.util.List;

public class NetworkSource extends Item implements Parcelable {
    public byte connectionState = 0;

    public Host server;

    public String name;

    public final List<String> hostNames = new ArrayList<>();

    public byte mode = 0;

    public boolean autoConnect;


    public NetworkSource(@NonNull Host server) {
        super();
        this.type = 2;
        this.server = server;
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other shifts every later value. The type is not parceled, so it is reset to 2 here, as
     * in the public constructor.
     */
    protected NetworkSource(Parcel in) {
        server = in.readParcelable(Host.class.getClassLoader());
        connectionState = in.readByte();
        name = in.readString();
        autoConnect = in.readByte() != 0;
        mode = in.readByte();
        hostNames.addAll(in.createStringArrayList());
        type = 2;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(server, flags);
        dest.writeByte(connectionState);
        dest.writeString(name);
        // The boolean is written as a byte, 1 or 0, and read back as true when nonzero.
        dest.writeByte((byte) (autoConnect ? 1 : 0));
        dest.writeByte(mode);
        dest.writeStringList(hostNames);
    }


    public static final Parcelable.Creator<NetworkSource> CREATOR =
            new Creator<NetworkSource>() {
                @Override
                public NetworkSource createFromParcel(Parcel source) {
                    return new NetworkSource(source);
                }

                @Override
                public NetworkSource[] newArray(int size) {
                    return new NetworkSource[size];
                }
            };
}
