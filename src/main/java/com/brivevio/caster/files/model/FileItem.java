package com.brivevio.caster.files.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.brivevio.caster.R;
import com.brivevio.caster.localnetwork.model.NetworkSource;
import com.brivevio.caster.localnetwork.host.Host;
import com.brivevio.caster.util.GeneralUtils;

import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;

/**
 * Container representing local media file or network address.
 */
public class FileItem extends FileInfoBase implements Parcelable {

    private boolean hidden;

    /** Media resource icon. */
    public int iconRes;
    public boolean reachable;
    /** Item type. */
    public byte type;

    /** Address for local or network files. */
    public String host;
    /** Port for local or network files. */
    public int port;

    public boolean ready;
    public boolean available;

    /**
     * Default constructor.
     */
    private FileItem() {
        super();
    }

    /**
     * Overloaded constructor.
     *
     * @param fileType Item type.
     */
    public FileItem(byte fileType) {
        super();


        // assign file type
        this.type = fileType;

    }

    /**
     * Base fields come first, then these fields in exactly the order writeToParcel writes them.
     * Each boolean is a single byte, where any non-zero value means true.
     */
    protected FileItem(Parcel in) {

        // read file base information
        super.readBaseFromParcel(in);

        // read type specific information
        this.hidden = in.readByte() != 0;
        this.iconRes = in.readInt();
        this.reachable = in.readByte() != 0;
        this.type = in.readByte();
        this.host = in.readString();
        this.port = in.readInt();
        this.ready = in.readByte() != 0;
        this.available = in.readByte() != 0;

    }

    /**
     * Only types 4 and 5 are playable. Those are the types built by fromNetworkSource and
     * fromHost.
     */
    public boolean isPlayable() {
        return (this.type == 4) ||
                (this.type == 5);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // write file base information
        super.writeBaseToParcel(dest);

        // write file specific information
        dest.writeByte((byte) (this.hidden ? 1 : 0));
        dest.writeInt(this.iconRes);
        dest.writeByte((byte) (this.reachable ? 1 : 0));
        dest.writeByte(this.type);
        dest.writeString(this.host);
        dest.writeInt(this.port);
        dest.writeByte((byte) (this.ready ? 1 : 0));
        dest.writeByte((byte) (this.available ? 1 : 0));

    }

    public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };

    /**
     * Always returns type 5. With a null host, only the type is set and every other field keeps
     * its default.
     */
    public static FileItem fromHost(Host host) {


        // variable(s)
        FileItem data = new FileItem((byte) 5);

        // verify device
        if(host != null) {

            // configure data
            data.path = host.address;
            data.port = host.port;
            data.name = !GeneralUtils.isBlank(host.name) ? host.name : host.address;
            data.iconRes = R.drawable.vector_storage;
            data.host = host.address;

            // configure network file specific settings
            data.ready = (host.username != null) && (host.password != null);
            data.available = host.hasCredentials();

        }


        return data;

    }

    /**
     * Always returns type 4. When file is non-null, file.server must also be non-null, or this
     * throws.
     */
    public static FileItem fromNetworkSource(NetworkSource file) {


        // variable(s)
        FileItem data = new FileItem((byte) 4);

        // verify device
        if(file != null) {

            // configure data
            data.path = file.name;
            data.port = file.server.port;

            // determine name to use
            if(!GeneralUtils.isBlank(file.server.name)) {

                // use server's name
                data.name = file.server.name;

            } else {

                // verify alias
                if(!GeneralUtils.isBlank(file.title)) {

                    // use alias
                    data.name = file.title;

                } else {

                    // use file name
                    data.name = file.name;

                }

            }

            // configure transcode file specific settings
            data.iconRes = R.drawable.vector_storage;
            data.host = file.name;
            data.ready = file.autoConnect;
            data.available = file.server.hasCredentials();

        }


        return data;

    }

    /**
     * Always builds type 3. The identity of device is cast to RemoteDeviceIdentity, so any other type throws
     * ClassCastException.
     */
    public static FileItem fromRemoteDevice(@NonNull RemoteDevice device) {


        // variable(s)
        FileItem file = new FileItem((byte) 3);

        // configure file
        file.path = ((RemoteDeviceIdentity) device.getIdentity()).getUdn().toString();
        file.name = device.getDetails().getFriendlyName();

        // verify device details
        if(((RemoteDeviceIdentity) device.getIdentity()).getDiscoveredOnLocalAddress() != null) {

            // assign device address
            file.host = ((RemoteDeviceIdentity) device.getIdentity()).getDiscoveredOnLocalAddress().getHostAddress();

        }

        // configure icon
        file.iconRes = R.drawable.vector_storage;

        // verify services
        Icon[] icons = device.getIcons();
        // Only the first icon becomes the thumbnail. With no icons, thumbnailUrl stays unset.
        if(icons != null && icons.length > 0) {

            // set multimedia thumbnail location
            file.thumbnailUrl = device.normalizeURI(icons[0].getUri()).toString();

        }


        return file;

    }

}
