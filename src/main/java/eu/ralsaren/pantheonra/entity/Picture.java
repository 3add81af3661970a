/*
 * Keeps picture metadata in tRA_ComPicture and the image bytes in a file named by path. Local
 * saves mark the row READY, rows taken from the cloud are saved as SENT, and markSent changes the
 * status after upload. loadFromJson decodes a Base64 "blob" and writes it to path under the
 * private directory, after checking that the resolved file stays inside it. putToJson reads the
 * file back into the same key. getBitmap decodes that file downsampled to a bounded size, and
 * setBitmap replaces it with a JPEG at quality 90.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;
import app.core.Site;

import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import app.syratra.CursorUtils;

import app.enums.DocumentStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class Picture extends SyncableEntity implements IJsonifiable
{
	private static final String LOG = "Picture";
	public static final String TABLE = "tRA_ComPicture";
	public static final String ID = "picture_id";
	
	

	public String picture_uid;
	public String name;
	public String path;
		
	
	/**
	 * All pictures sorted by name, with no filter.
	 */
	public static ArrayList<Picture> query() {
		String qStr = "SELECT * FROM " + TABLE + " order by name"; 
		return _queryAll(TABLE, ID, Picture.class, qStr, null);
	}
	
	/**
	 * The status is converted to its stored text form and bound as a parameter. For example, READY
	 * lists rows saved by save() and not yet marked sent.
	 */
	public static ArrayList<Picture> queryBySyncStatus(DocumentStatus status) {
		String qStr = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
		String[] args = { FormatUtils.valueToString(status) };
		return _queryAll(TABLE, ID, Picture.class, qStr, args);
	}			

	
	public static Picture get(long id) {
		return _get(TABLE, ID, Picture.class, id);
	}
	
	@Override
	public Picture get(String uid) {
		String qStr = "SELECT * FROM " + TABLE + " WHERE picture_uid = ?";
		String[] args = { uid };
		return _queryFirst(TABLE, ID, Picture.class, qStr, args);
	}
	
	@Override
	public void delete() {
		_delete(TABLE, ID);
	}	

	/**
	 * Call this method when you need to store the object in the DB.
	 */
	@Override
	public void save() {
		// Local saves use READY; saveJson below uses SENT so that cloud-loaded rows are not
		// uploaded again.
		save(DocumentStatus.READY);
	}

	/**
	 * Call this method when you retrieve the object from cloud database.
	 */	
	@Override
	public void saveJson() {
		save(DocumentStatus.SENT);
	}
	
	/**
	 * A null status leaves the sync_status produced by putContentValues from the field unchanged.
	 */
	public void save(DocumentStatus status) {
		ContentValues cv = new ContentValues();
		putContentValues(cv, false);	
		
		if (status != null) {
			// Any "syncStatus" entry is dropped, and sync_status is overwritten with the given
			// code, so the argument wins over the field's own value.
			cv.remove("syncStatus");
			cv.put("sync_status", status.code);
		}
		_save(TABLE, ID, cv);
	}
		
	@Override
	public void markSent() {
		baseMarkSent(TABLE, ID);
	}
	
	@Override
	public void loadFromCursor(Cursor cursor) {
		int columnIndex;
		columnIndex = cursor.getColumnIndex(ID);
		this.id = cursor.getLong(columnIndex);
		columnIndex = cursor.getColumnIndex("picture_uid");
		picture_uid = cursor.getString(columnIndex);	
		columnIndex = cursor.getColumnIndex("name");
		name = cursor.getString(columnIndex);
		columnIndex = cursor.getColumnIndex("path");
		path = cursor.getString(columnIndex);
							
		columnIndex = cursor.getColumnIndex("sync_status");
		// The status is stored as a code string and mapped back to the enum by fromCode.
		sync_status = DocumentStatus.fromCode(cursor.getString(columnIndex));		
	}

	@Override
	public void loadFromBundle(Bundle bundle, boolean restoreId) {
		// With restoreId false the existing id is kept; the other fields are always replaced,
		// becoming null when missing.
		if (restoreId)
			this.id = bundle != null && bundle.containsKey(ID) ? bundle.getLong(ID) : null; 
		
		this.picture_uid = bundle != null && bundle.containsKey("picture_uid") ? bundle.getString("picture_uid") : null;
		this.name = bundle != null && bundle.containsKey("name") ? bundle.getString("name") : null;
		this.path = bundle != null && bundle.containsKey("path") ? bundle.getString("path") : null;
		this.sync_status = DocumentStatus.fromCode(bundle != null && bundle.containsKey("sync_status") ? bundle.getString("sync_status") : null); 		
	}

	@Override
	public void loadFromJson(JSONObject jsonObject) throws AppException {
		try{
			picture_uid = CursorUtils.readString(picture_uid,"picture_uid", jsonObject, false);
			name = CursorUtils.readString(name,"name", jsonObject, false);
			path = CursorUtils.readString(path,"path", jsonObject, false);
			// The blob is not kept on the object, so it is read with an empty-string current value
			// instead of a field.
			String base64Blob = CursorUtils.readString("","blob", jsonObject, false);
			try {
				// path is resolved against the private directory. A path such as "../x" resolves
				// outside it, fails isInsideDir, and is rejected before any file is opened.
				File f = new File(AppUtils.getPrivateDir(), path);
				if (!isInsideDir(new File(AppUtils.getPrivateDir(), "."), f))
					throw new IOException("Invalid picture path: " + path);
				// Any failure here becomes an AppException with error_open_file: a rejected path,
				// an I/O error, or an IllegalArgumentException from Base64.decode on bad input.
				// The outer catch then wraps it again.
				FileOutputStream fos = new FileOutputStream(f);
				try {
					byte[] decodedString = Base64.decode(base64Blob, Base64.DEFAULT);
					fos.write(decodedString);
					fos.flush();
				} finally {
					// Closing in finally releases the file even when decoding or writing fails,
					// though a partly written file may remain.
					fos.close();
				}
			} catch (Exception e) {
				throw new AppException(e, R.string.error_open_file);
			}
		}
		catch (AppException e){
			throw new AppException(R.string.error_cloud_entity_load_arg,e,e.getMessage());
		}
	}

	private static boolean isInsideDir(File dir, File f) throws IOException {
		// Canonical paths resolve ".", ".." and symbolic links. The trailing separator matters:
		// with base "/p/files", a file "/p/files2/a.jpg" would pass a bare startsWith, but fails
		// against "/p/files/".
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return f.getCanonicalPath().startsWith(base);
	}

	@Override
	public JSONObject putToJson() {
		JSONObject obj = new JSONObject();
		try {
			// Null fields are sent as JSONObject.NULL, so every key is present in the output.
			obj.put("picture_uid", picture_uid != null ? picture_uid : JSONObject.NULL);
			obj.put("name", name != null ? name : JSONObject.NULL);
			obj.put("path", path != null ? path : JSONObject.NULL);
			String blob = null;
			 // A failure to read the file is only printed. The blob is then sent as null while the
			 // other fields still go out.
			 try   {
				 if (path != null)
					 blob = AppUtils.readFileAsBase64(path);
			 } catch (Exception e)   {
				 e.printStackTrace();
			 }
			obj.put("blob", blob != null ? blob : JSONObject.NULL);
		}
		catch (JSONException e) {
			ErrorReporter.report(e, R.string.error_cloud_entity_save);
			// On a JSON error the problem is reported and null is returned, so callers must handle
			// a null object.
			obj = null;
		}
		return obj;
	}

	@Override
	public void putToContainer(RecordAccessor rec, boolean withIdField, boolean forJson) {
		try {
			if (withIdField) {
				rec.put(ID, id);
			}
			rec.put("picture_uid", picture_uid);
			rec.put("name", name);			
			rec.put("path", path);			
			// The status goes into the record as text, matching how the cursor and bundle loaders
			// read it back.
			rec.put("sync_status", FormatUtils.valueToString(sync_status));
		} catch (JSONException e) {
			Log.d(LOG, e.getMessage(), e);
		}
	}
	
	@Override
	public String toString() {
		return name;
	}		

	public Bitmap getBitmap() {
		// The default bound is 2048 pixels for both width and height.
		return getBitmap(2048);
	}
	
	public Bitmap getBitmap(int maxsize) {
		try {
			String filePath = path;
			try {
				File f = new File(AppUtils.getPrivateDir(), filePath);
				// maxsize is used as both the width and height bound, and a null result is treated
				// as an open-file error.
				Bitmap b = AppUtils.decodeSampledBitmap(f, maxsize, maxsize);
				if (b == null)
					throw new AppException(R.string.error_open_file);
				return b;
			} catch (AppException e) {
				// An AppException is rethrown as is so it is not wrapped twice. Every error ends
				// in the outer catch, which prints it and returns null, so a missing or
				// undecodable file yields null.
				throw e;
			} catch (Exception e) {
				throw new AppException(e, R.string.error_open_file);
			}
		} catch (AppException ex) {
			ex.printStackTrace();
			return null;
		}
	}	
	
	public void setBitmap(Bitmap b) {
		try {
			// The old file is deleted first, and the same path name is then reused for the new
			// JPEG.
			if (path != null)
				AppUtils.deleteFromDir(path);
			
			String filePath = path;
			FileOutputStream out;
			try {
				Context context = PantheonRAApplication.appContext;
				File dir = context.getDir(Site.getPicturesPath(), Context.MODE_PRIVATE);			
				// With a null path the File constructor throws NullPointerException, which the
				// catch below reports like any write error.
				File f = new File(dir, filePath);				
				out = new FileOutputStream(f);				
				try {
					// The bitmap is always written as JPEG at quality 90, whatever format it came
					// from.
					b.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();				
				} finally {
					out.close();				
				}
			} catch (Exception e) {
				ErrorReporter.report(e, R.string.error_open_file);
			} 
		} catch (AppException e) {
			Log.d(LOG, "Error saving new bitmap to disk", e);
		}
	}
	
	/**
	 * Returns null both for a null path and for a missing file, so a non-null result means the
	 * file existed when checked.
	 */
	public File getPictureFile() {
		if(path == null) {
			return null;
		}
		File f = new File(AppUtils.getPrivateDir(), path);
		if (f.exists()) {
			return f;
		}
		return null;
	}
	
    @Override
    public int hashCode() {
        final int prime = 31;
        // Mixes the superclass hash with name, path and picture_uid, the same fields equals
        // compares after super.equals.
        int result = super.hashCode();
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + ((picture_uid == null) ? 0 : picture_uid.hashCode());
        return result;
    }
		
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof Picture))
            return false;
        Picture other = (Picture) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (path == null) {
            if (other.path != null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        if (picture_uid == null) {
            if (other.picture_uid != null)
                return false;
        } else if (!picture_uid.equals(other.picture_uid))
            return false;
        return true;
    }
       
		
}
