package hk.d100;

import static org.junit.Assert.assertEquals;

import hk.d100.standin.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list rules of ArchiveJSONFetcher: which request a search makes and how its answer is narrowed. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchTest {

	@Before
	public void startServer() {
		StandInServer.start();
	}

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	/** The posts a search for these criteria lists, as the archive page runs it. */
	static ArrayList<SearchResult> search(String keyword, String date, String channelId) {
		SearchCriteria sc = new SearchCriteria();
		sc.keyword = keyword;
		sc.date = date;
		sc.channelId = channelId;
		sc.hasObtainedChannelCategories = true;
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		D100Archive.TotalPageCount pages = new D100Archive.TotalPageCount();
		pages.pageNumber = 1;
		pages.pagecount = 1;
		new ArchiveJSONFetcher(sc, results, null, pages).doInBackground();
		return results;
	}

	static List<String> postsFor(String keyword, String date, String channelId) {
		List<String> ids = new ArrayList<String>();
		for (SearchResult sr : search(keyword, date, channelId))
			ids.add(((SearchResultPost) sr).id);
		return ids;
	}

	@Test
	public void aChannelNarrowsAKeywordOrADateToItsOwnPosts() {
		assertEquals(List.of("1025", "1014", "1003"), postsFor("night music", "", "1"));
		assertEquals(List.of("1006"), postsFor("", "2024-05-02", "3"));
		assertEquals(List.of(), postsFor("night music", "", "2"));
		// the server's UTF-8 text reads as sent
		assertEquals("\u65b0\u805e\u5929\u5730: \u4e9e\u6d32\u5e02\u5834", ((SearchResultPost) search("", "2024-05-02", "2").get(1)).title);
	}
}
