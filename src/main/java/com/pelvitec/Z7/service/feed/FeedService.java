/*
 * Client-side entry point for feed work. Each remote request first checks that the account is
 * connected. If it is not, a failure goes out through CallbackDispatcher; if it is, a scheduler
 * Task is built, submitted with a timeout and its id returned. Each task carries a listener that
 * reports errors later. Local flag changes and clearing go straight to the feed content provider,
 * reached through a client acquired once in the constructor, and account creation is handed to
 * FeedAccountCreator.
 */
package com.pelvitec.Z7.service.feed;

import android.content.ContentProviderClient;

import com.pelvitec.Z7.app.Z7App;
import com.pelvitec.Z7.logging.UnsharedCommon;
import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.provider.Z7FeedContentProvider;
import com.pelvitec.Z7.service.CallbackDispatcher;
import com.pelvitec.Z7.service.ServiceAdapter;
import com.pelvitec.Z7.service.scheduler.Task;
import com.pelvitec.Z7.service.scheduler.TaskScheduler;
import com.pelvitec.Z7.service.scheduler.TaskType;
import com.pelvitec.Z7.util.CommonUtils;
import com.pelvitec.contacts.ClientCore;
import com.pelvitec.collection.Address;
import com.pelvitec.collection.ErrorCodes;
import com.pelvitec.collection.ResultCode;

import java.util.ArrayList;
import java.util.logging.Level;

public class FeedService {
	private ClientCore account;
	private final TaskScheduler serviceHandler;
	/**
	 * Held for the service's lifetime; every provider access in this class goes through it.
	 */
	private ContentProviderClient providerClient;
	
	public FeedService(ClientCore account, TaskScheduler serviceHandler2) {
		this.account =  account;
		this.serviceHandler = serviceHandler2;
		providerClient = Z7App.getInstance().getContentResolver().acquireContentProviderClient("com.pelvitec.provider.feed");
	}
	
	
	/**
	 * Casts the in-process provider instance. getLocalContentProvider returns null when the
	 * provider runs in another process, so the feed provider must live in this process for the
	 * flag, clear and prune paths to work.
	 */
	public Z7FeedContentProvider getFeedProvider() {

		return (Z7FeedContentProvider) providerClient.getLocalContentProvider();
		
	}


