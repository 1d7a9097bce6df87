/*
 * One programme category in search results, with its post count text and an optional loaded icon.
 */
package hk.d100;

import android.graphics.drawable.Drawable;

public class SearchResultCategories implements SearchResult {
  String id;
  String postCount;
  String thumbnail;
  String parent;
  String title;
  Drawable drawable;

	@Override
	public String toString() {
		return "id:" + id + " title:" + title + " postCount:" + postCount;
	}
}
