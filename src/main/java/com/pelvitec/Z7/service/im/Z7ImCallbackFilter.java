/*
 * A parcelable IM callback filter holding a type, a label id and an extra int, written to a Parcel
 * in the order the Parcel constructor reads them.
 */
package com.pelvitec.Z7.service.im;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvitec.preferences.common.Z7CallbackFilter;

/**
 * IM callback filter class.
 */
public class Z7ImCallbackFilter extends Z7CallbackFilter  {

   public static final Parcelable.Creator<Z7ImCallbackFilter> CREATOR = new ImCallbackFilterCreator();

   private ImFilterType type;
   private String label;
   /**
    * Stays 0 unless it is read from a Parcel.
    */
   private int extra;

   /**
    * Conctructor
    * 
    * @param type - type of callback to filter
    * @param label - id of the callback label
    * @see com.pelvitec.Z7.service.im.ImFilterType
    */
   public Z7ImCallbackFilter(ImFilterType type, String label) {
      super(300);
      this.label = label;
      this.type = type;
   }

   /**
    * Reads type, label, then extra, matching writeToParcel; the type text goes back through
    * valueOf, so it must match what toString wrote.
    */
   public Z7ImCallbackFilter(Parcel input) {
      this(ImFilterType.valueOf(input.readString()), 
            input.readString());
      extra = input.readInt();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(type.toString());
      dest.writeString(label);
      dest.writeInt(extra);
   }
}
