/*
 * Binds attachment items to rows showing a preview and a remove button. A click removes the item
 * from the list shared with the caller, then sets the adapter on the list view again so every row
 * is rebuilt.
 */
package hk.d100;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Lists attached images, each with a remove button. Removing one also lowers reportSenderFragment's byte
 * total and rechecks its submit state.
 */
public class GalleryImageAdapter extends ArrayAdapter<AttachmentItem>{
	Context context;
	ArrayList<AttachmentItem> list;
	AdapterView listView;
	private View imageView;
	
	public GalleryImageAdapter(Context context,
			int textViewResourceId, int resource, ArrayList<AttachmentItem> objects, AdapterView listView){
		super(context, textViewResourceId, resource, objects);
		this.context = context;
		this.list=objects;
		this.listView=listView;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItem(int)
	 */
	@Override
	public AttachmentItem getItem(int position) {
		return list.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
            LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; a recycled row is reused as is.
            convertView = inflater.inflate(R.layout.attachment_item, null);
            
        }
        ImageView imagePreview = (ImageView)convertView.findViewById(R.id.previewSpaceImage);
        AttachmentItem ai=getItem(position);
    	imagePreview.setImageDrawable(ai.image);
    	ImageView remove=(ImageView) convertView.findViewById(R.id.btnremovePhoto);
    	remove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// position is the one captured when this row was bound. Because setAdapter
				// rebuilds all rows, the handlers are refreshed. For example, removing 1 of 3
				// moves the old item 2 to position 1 before its next click.
				AttachmentItem ai = list.get(position);
				list.remove(position);
				listView.setAdapter(GalleryImageAdapter.this);
				if ( PlayersActivity.instance != null && PlayersActivity.instance.reportSenderFragment != null) {
						if(ai != null && ai.file != null) {
							// Subtracts the removed file's size in bytes from the sender's running
							// total.
							PlayersActivity.instance.reportSenderFragment.totalBytes -= ai.file.length();
						}
						PlayersActivity.instance.reportSenderFragment.recheckAndDisableSubmit();
				}
			}
		});
        		// The list view is shown again each time a row is built.
        		listView.setVisibility(View.VISIBLE);
        
		return convertView;
		
	}

}
