/*
 * Ordered list of MethodResult entries sent through a Parcel as a count, then each entry's fields
 * written inline.
 */
package rs.core.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ScriptResult extends ArrayList<MethodResult> implements Parcelable {
	private static final long serialVersionUID = -6896082060111512461L;

	public void readFromParcel(Parcel in) {
		int siz = in.readInt();
		while(siz-->0) {
			// No marker separates items, so each MethodResult must read exactly what its
			// writeToParcel wrote, or every later entry is misread.
			add(new MethodResult(in));
		}
	}

	public static final Parcelable.Creator<ScriptResult> CREATOR = new Parcelable.Creator<ScriptResult>() {
		public ScriptResult createFromParcel(Parcel in) {
			ScriptResult sr = new ScriptResult();
			sr.readFromParcel(in);
			return sr;
		}

		public ScriptResult[] newArray(int size) {
			return new ScriptResult[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(size());
		for(MethodResult r: this) {
			r.writeToParcel(out, flags);
		}
	}	
}
