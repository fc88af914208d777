/*
 * Holds one album parsed from the server's JSON: its id, description, cover address, package name
 * and wallpaper list. Only id and wallpapers are required; a missing one makes the constructor
 * throw, which the response listener reports as a failed request. The class is Parcelable so a
 * whole album can be put in an intent. writeToParcel and the Parcel constructor must read and
 * write the same fields in the same order.
 */
package cn.m15.demo.wpalbum.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 壁纸集详情
 */
public class WpAlbumDetail implements Parcelable {

    /**
     * 壁纸集的id，下次请求时作为lastId
     */
    public int mId;

    public String mDetail;

    public String mCover;

    /**
     * 壁纸集对应应用的包名
     */
    public String mPackageName;

    public ArrayList<Wallpaper> mWallpapers;

    public WpAlbumDetail(JSONObject json) throws JSONException {
        // getInt throws when "id" is missing or not a number, which fails the whole parse.
        mId = json.getInt("id");
        // The three optional strings become "" when absent. An album without package_name
        // therefore holds an empty package name, not null.
        mDetail = json.optString("detail");
        mCover = json.optString("cover");
        mPackageName = json.optString("package_name");
        mWallpapers = new ArrayList<>();
        // getJSONArray throws when "wallpapers" is missing. An empty array gives an empty list,
        // not an error.
        JSONArray wallpapers = json.getJSONArray("wallpapers");
        for (int i = 0; i < wallpapers.length(); i++) {
            // getJSONObject throws if any element is not an object, so one bad entry rejects the
            // album.
            mWallpapers.add(new Wallpaper(wallpapers.getJSONObject(i)));
        }
    }

    /**
     * The read order must mirror writeToParcel exactly: one int, three strings, then the typed
     * list. Any mismatch shifts every later field.
     */
    private WpAlbumDetail(Parcel in) {
        mId = in.readInt();
        mDetail = in.readString();
        mCover = in.readString();
        mPackageName = in.readString();
        mWallpapers = in.createTypedArrayList(Wallpaper.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mDetail);
        dest.writeString(mCover);
        dest.writeString(mPackageName);
        // Each Wallpaper is written through its own writeToParcel, and read back with
        // Wallpaper.CREATOR.
        dest.writeTypedList(mWallpapers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WpAlbumDetail> CREATOR = new Creator<WpAlbumDetail>() {
        @Override
        public WpAlbumDetail createFromParcel(Parcel in) {
            return new WpAlbumDetail(in);
        }

        @Override
        public WpAlbumDetail[] newArray(int size) {
            return new WpAlbumDetail[size];
        }
    };
}
