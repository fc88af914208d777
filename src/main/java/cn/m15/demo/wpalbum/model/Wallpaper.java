/*
 * Holds one wallpaper's image address. It is built from a JSON object when an album is parsed, and
 * rebuilt from a Parcel when an album travels in an intent. writeToParcel and the Parcel
 * constructor move only mSource, so the two must change together.
 */
package cn.m15.demo.wpalbum.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * 壁纸
 */
public class Wallpaper implements Parcelable {

    /**
     * 壁纸图片的地址
     */
    public String mSource;

    public Wallpaper(JSONObject json) {
        // optString gives an empty string, not null, when "source" is absent.
        mSource = json.optString("source");
    }

    private Wallpaper(Parcel in) {
        mSource = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSource);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable factory. WpAlbumDetail passes it to createTypedArrayList to rebuild its
     * wallpaper list.
     */
    public static final Creator<Wallpaper> CREATOR = new Creator<Wallpaper>() {
        @Override
        public Wallpaper createFromParcel(Parcel in) {
            return new Wallpaper(in);
        }

        @Override
        public Wallpaper[] newArray(int size) {
            return new Wallpaper[size];
        }
    };
}
