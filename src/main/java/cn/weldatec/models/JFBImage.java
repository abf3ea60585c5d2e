/*
 * Image reference holding a display url and a storage key. It can be passed through a Parcel via
 * CREATOR and through Java serialization.
 */
package cn.weldatec.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * 图片：url 为显示地址（可为 file:// 本地地址），key 为七牛存储的 key。
 */
public class JFBImage implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;

	public String url;

	public String key;

	public JFBImage() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel holds url then key, and createFromParcel reads them back in that same order.
		// Null strings come back as null.
		dest.writeString(url);
		dest.writeString(key);
	}

	public static final Parcelable.Creator<JFBImage> CREATOR = new Parcelable.Creator<JFBImage>() {
		@Override
		public JFBImage createFromParcel(Parcel source) {
			JFBImage image = new JFBImage();
			image.url = source.readString();
			image.key = source.readString();
			return image;
		}

		@Override
		public JFBImage[] newArray(int size) {
			return new JFBImage[size];
		}
	};
}
