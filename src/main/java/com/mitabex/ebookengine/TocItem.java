/*
 * Holds one table-of-contents entry (nesting level, title, paragraph number, page) and lets it
 * travel inside a Bundle as a Parcelable. writeToParcel and the Parcel constructor must keep the
 * same field order (title, level, paraNum, page), or the fields come back swapped.
 */
package com.mitabex.ebookengine;

import android.os.Parcel;
import android.os.Parcelable;

public final class TocItem implements Parcelable {
  public int level;
  public String title;
  public int paraNum;
  public int page;

  public TocItem() {
  }

  /**
   * The arguments are ordered level first, unlike the parcel order, which starts with title.
   */
  public TocItem(int _level, String _title, int _paraNum, int _page) {
    title = _title;
    level = _level;
    paraNum = _paraNum;
    page = _page;
  }

  /**
   * Overwrites all four fields in place, so one instance can be reused.
   */
  public void SetTocItem(int _level, String _title, int _paraNum, int _page) {
    title = _title;
    level = _level;
    paraNum = _paraNum;
    page = _page;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int arg1) {
    out.writeString(title);
    out.writeInt(level);
    out.writeInt(paraNum);
    out.writeInt(page);
  }

  public TocItem(Parcel in) {
    title = in.readString();
    level = in.readInt();
    paraNum = in.readInt();
    page = in.readInt();
  }
  
  /**
   * Interface that must be implemented and provided as a public CREATOR field
   * that generates instances of your Parcelable class from a Parcel.
   */
  public static final Parcelable.Creator<TocItem> CREATOR
          = new Parcelable.Creator<TocItem>() {
      // Delegates to the Parcel constructor, which reads in the same order writeToParcel wrote.
      public TocItem createFromParcel(Parcel in) {
          return new TocItem(in);
      }

      public TocItem[] newArray(int size) {
          return new TocItem[size];
      }
  };
}
