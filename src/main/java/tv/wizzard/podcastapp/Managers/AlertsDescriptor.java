/*
 * Descriptor of the alerts list, built with type 3 and 0 passed to LibsynListDescriptor. CREATOR
 * rebuilds it from a Parcel through the superclass's Parcel constructor.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

/** The alerts list (type 3). */
public class AlertsDescriptor extends LibsynListDescriptor {

    public AlertsDescriptor() {
        super(3, 0);
    }

    private AlertsDescriptor(Parcel in) {
        super(in);
    }

    /**
     * Android finds a Parcelable's creator by this public static field name.
     */
    public static final Parcelable.Creator<AlertsDescriptor> CREATOR = new Parcelable.Creator<AlertsDescriptor>() {
        public AlertsDescriptor createFromParcel(Parcel in) { return new AlertsDescriptor(in); }
        public AlertsDescriptor[] newArray(int size) { return new AlertsDescriptor[size]; }
    };
}