	/**
	 * @return true if there is a feed account
	 */
	public static boolean hasFeedAccount() {
		// A positive primary account id counts as an existing feed account; zero or a negative id
		// means none.
		return UnsharedCommon.getPrimaryAccountId() > 0;
	}
	
	
	public void clearFeeds() {
		
		getFeedProvider().deleteAllFeeds();
		
	}
	

	
	public void createFeedAccount() {

		// A disconnected account is rejected before the instance lock is taken.
		if (!account.isConnected()) {
			CallbackDispatcher.getInstance().feedCallback(ResultCode.FAIL,
					FeedConstants.ERROR_NO_ACCOUNT);
		} else {
			// The existence check and the creator construction share the instance lock, so
			// concurrent calls on one service run them one after the other.
			synchronized (this) {
				if (!hasFeedAccount()) {
					// No reference to the creator is kept and null credentials are passed; this
					// method reports no success itself.
					new FeedAccountCreator(
							this, serviceHandler, ServiceAdapter.connectorTypesType7,
							"Z7ClientFeedAccountCreator", null);

				} else {
					// An existing account is reported as ERROR_INVALID_ACCOUNT_INFO, not as
					// success.
					CallbackDispatcher.getInstance().feedCallback(
							ResultCode.FAIL, FeedConstants.ERROR_INVALID_ACCOUNT_INFO);
				}
			}
		}
	}

	
	public int subscribe(String url, long lastFeedDate) {
		// Stays -1 when the account is disconnected, so callers can tell that no task was
		// submitted.
		int requestId = -1;

		if (!account.isConnected()) {
			CallbackDispatcher.getInstance().feedUrlCallback(url, ResultCode.FAIL,
					FeedConstants.ERROR_NO_ACCOUNT);
		} else {
			requestId = executeTask(buildSubscribeTask(url, lastFeedDate));
		}
		return requestId;
	}
	
	
	public int unsubscribe( long channelId )
	{
		int requestId = -1;
		
		if ( !account.isConnected() )
		{
			CallbackDispatcher.getInstance().feedIdCallback( channelId,
												ResultCode.FAIL, 
													FeedConstants.ERROR_NO_ACCOUNT );
		}
		else
		{
			requestId = executeTask( buildUnsubscribeTask( channelId ) );
		}
		return requestId;
	}
	
	
	/**
     * Performs a feed search with the given parameters.
     * 
     * @param params
     * 
     */
    public void search(String params)
    {
        // Failure is reported with zero items and a fresh NO_ACCOUNT address. Nothing is returned,
        // so callers get no task id for searches.
        if ( !account.isConnected() )
        {

                CallbackDispatcher.getInstance().feedCallbackWithId( ResultCode.FAIL,
                                                    new Address(ErrorCodes.NO_ACCOUNT) ,0/*noOfItems*/);
                return;

        }

        executeTask( buildSearchTask( params ) );
    } // search
	
	
    /**
     * Set the flag column for each of the given channels.
     * @param feedList String representation of comma separated list of feeds, or * for all.
     * @param flag
     */
	public void syncFeeds(String feedList, boolean flag) {
		// "*" becomes a null list, meaning all channels. Any other value, such as "3,7", is split
		// on commas. A null feedList throws before the provider is reached.
		ArrayList list = feedList.equals("*") ? null : CommonUtils
				.parseIntList(feedList, ",");
		
		getFeedProvider().setChannelsNew(list, flag);
	}
	
	
	/**
     * Set the unread flag for the given channel. If list is null, sets this for all items
     * in the given channel.
     * @param feedList List of feedItem Ids to set the flag for
     * @param channelId Id of a channel
     * @param flag
     */
	public void syncChannelFeeds(String feedList, long channelId, boolean flag) {
		// Same parsing as syncFeeds; the null list from "*" applies the flag to every item of
		// channelId.
		ArrayList list = feedList.equals("*") ? null : CommonUtils
				.parseIntList(feedList, ",");
		
		getFeedProvider().setItemsUnread(list, channelId, flag);
	}
	
	
	/**
     * Delete feedItems of a particular channel pointed by subscription. 
     * 
     * @param channelId
     * 
     */
    public void pruneFeedItems(String subscription, long channelId)
    {
        // Unlike subscribe, unsubscribe and search, a disconnected account gets no callback here;
        // the request is simply dropped.
        if ( account.isConnected() )
            executeTask( buildPruneTask( subscription, channelId ) ); 
        
    } // pruneFeedItems

    
    /**
     * Every feed task goes through here. It submits first, then arms a 20000 timeout for that same
     * task, and returns the scheduler's id so callers can match later callbacks.
     */
    private int executeTask(Task task) {

		serviceHandler.submit(task);
		serviceHandler.scheduleTimeout(task,
				20000L);
		
		return task.getTaskId();
	}
    
    
	private Task buildSubscribeTask(String channel, long lastFeedDate) {
		
		// Property 1 holds the channel URL and property 2 the last feed date. SubscribeCallback
		// keeps the URL so error reports name the feed the caller asked for.
		Task task = new Task(TaskType.SUBSCRIBE_FEED, null);
		task.setProperty(1, channel);
		task.setProperty(
				2,
				lastFeedDate);
		task.setFlags(3);
		task.setListener(new SubscribeCallback(this, channel));
		if (Z7Logger.isLoggable(Level.INFO)) {
			Z7Logger.log(Level.INFO, "Z7ClientFeedService",
					"[Feed] Submit Subscribe Feed Task for " + channel);
		}
		return task;
	}
	
	
	 private Task buildSearchTask( String params )
	    {
	        // Property 1 carries the search parameters as the raw string, unparsed.
	        Task task = new Task( TaskType.SEARCH_FEED, null );
	        
	        task.setProperty(1, params);
	        
	        task.setFlags(3);
	        
	        task.setListener( new SearchCallback(this));
	        
	        if ( Z7Logger.isLoggable( Level.INFO ) )
	        {
	            Z7Logger.log( Level.INFO, "Z7ClientFeedService",
	                                "[Feed] Submit Search Feed Task for " + params );
	        }
	        
	        return task;
	    } // buildSearchTask
	 
	 
	 private Task buildUnsubscribeTask( long channelId )
		{
			// Here property 1 holds the channel id as a long, unlike the URL string in subscribe
			// tasks.
			Task task = new Task( TaskType.UNSUBSCRIBE_FEED, null );
			
			task.setProperty( 1, channelId );
			
			task.setFlags(3);
			
			task.setListener( new UnsubscribeCallback(this, channelId));
			
			if ( Z7Logger.isLoggable( Level.INFO ) )
			{
				Z7Logger.log( Level.INFO, "Z7ClientFeedService",
									"[Feed]  Submit Unsubscribe Task for ChannelId = " + channelId);
			}
			
			return task;
		} // buildUnsubscribeTask
	 
	 
	/**
     * Builds a Task for deleting feed items in a particular channel
     * 
     * @param subscription
     * @param channelId
     * 
     */
    private Task buildPruneTask(String subscription, long channelId)
    {
        // The property order differs from subscribe tasks: the channel id goes under 1 and the
        // subscription string under 2.
        Task task = new Task(TaskType.PRUNE_FEED_ITEMS, null);
        task.setProperty(1, channelId);
        task.setProperty(2, subscription);
        task.setFlags(3);

        task.setListener(new PruneCallback(this));

        if (Z7Logger.isLoggable(Level.INFO))
        {
            Z7Logger.log(Level.INFO, "Z7ClientFeedService",
                                "[Feed] Delete FeedItems " + subscription
                                                + " from channel - " + channelId );
        }

        return task;
    }
    
	
		 	
}
