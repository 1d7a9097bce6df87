/*
 * Marker type shared by the post and category results that the search list adapter shows.
 */
package hk.d100;

public interface SearchResult {
	
}
