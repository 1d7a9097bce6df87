/*
 * One archived post from search results, with its links, date, tags and a loaded thumbnail. Two
 * posts are equal when their ids are equal, both being null counting as equal, and hashCode uses
 * the same id. This lets lists compare and look up posts by id.
 */
package hk.d100;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class SearchResultPost implements SearchResult{
	String id;
	String url;
	public String thumbnail_link_safety;
	
	String title;
	String thumbnail;			// this is the image url
	String tags;
	String date;
	
	String listen_link;
	String download_link;
	String watch_link;
	String title_for_category;
	String parent_id_in_attachments;
	
	long length_played;
	long total_length;
	
	Drawable drawable;
	
	ArrayList<String> thumbnail_link_for_category;
	ArrayList<String> categories;
	
	/**
	 * Copies the listed fields but starts with a new empty categories list.
	 * thumbnail_link_for_category is shared with the source, not copied. thumbnail_link_safety and
	 * the played and total lengths keep their defaults.
	 */
	public SearchResultPost(SearchResultPost other) {
	  this.categories = new ArrayList<String>();
		if (other != null)
		{
			this.id = other.id;
			this.url = other.url;
			this.title = other.title;
			this.thumbnail = other.thumbnail;
			this.tags = other.tags;
			this.date = other.date;
			this.listen_link  = other.listen_link;
			this.download_link  = other.download_link;
			this.watch_link  = other.watch_link;
			this.drawable = other.drawable;
			this.thumbnail_link_for_category = other.thumbnail_link_for_category;
			this.title_for_category = other.title_for_category;
			this.parent_id_in_attachments = other.parent_id_in_attachments;
		}
	}
	
	public SearchResultPost() {
		this.categories = new ArrayList<String>();
	}
	
	@Override
	public boolean equals(Object another) {
		return (another != null && another instanceof SearchResultPost)
					? this.equals((SearchResultPost) another)
					: false;
	}
	
	@Override
	public int hashCode() {
		return (this.id == null) ? 0 : this.id.hashCode();
	}
	
	public boolean equals(SearchResultPost another) {
		return (another != null 
				&& another instanceof SearchResultPost)
					? twoStringsAreEqual(this.id, ((SearchResultPost)another).id)
					: false;
	}
	
	@Override
	public String toString() {
		return "Post: id" + this.id + " title:" + this.title + " url:" + this.url + " thumbnail:" + this.thumbnail;
	}

	/**
	 * Null-safe comparison: two nulls are equal, and one null is never equal to a non-null value.
	 */
	boolean twoStringsAreEqual(String one, String another)
	{
		return (one == null || another == null) 
				? 	(one == null && another == null)
				: 	one.equals(another);
	}
}
