/*
 * Share button listener that offers a post's URL as plain text through the system share chooser.
 */
package hk.d100;

import android.content.Intent;
import android.view.View;

public class Sharer implements View.OnClickListener {
	SearchResultPost src;

	public Sharer(SearchResultPost src) {
		this.src = src;
	}
	
	@Override
	public void onClick(View v) {
		Intent share = new Intent(Intent.ACTION_SEND);
		// An empty or null post URL falls back to a fixed site address, so the chooser always gets
		// some text.
		String shareUrl = ((src.url != null && src.url.length() >= 1) ? src.url : "http://www.radio.example/");
		String fileNameinUrl = ImageGetterSetter.getFileNameFromUrl(src.thumbnail);
		// Only logs the thumbnail file state; the share intent carries text only.
		Log.e("D100ArchiveChannelTypeFilteringChangesSharer","fileNameinUrl is " + fileNameinUrl +  
				" src.d is " + src.drawable 
				+ "ImageGetterSetter.doesExistsFile(fileNameinUrl)" 
				+ ImageGetterSetter.doesExistsFile(fileNameinUrl));
		
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, shareUrl);
		PlayersActivity.instance.startActivity(Intent.createChooser(share, PlayersActivity.instance.getString(R.string.share)));
	}
}
