/*
 * Base for printers that run as a thread draining an on-disk spool of bitmap jobs. addJob sends a
 * job straight to startJob when the spool is empty, and otherwise writes it to the spool. run
 * checks the spool every 100 ms, rebuilds the first file as a PrintJob and passes it on. The spool
 * folder object locks both listing and queuing. open starts the thread; close interrupts it and
 * empties the spool.
 */
package rs.core.hw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import settings.AppSettings;

public abstract class IPrinter extends Thread {
	public static final String DEFAULT_TYPEFACE = "monospace";
	public static final float MM_SCALE = 6.62f;
	public static final int DEFAULT_SIZE = 16;
	
	public static final int //
		TYPE_NORMAl = Typeface.NORMAL,
		TYPE_BOLD = Typeface.BOLD,
		TYPE_ITALIC = Typeface.ITALIC,
		TYPE_BOLD_ITALIC = Typeface.BOLD_ITALIC,
		TYPE_UNDERLINE = 4,
		TYPE_STRIKEOUT = 8;
	
	
	protected final Context _context;
	protected File SPOOLER;
	protected BasePrinterConfig Config;
	
    protected class PrintJob {
    	public final long start;
    	public final BasePrinterConfig CONFIG;
    	public final Bitmap BITMAP;

    	public PrintJob(Bitmap bit, BasePrinterConfig conf) {
    		start = System.currentTimeMillis();
    		CONFIG = conf;
    		BITMAP = bit;
    	}
    	
		/**
		 * Reads the format store writes: the bytes "RSJ", the start time as a long, an int length,
		 * that many bytes of config JSON, then a PNG filling the rest.
		 */
		public PrintJob(File in) throws Exception {
			DataInputStream stream = new DataInputStream(new FileInputStream(in));
			try {
				byte[] mark = new byte[3];
				stream.read(mark);
				if(mark[0] != 'R' || mark[1] != 'S' || mark[2] != 'J')
					throw new Exception("Not a job file");
				
				start = stream.readLong();
				byte[] text = new byte[stream.readInt()]; 
				stream.read(text);
				
				// The config type comes from the concrete printer class, so the settings load into
				// the class they were saved from.
				CONFIG = createConfigFor(IPrinter.this.getClass());
				AppSettings.loadFromJson(CONFIG, new String(text));
				
				BITMAP = BitmapFactory.decodeStream(stream);				
			}finally{
				stream.close();
			}
		}		
		
		public boolean store() {
			// Named by the start time in hex, e.g. start 255 gives "ff".
			File out = new File(SPOOLER, String.format("%x", start));
			try {
				DataOutputStream stream = new DataOutputStream(new FileOutputStream(out));
				try {
					stream.write(new byte[]{'R', 'S', 'J'});
					stream.writeLong(start);
					
					byte[] text = AppSettings.store(CONFIG, _context).toString().getBytes();
					stream.writeInt(text.length);
					stream.write(text);
					
					BITMAP.compress(Bitmap.CompressFormat.PNG, 100, stream);
				}finally{
					stream.close();
					// The bitmap is recycled even when writing fails.
					BITMAP.recycle();					
				}
				return true;
			} catch (IOException e) {
				// A partly written file is removed so run does not pick it up.
				if(out.exists()) out.delete();
			}
			return false;
		}

	}

	public boolean open(BasePrinterConfig conf) {
		// Thread.start can run only once, so a second open throws IllegalThreadStateException.
		start();
		return true;
	}
	
    /**
     * Returns false when the job had to be queued and could not be written to the spool.
     */
    public boolean addJob(Bitmap bitmap, BasePrinterConfig conf) {
    	// The lock keeps run from listing the spool between the check and the store. While earlier
    	// files wait, a new job is queued behind them instead of starting on the caller's thread.
    	synchronized (SPOOLER) {
    		PrintJob job = new PrintJob(bitmap, conf);
    		File[] inSpool = SPOOLER.listFiles();
    		if(inSpool != null && inSpool.length != 0)
    			return job.store();
    		else
    			startJob(job);
		}
		return true;
    }
    
    protected abstract void startJob(PrintJob job);

    public void close() {
		interrupt();
		for(File out: SPOOLER.listFiles()) {
			if(out.isFile()) out.delete();
		}
	}	
	
	public IPrinter(Context cntx) {
		_context = cntx;
		SPOOLER = new File(_context.getFilesDir(), "spooler/");
		if(!SPOOLER.exists()) SPOOLER.mkdirs();
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			File spoolFile[] = null;

			synchronized (SPOOLER) {
				spoolFile = SPOOLER.listFiles();
			}

			if (spoolFile != null && spoolFile.length > 0) {
				try {
					startJob(new PrintJob(spoolFile[0]));
				} catch (Exception e) {
					Log.e("RSCore", "Print job error " + spoolFile[0].getName(), e);
				}finally{
					// The file is deleted whether or not the job succeeded, so a broken job is not
					// retried.
					spoolFile[0].delete();
				}
			}

			try {
				sleep(100);
			} catch (InterruptedException e) {
				// sleep clears the interrupt flag when it throws, so it is set again to end the
				// loop.
				interrupt();
			}
		}
	}

	/**
	 * У класа принтера может быть выделен класс настройки (статическое поле CONFIG_CLASS), что-бы из-вне правильно работало автособоздание настроек
	 */
	public static BasePrinterConfig createConfigFor(Class<? extends IPrinter> clas) {
		// Instantiates the class in the printer's static CONFIG_CLASS field. If the field is
		// missing or can't be instantiated, a plain BasePrinterConfig is returned.
		try {
			Field field = clas.getDeclaredField("CONFIG_CLASS");
			field.setAccessible(true);
			return ((Class<? extends BasePrinterConfig>)field.get(null)).newInstance();
		} catch (Exception e) {
		}
		return new BasePrinterConfig();
	}
}
