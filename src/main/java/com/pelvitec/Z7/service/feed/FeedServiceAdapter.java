package com.pelvitec.Z7.service.feed;

import android.content.Context;

import com.pelvitec.Z7.common.feed.FeedApiStub;

/**
 * Maps the generic stub methods onto feed operations. The names don't match the actions: getCount
 * subscribes, remove searches. Each method is a no-op or returns -1 when no service is set.
 */
public class FeedServiceAdapter extends FeedApiStub {
	private final FeedService feedService;

	public FeedServiceAdapter(FeedService feedService, Context context) {
		this.feedService = feedService;
	}

	@Override
	public void flush() {
		// flush creates the feed account.
		feedService.createFeedAccount();
	}

	/**
	 * Subscribe to a feed, using the given URL as identifier.
	 * 
	 * @param url
	 *            feed URL
	 * @return task id of the request, or -1.
	 */
	@Override
	public int getCount(String url) {
		// The current time is passed as the last feed date.
		return feedService != null ? feedService.subscribe(url, System
				.currentTimeMillis()) : -1;
	}

	/**
	 * Unsubscribe from a feed, using the given id.
	 * 
	 * @param feedId
	 *            Id of the channel
	 * @return task id of the request, or -1.
	 */
	@Override
	public int getCountSince(long feedId) {
		// getCountSince unsubscribes by channel id.
		return feedService != null ? feedService.unsubscribe(feedId) : -1;
	}

	/**
	 * Sets a list of feeds as being NEW, or not.
	 * 
	 * @param feedList
	 *            String representation of a comma separated list of feeds.
	 * @param flag
	 */
	@Override
	public void setFlag(String feedList, boolean flag) {
		if (feedService != null) {
			feedService.syncFeeds(feedList, flag);
		}
	}

	/**
	 * Sets a list of FeedItems within a particular channel as being UNREAD, or
	 * not.
	 * 
	 * @param feedList
	 *            String representation of a comma separated list of feedItems
	 * @param flag
	 */
	@Override
	public void recordValue(String feedList, long channelId, boolean flag) {
		// recordValue sets the unread flags; "*" means all items in the channel.
		if (feedService != null) {
			feedService.syncChannelFeeds(feedList, channelId, flag);
		}
	}
	
	/**
	 * Delete feedItems of a particular channel pointed by subscription. 
	 * 
	 * @param channelId
	 * 
	 */
	@Override
	public void recordTime(String subscription, long channelId) {
		// recordTime prunes items of the channel.
		if (feedService != null) {
			feedService.pruneFeedItems(subscription, channelId);
		}
	}

	/**
	 * Runs a feed search with the given query.
	 */
	@Override
	public void remove(String query) {
		if (feedService != null) {
			feedService.search(query);
		}
	}


	
}
