/*
 * Holds one app's package, version, size, download and checksum data. It is filled either by parse
 * from a JSON string or by unparceling through CREATOR. writeToParcel and the private Parcel
 * constructor must handle the same nine fields in the same order. The icon Drawable travels
 * through neither path, so it is null on an unparceled copy.
 */
package com.ixvoro.browser.entity;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class AppInfo implements Parcelable {

	public String packageName;
	public String title;
	/**
	 * Stays "0" when parse fails before it reaches key "ab", because each JSONObject getter throws
	 * on a missing key and the catch skips every later assignment.
	 */
	public String versionName = "0";
	public int versionCode;
	public long size;
	public String imageUrl;
	public String apkUrl;
	public String crc32;
	public int otg;
	public Drawable icon;

	public AppInfo() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeString(title);
		dest.writeString(versionName);
		dest.writeInt(versionCode);
		dest.writeLong(size);
		dest.writeString(imageUrl);
		dest.writeString(apkUrl);
		dest.writeString(crc32);
		dest.writeInt(otg);
	}

	public static final Parcelable.Creator<AppInfo> CREATOR = new Parcelable.Creator<AppInfo>() {

		@Override
		public AppInfo createFromParcel(Parcel source) {
			return new AppInfo(source);
		}

		@Override
		public AppInfo[] newArray(int size) {
			return new AppInfo[size];
		}
	};

	/**
	 * Reads in exactly the order writeToParcel wrote; moving one read or write shifts every later
	 * value into the wrong field.
	 */
	private AppInfo(Parcel in) {
		packageName = in.readString();
		title = in.readString();
		versionName = in.readString();
		versionCode = in.readInt();
		size = in.readLong();
		imageUrl = in.readString();
		apkUrl = in.readString();
		crc32 = in.readString();
		otg = in.readInt();
	}

	/**
	 * Fills this instance in place and returns it even on failure. Fields assigned before the
	 * first missing or mistyped key keep their new values, and later ones keep whatever they held
	 * before.
	 */
	public AppInfo parse(String json) {
		try {
			JSONObject sJsonObject = new JSONObject(json);
			this.apkUrl = sJsonObject.getString("aa");
			this.size = sJsonObject.getLong("am");
			this.imageUrl = sJsonObject.getString("ah");
			this.packageName = sJsonObject.getString("af");
			this.crc32 = sJsonObject.getString("ak");
			this.title = sJsonObject.getString("ae");
			this.versionCode = sJsonObject.getInt("ac");
			this.versionName = sJsonObject.getString("ab");
			this.otg = sJsonObject.getInt("cg");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
}
