/*
 * Parcelable record of one method's outcome: its name, a success flag, and any exception flattened
 * into strings.
 */
package rs.core.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MethodResult implements Parcelable {
	private String _methodName;
	private boolean _success;	
	private List<String> _exception = new ArrayList<String>();
	
	/**
	 * A null exception means success with an empty list. Otherwise the list holds the simple class
	 * name, the message, an optional "Caused by:" line, then one "Class.method:line" per stack
	 * frame. An exception with no cause and two frames gives four entries.
	 */
	public MethodResult(String methodName, Exception e) {
		try {
			_methodName = methodName;
			_success = e == null;
			if(e != null) {
				_exception.add(e.getClass().getSimpleName());
				_exception.add(e.getMessage());
				if(e.getCause() != null)
					_exception.add("Caused by: "+e.getCause().getMessage());
				for(StackTraceElement s: e.getStackTrace()) {
					_exception.add(s.getClassName() + "." + s.getMethodName() + ":"+ s.getLineNumber());				
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public MethodResult(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Appends to the current list, reading in writeToParcel's order: name, flag as 0 or 1, count,
	 * strings.
	 */
	public void readFromParcel(Parcel in) {
		_methodName = in.readString();
		_success = in.readInt() != 0;
		int siz = in.readInt();
		while(siz-->0) {
			_exception.add(in.readString());
		}
	}

	public static final Parcelable.Creator<MethodResult> CREATOR = new Parcelable.Creator<MethodResult>() {
		public MethodResult createFromParcel(Parcel in) {
			return new MethodResult(in);
		}

		public MethodResult[] newArray(int size) {
			return new MethodResult[size];
		}
	};
	
	public String name() {
		return _methodName;
	}

	public boolean isSuccess() {
		return _success;
	}
	
	/**
	 * Returns the internal list itself, not a copy.
	 */
	public Collection<String> errors() {
		return _exception;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(_methodName);
		out.writeInt(_success ? 1 : 0);
		
		out.writeInt(_exception.size());
		for(String e: _exception) {
			out.writeString(e);
		}
	}	
}
