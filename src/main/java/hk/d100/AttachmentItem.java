/*
 * Holds one attachment's file, MIME type and preview images.
 */
package hk.d100;

import android.graphics.drawable.Drawable;

import java.io.File;

public class AttachmentItem{
	
	public Drawable image;
	public File file;
	public String mimeType;
	public Drawable mainImage = null;
	
}
