/*
 * Keeps save data in the app's internal files: a counter file holding one byte, and slot files
 * named after it with an underscore and a number. Each slot file holds the slot number as one
 * byte, a big-endian 4-byte length, then that many data bytes. save advances the counter and
 * writes the matching slot, saveSlot overwrites a chosen slot, and readSlotInt and readSlotBytes
 * read a slot back. Instances come only from open, which may first create the counter file holding
 * 0.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveStore {
    private String fileName = null;
    /**
     * Cached counter; readCounter keeps it in 0..255, while the constructors store the first byte
     * sign-extended.
     */
    private int value = 0;
    /**
     * Number of the slot last written by save, or the header byte last read by readSlotBytes.
     */
    private int version = 0;
    /**
     * Data length of the slot last written or read.
     */
    private int length = 0;
    
	/**
	 * Uses a fixed counter file name; a missing or unreadable file is replaced by a single 0 byte
	 * and the counter set to 0.
	 */
	private SaveStore(){
        fileName = new String("game2.sav");
        FileInputStream fin = null;
        FileOutputStream fout = null;
        try {
            fin = AppContext.getContext().openFileInput(fileName);
            value = (byte)fin.read();
            fin.close();
            fin = null;
        } catch(Exception ex) {
            try {
                fout = AppContext.getContext().openFileOutput(fileName, 2);
                fout.write(0);
                value = 0;
                fout.close();
                fout = null;
            } catch(Exception ex2) {
            	if(AppContext.debug) {}
            }
        	if(AppContext.debug) {}
        }
	}
	
	private SaveStore(String name, boolean doWriteJunk) throws SlotException {
        // File names for openFileInput and openFileOutput may not contain path separators, so
        // "a/b" becomes "aSb".
        name = name.replace('/', 'S');
        fileName = new String(name);
        FileInputStream fin = null;
        FileOutputStream fout = null;
        boolean flag = false;
        try {
            fin = AppContext.getContext().openFileInput(fileName);
            value = (byte)fin.read();
            fin.close();
            fin = null;
        } catch(Exception ex) {
            try {
                // With the flag false, a missing counter file raises SlotException below. If
                // creating the file fails instead, nothing is thrown and the counter stays 0.
                if(doWriteJunk){
                    fout = AppContext.getContext().openFileOutput(fileName, 2);
                    fout.write(0);
                    value = 0;
                    fout.close();
                    fout = null;
                } else {
                    if(AppContext.debug) {}
                    flag = true;
                }
            } catch(Exception ex2) {
            	if(AppContext.debug) {}
            }
        	if(AppContext.debug) {}
        }
        if(flag) {
            throw new SlotException();
        }
	}
    
    // reads a big-endian 32-bit integer
    private int readInt(FileInputStream in) throws IOException{
        byte[] tmp = new byte[4];
        for(int i = 0; i < tmp.length; ++i) {
            tmp[i] = (byte)in.read();
        }
        // Example: bytes 00 00 01 02 give 258.
        int result = ((tmp[0] & 0xFF) << 24) | ((tmp[1] & 0xFF) << 16) | ((tmp[2] & 0xFF) << 8);
        return (tmp[3] & 0xFF) | result;
    }

	public static SaveStore open(String filename, boolean doWriteIfItDoesNotExist) {
		SaveStore ss = null;
		SlotException se = null;
		// The body runs once, since both paths break; it only catches the checked SlotException so
		// it can be rethrown below.
		do{
			try{
				ss= new SaveStore(filename, doWriteIfItDoesNotExist);
				break;
			}catch(SlotException ex){
	        	if(AppContext.debug) {}
				se = new SlotException();
			}
			break;
		}while(true);
		if(se != null){
			if(AppContext.debug) {}
			// Throws the SlotException itself, unwrapped, even though open declares no throws
			// clause.
			SaveStore.<RuntimeException>throwUnchecked(se);
		}
		return ss;
	}

	// rethrows the exception without a throws clause
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
		// The cast to T is erased at runtime, so the original Throwable is thrown unchanged while
		// the compiler treats it as T.
		throw (T) t;
	}

	public static SaveStore load(String filename, String cfgfile, String save_info) {
		// Ignores its arguments and always returns null.
		return null;
	}
	
	private void writeSlot(int slot, byte[] data, int offset, int length) throws IOException {
        FileOutputStream fout = null;
        try {
            // The slot file name is the counter file name plus "_" and the slot number; for
            // example "save" and slot 4 give "save_4". Opening replaces any earlier file with that
            // name.
            fout = AppContext.getContext().openFileOutput(fileName + "_" + slot, 2);
            // write(int) keeps only the low 8 bits, so slot 256 is stored as 0.
            fout.write(slot);
            byte[] tmp = new byte[4];
            int pos = 0;
            this.length = length;
            // Stores the length as four big-endian bytes, the layout readInt decodes; 258 becomes
            // 00 00 01 02.
            tmp[pos++] = (byte)(this.length >> 24);
            tmp[pos++] = (byte)(this.length >> 16);
            tmp[pos++] = (byte)(this.length >> 8);
            tmp[pos++] = (byte)(this.length);
            fout.write(tmp);
            fout.write(data, offset, length);
        } finally {
            if(fout != null) {
            	try {fout.close();} catch(IOException ex) {}
            }
        }
	}
		
	private void readCounter() throws IOException {
        FileInputStream fin = AppContext.getContext().openFileInput(fileName);
        // Reads the counter as unsigned 0..255; an empty file yields -1, which becomes 0.
        value = fin.read();
        if(value < 0){
            value = 0;
        }
        fin.close();
        fin = null;
	}
	
	/**
	 * Writes data under the next number and returns that number, or 0 if reading the counter or
	 * any write fails. Example: counter 3 writes "_4" with header 4, stores 4 and returns 4. At
	 * counter 255 the slot is "_256", but the stored byte wraps to 0.
	 */
	public int save(byte[] data, int offset, int length) {
        FileOutputStream fout = null;
        try {
            readCounter();
        } catch(Exception ex) {
        	if(AppContext.debug) {}
        	return 0;
        }
        try {
            // Opening the counter file for writing truncates it, so the slot is written first and
            // the counter is left untouched if that fails.
            version = value + 1;
            writeSlot(version, data, offset, length);
            fout = AppContext.getContext().openFileOutput(fileName, 2);
            fout.write(value + 1);
        } catch(Exception ex) {
        	if(AppContext.debug) {}
        	return 0;
        } finally {
            if(fout!=null) {
            	try {
            		fout.close();
            	} catch(IOException ioe) {}
            }
        }
        // The new number is returned only if writing succeeded.
        value = version;
        return version;
	}

	/**
	 * Throws SlotException when the slot file is missing or cannot be opened or read.
	 */
	public int readSlotInt(int slot) throws SlotException {
        int pos = 0;
        FileInputStream fin = null;
        boolean flag = false;
        try {
            fin = AppContext.getContext().openFileInput(fileName + "_" + slot);
            // The first byte is the slot header and is skipped; the result is the 4-byte length
            // field, not any data.
            int read = fin.read();
            pos = readInt(fin);
            fin.close();
            fin = null;
        } catch(Exception ex) {
            flag = true; 
        } finally {
            if(fin != null) {
            	try {fin.close();} catch(IOException ex) {}
            }
        }
        if(flag){
            throw new SlotException();
        }
        return pos;
	}

	/**
	 * Returns null on any error, including a slot file shorter than its length field.
	 */
	public byte[] readSlotBytes(int slot) {
        FileInputStream fin = null;
        byte[] buff = null;
        try {
            fin = AppContext.getContext().openFileInput(fileName + "_" + slot);
            // Side effect: version and length are overwritten with this slot's header values.
            version = (byte)fin.read();
            length = readInt(fin);
            buff = new byte[length];
            int n = 0;
            // read may return fewer bytes than asked, so it loops until length bytes are in. An
            // early end of file throws and yields null.
            while(n < length) {
                int r = fin.read(buff, n, length - n);
                if(r < 0) {
                    throw new IOException();
                }
                n += r;
            }
            fin.close();
            fin = null;
        } catch(Exception ex) {
        	if(AppContext.debug) {}
        	buff = null;
        } finally {
            if(fin != null) {
            	try {fin.close();} catch(IOException ex) {}
            }
        }
        return buff;
	}
	
	/**
	 * Overwrites the given slot without advancing the counter. It does nothing until save has
	 * stored a counter above 0, and all failures are swallowed.
	 */
	public void saveSlot(int slot, byte[] data, int offset, int length) {
        FileOutputStream fout = null;
        try {
            readCounter();
            if(value <= 0){
            	if(AppContext.debug) {}
            	return;
            }
            // Opening truncates the counter file, so the same value is written back before the
            // slot, keeping the counter intact.
            fout = AppContext.getContext().openFileOutput(fileName, 2);
            fout.write(value);  
            writeSlot(slot, data, offset, length);
        } catch(Exception ex) {
        	if(AppContext.debug) {}
        } finally {
            if(fout!=null){
            	try {
            		fout.close();
            		fout = null;
            	} catch(Exception e) {}
            }
        }

	}

	/**
	 * Does nothing; every write method closes its file before returning.
	 */
	public void flush() {}

	/**
	 * Rereads the counter from disk instead of returning the cached value; read failures surface
	 * as SaveException.
	 */
	public int getValue() throws SaveException{
		try {
			readCounter();
		} catch (Exception e) {
			throw new SaveException(e.toString());
		}
		return value;
	}
}
