/*
 * Carries an exception across a Parcel as just its class name and localized message. On the
 * receiving side it becomes an Exception again, either rebuilt reflectively or as a plain
 * description.
 */
package rs.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Constructor;

public class IException implements Parcelable {
	private String CLASS, MESSAGE;
		
	public IException() {}
	
	protected IException(Exception e) {
		CLASS = e.getClass().getName();
		MESSAGE = e.getLocalizedMessage();
	}
	
	protected void cloneTo(IException ex) {
		ex.MESSAGE = this.MESSAGE;
		ex.CLASS = this.CLASS;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(CLASS);
		out.writeString(MESSAGE);
	}
	
	/**
	 * Must read in the order writeToParcel writes: class name, then message.
	 */
	public void readFromParcel(Parcel in) {
		CLASS = in.readString();
		MESSAGE = in.readString();
	}
	
	public static final Parcelable.Creator<IException> CREATOR = new Parcelable.Creator<IException>() {
		public IException createFromParcel(Parcel in) {
			IException ex = new IException();
			ex.readFromParcel(in);
			return ex;
		}

		public IException[] newArray(int size) {
			return new IException[size];
		}
	};

	/**
	 * Создает Exception сохраненного класса с сохраненным сообщением
	 * @return null если не удалось создать Exception, иначе Exception собранный классом
	 */
	public Exception asException() {
		try {
			// Works only if the named class loads here and has a callable String constructor. Any
			// failure, including a null class name, returns null.
			Class<?> clas = Class.forName(CLASS);
			Constructor<?> con = clas.getDeclaredConstructor(String.class);
			return (Exception) con.newInstance(MESSAGE);
		} catch (Exception e) {
			return null;
		}
	}
	
	public Exception asError() {
		try {
			// A stored NoError comes back as a new NoError. Any other class becomes a plain
			// Exception, e.g. "Class: java.io.IOException Message: x".
			if(CLASS.equals(NoError.class.getName()))
				return NoError.class.newInstance();
				
			return new Exception("Class: " + CLASS + " Message: " + MESSAGE);
		} catch (Exception e) {
			return null;
		}		
	}
}
