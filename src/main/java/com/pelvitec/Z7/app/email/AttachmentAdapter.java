/*
 * Binds attachment rows from a cursor to list items that show an icon, a name, a size and a remove
 * control. Column indices are read from the constructor's cursor and read again whenever
 * changeCursor gets a non-null cursor, so bindView relies on them matching the current cursor.
 * newView inflates the item layout and stores an AttachmentViewHolder as the view's tag, which
 * bindView requires. When thumbnails are on, bindView picks a thumbnail source from the MIME type,
 * caches decoded file images by attachment id, and falls back to a placeholder icon when no
 * thumbnail was set.
 */
package com.pelvitec.Z7.app.email;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelvitec.Z7.R;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.EmailContract;

import java.util.HashMap;
import java.util.logging.Level;

public class AttachmentAdapter extends CursorAdapter implements ListAdapter {

	/**
	 * Maps an attachment id (a boxed int) to its decoded Bitmap; this class only ever adds
	 * entries.
	 */
	HashMap               thumbnailCache;
	private boolean       showThumbnails;

	private int           attachmentLayoutId;
	private int           sizeColumn;
	private int           estimatedSizeColumn;
	private int 		  fileNameColumn;
	private int           mimeTypeColumn;
	private int           uriColumn;
	private int idColumn;
	private int displayNameColumn;
 
	private LayoutInflater inflater;
	Context               context;
	
	/**
	 * Target edge in pixels that generateThumbnail uses to choose the decode sample size.
	 */
	private final int     thumbnailWidth          = 96;
	private final int     thumbnailHeight         = 96;
	private Cursor attachmentCursor;
    
	/**
	 * The cursor must be non-null and carry every column that readColumnIndices looks up, or
	 * construction throws.
	 */
	public AttachmentAdapter(Context context, Cursor c, int attachmentLayoutId, boolean showThumbnails) {
		super(context, c);
		initialize(context, c, attachmentLayoutId, showThumbnails);
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		// super.changeCursor closes the old cursor; indices are refreshed only for a non-null
		// cursor, so a null cursor leaves the old indices in place.
		super.changeCursor(cursor);
		if (cursor != null) {
			readColumnIndices(cursor);
		}
		
	}
	
	private void initialize(Context context, Cursor c, int attachmentLayoutId, boolean showThumbnails) {
		this.context = context;
		this.attachmentCursor = c;
		this.attachmentLayoutId = attachmentLayoutId;
		inflater = LayoutInflater.from(this.context);
		this.showThumbnails = showThumbnails;
		this.thumbnailCache = new HashMap();
		
		readColumnIndices(attachmentCursor);
		
	}
	
	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, instead of
	 * letting bindView read from index -1.
	 */
	private void readColumnIndices(Cursor cursor) {
		mimeTypeColumn = cursor.getColumnIndexOrThrow("mime_type");
        fileNameColumn = cursor.getColumnIndexOrThrow("file_name"); 
        uriColumn = cursor.getColumnIndexOrThrow("uri");
        sizeColumn = cursor.getColumnIndexOrThrow("size");
        estimatedSizeColumn = cursor.getColumnIndexOrThrow("est_size");
        idColumn = cursor.getColumnIndexOrThrow("_id");
        displayNameColumn = cursor.getColumnIndexOrThrow("display_name");
		
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    String name, size; 
	    
		final AttachmentViewHolder holder = (AttachmentViewHolder) view.getTag();
		// Views only get a holder through newView, so a view created anywhere else is rejected
		// here.
		if ( holder == null ) {
			throw new IllegalArgumentException("AttachmentAdapter.bindView called with view without holder");
		}
		
		boolean thumbnailSet = false;
		Uri uri = null;
		// Thumbnail work runs only when the layout has an icon and thumbnails were requested;
		// otherwise the icon is left untouched.
		if(holder.icon != null && showThumbnails) {	
		    ContentResolver c = this.context.getContentResolver();
		    MediaType type = parseAttachmentType(cursor.getString(mimeTypeColumn));
	        // -1 means the URI did not name a media-store item, which sends an image to the
	        // file-decoding path and a video to the placeholder.
	        long mediaId = -1;

			String uriString = cursor.getString(uriColumn);
			
			if (!TextUtils.isEmpty(uriString)) {
				uri = Uri.parse(uriString);
		        // A null authority, or a URI whose last segment is not numeric, throws here; the
		        // empty catch swallows it and mediaId stays -1.
		        try {
		        	String authority = uri.getAuthority();
		        	if (authority.equalsIgnoreCase("media")) {
		        		mediaId = ContentUris.parseId(uri);
		        	}
		        } catch (Exception e) {	        	
		        } 
			}

			// Any Throwable from loading, OutOfMemoryError included, is logged and leads to the
			// placeholder below.
			try {
				switch(type) {
					case IMAGE: {		        
						// A media-store image uses the system micro thumbnail.
						if (mediaId != -1) {
							Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(c, mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
				            
				            holder.icon.setImageBitmap(thumbnail);		             
				            thumbnailSet = true;
					        
						} else if (uri != null && ("file".equals(uri.getScheme()) || "content".equals(uri.getScheme()))) {
							// For file and content URIs, uri.getPath() is decoded directly as a
							// file path, and the result is cached under the row's _id.
							Bitmap thumbNail = loadThumbnail(uri.getPath(), cursor.getInt(idColumn));
							if (thumbNail != null) {
								holder.icon.setImageBitmap(thumbNail);
								thumbnailSet = true;
							}
								
						}
						break;
					}
					case VIDEO: {
						if (mediaId != -1) {
							Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(c, mediaId, MediaStore.Video.Thumbnails.MICRO_KIND, null);
							if (thumbnail != null) {
								holder.icon.setImageBitmap(thumbnail);
								thumbnailSet = true;
							}
				        }
						break;
					}
					
					case AUDIO: {
			        	// Queries the attachment URI itself for album art and parses the first
			        	// row's value as the art URI; the cursor is closed in finally whether or
			        	// not the query works.
			        	Cursor audio = null;
			        	Uri albumUri = null;
						try {
						    if (uri != null) {
						    	audio = c.query(uri, new String[] { MediaStore.Audio.Albums.ALBUM_ART }, null, null, null);
						    	
						    	if (audio != null && audio.moveToFirst()) {
					                albumUri = Uri.parse(audio.getString(0));
					                
					            }
						    }
					            
						} catch (Exception e) {
							if (Z7Logger.isLoggable(Level.WARNING)) {
								Z7Logger.logThrown(Level.WARNING, "AttachmentAdapter", "Failed retrieving album art for " + uri, e);
							}
						} finally {
							if (audio != null) {
								audio.close();
							}
						}
			    
			            if (albumUri != null) {
			            	holder.icon.setImageURI(albumUri);
			                thumbnailSet = true;
			            }
			            break;
					}
						
					case OTHER:
						break;
				}
				
			} catch(Throwable t) {
				if (Z7Logger.isLoggable(Level.WARNING)) {
					Z7Logger.logThrown(Level.WARNING, "AttachmentAdapter", "Failed to set Thumbnails " + uri, t);
				}
			}
            
            // Reached for OTHER, when no source applied, or when loading failed; for example, an
            // audio row without album art gets email_attach_audio.
            if(!thumbnailSet) {
                holder.icon.setImageResource(getPlaceholderIcon(type));
            }
       }
		
	    String display = cursor.getString(displayNameColumn);
	    String file = cursor.getString(fileNameColumn);
	    
	    // A non-empty display_name wins; with display "" and file "a.pdf", the row shows "a.pdf".
	    if (TextUtils.isEmpty(display)) {
	    	name = file;
	    } else {
	    	name = display;
	    }
	    
	 	if(holder.nameView != null) {
	 		holder.nameView.setText(name);
			
	    }
	    
		if(holder.sizeView != null) {
	        long fileSize = cursor.getLong(sizeColumn);
	        // A size of 0 or less falls back to est_size, which is formatted as it is, even if it
	        // is also 0.
	        if (fileSize > 0) {
	        	size = Formatter.formatFileSize(this.context, fileSize); 
	        	holder.sizeView.setText(size);
	        } else {
	        	long estimatedFileSize = cursor.getLong(estimatedSizeColumn);
		 		size = Formatter.formatFileSize(this.context, estimatedFileSize);
				holder.sizeView.setText(size);
	        }
     	    
	    }
		
		// A new click listener is set on every bind because the view may be reused for another
		// row; it carries this row's _id and shown name.
		if(holder.rowView != null) {
			holder.rowView.setFocusable(true);
			holder.rowView.setOnClickListener(new AttachmentRemoveListener(this, cursor.getInt(idColumn), name));
			view.setOnFocusChangeListener(new AttachmentFocusListener(this, holder.rowView));
				
		} 
		
		holder.flags = R.drawable.email_editor_attachment_bg_single;
		holder.position = R.drawable.email_editor_attachment_bg_top;
		holder.state = R.drawable.email_editor_attachment_bg_middle;
		holder.type = R.drawable.email_editor_attachment_bg_bottom;
	} 
	
	/**
	 * Returns the cached bitmap for id if there is one; otherwise decodes the file and caches the
	 * result only when decoding worked, so a failed file is tried again on the next bind.
	 */
	private Bitmap loadThumbnail(String fileName, int id) {
		Bitmap thumb;
		
		if(thumbnailCache.get(id) != null) {
			if(Z7Logger.isLoggable(Level.FINEST)) {
				Z7Logger.log(Level.FINEST, "AttachmentAdapter", "Loading " + fileName + " thumb from cache ...");
			}

			thumb = (Bitmap) thumbnailCache.get(id);
			
		} else {
			thumb = generateThumbnail(fileName, thumbnailWidth, thumbnailHeight);
			if(thumb != null) {
				thumbnailCache.put(id, thumb);
			}
		}
		return thumb;
	}
	
    /**
     * Decodes in two passes: bounds only to get the size, then pixels with inSampleSize set to the
     * longer edge divided by the target. A 1000x600 image with width 96 gives 1000/96 = 10; an
     * image under 96 pixels gives 0, which is raised to 1.
     */
    private Bitmap generateThumbnail(String fileName, int width, int height) {
		Bitmap thumb = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Log.d("AttachmentAdapter","generateThumbnail: " + "Loading the " + fileName + " image size ...");
		BitmapFactory.decodeFile(fileName, options);
		// BitmapFactory leaves outWidth and outHeight at -1 when the bounds pass cannot read the
		// file as an image.
		if (options.outHeight != -1 && options.outWidth != -1){ //success decoding the sample 
			if (options.outWidth > options.outHeight){
				options.inSampleSize = options.outWidth/width; 
				if (options.inSampleSize <= 0) options.inSampleSize = 1;
			}
			else{
				options.inSampleSize = options.outHeight/height;
				if (options.inSampleSize <= 0) options.inSampleSize = 1;
			}
		} else {
			Log.e("AttachmentAdapter", "generateThumbnail: " + "Error loading the " + fileName + " image size.");
			return null;
		} 
		
		// Turning off bounds-only mode makes the second decode return an actual bitmap.
		options.inJustDecodeBounds = false;
		try {
			Log.d("AttachmentAdapter", "generateThumbnail: " + "Loading the " + fileName + " image thumbnail...");
			thumb = BitmapFactory.decodeFile(fileName, options);
			
		} catch (OutOfMemoryError e) {
			Log.e("AttachmentAdapter", "generateThumbnail: " + "not enough memory for " + fileName + "image and thumbnail woun't be created.");
		}
		
		return thumb;
    }
    
    /**
     * Looks up one attachment's MIME type through the attachments provider; it returns null, not
     * OTHER, when the query returns no cursor or no row.
     */
    MediaType queryAttachmentType(int id) {
    	MediaType type = null;
    	
    	String[] projection = new String[] { "mime_type" };
        String query = "_id = " + id;        
    	Cursor cursor = context.getContentResolver().query(com.pelvitec.Z7.provider.AttachmentContract.attachmentsUri, projection, query, null, null);
    	
    	if ( cursor == null ) return type;
    	if ( cursor.getCount() == 0 ) {
    		cursor.close();
    		return type;
    	}
    	
    	cursor.moveToFirst();
    	
    	String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
    	type = parseAttachmentType(mimeType);
    	
    	cursor.close();
    	
    	return type;
    }
    
	/**
	 * Matches only the MIME prefix, ignoring case: "Image/PNG" gives IMAGE, while
	 * "application/pdf", null or an empty string give OTHER.
	 */
	private static MediaType parseAttachmentType(String mimeType) {
	
		MediaType type;
		
		if(TextUtils.isEmpty(mimeType)) {
			type = MediaType.OTHER;
		
		} else {
			mimeType = mimeType.toLowerCase();
			
			if(mimeType.startsWith("image")) {
				type = MediaType.IMAGE;
				
			} else if(mimeType.startsWith("video")) {
				type = MediaType.VIDEO;
				
			} else if(mimeType.startsWith("audio")) {
				type = MediaType.AUDIO;
			
			} else {
				type = MediaType.OTHER;
			}
		}
		
		return type;
	}
	
	private int getPlaceholderIcon(MediaType type) {
		
		int icon;
		
		switch (type) {
			case IMAGE:
				icon = R.drawable.email_attach_image;
				break;
				
			case VIDEO:
				icon = R.drawable.email_attach_video;
				break;
	
			case AUDIO:
				icon = R.drawable.email_attach_audio;
				break;
				
			default:
				icon = R.drawable.email_attach_generic;
				break;
		}
		
		return icon;
	}

	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating with a null parent means the root layout parameters from the XML are not
		// applied against the list.
		View view = inflater.inflate(attachmentLayoutId, null);
		
		AttachmentViewHolder holder = new AttachmentViewHolder();
		
		holder.icon = (ImageView) view.findViewById(R.id.attachment_icon);
		holder.nameView = (TextView) view.findViewById(R.id.attachment_name);
        holder.sizeView = (TextView) view.findViewById(R.id.attachment_size);
        holder.rowView = view.findViewById(R.id.attachment_remove);
        holder.checkView = view.findViewById(R.id.special_background);
		
        view.setTag(holder);
		
		return view;
	}
	
	
	/**
	 * Caches child views for each list item so bindView avoids repeated lookups; any of them may
	 * be null if the layout lacks it, and bindView checks for that.
	 */
	private class AttachmentViewHolder {
		ImageView icon;
		TextView nameView;
		TextView sizeView;
		View rowView;
		View checkView;
		int position;
		int state;
		int type;
		int flags;
	}
}
