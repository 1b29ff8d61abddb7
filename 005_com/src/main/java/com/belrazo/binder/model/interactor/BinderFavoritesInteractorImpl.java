/*
 * Turns server responses about favorite feeds into BinderFeed objects taken from the inherited
 * mFeeds cache. handleFavoritesResponse answers a one-off request: it looks up each returned id in
 * mFeeds, creates and caches any missing feed, and hands the whole list to the caller's callback.
 * handleFavoritesUpdate applies changes keyed by an operation field and reports them in batches to
 * mOnFavoriteFeedCallback. Both methods share mFeeds, so a feed made by one is the instance the
 * other later finds, updates or removes. mEntity must be non-null whenever a new feed has to be
 * created.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BinderFavoritesInteractorImpl extends AbsFavoritesInteractor
{
	private final static String LOG_TAG = "BinderFavoritesInteractorImpl";

	@Override
	protected void handleFavoritesResponse(JsonResponse resp, Interactor.Callback<List<BinderFeed>> callback)
	{
		BinderFeed feed;
		// A null response only logs a warning, so the callback is neither completed nor failed,
		// and a caller waiting on it gets no answer.
		if (null == resp) {
			Log.w(LOG_TAG, "no response");
			return;
		}
		if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
			List<BinderFeed> favoriteFeeds = new ArrayList<>();
			JsonResponseData dataObj = resp.getDatas();
			if (null != dataObj) {
				List<JsonResponseData> favorites = dataObj.datasWithKey("favorites");
				if ((null != favorites) && !favorites.isEmpty()) {
					// Duplicate ids resolve to the same cached object, so ids x, x yield one new
					// feed that appears twice in the list.
					for (JsonResponseData favorite : favorites) {
						String favoritesFeedId = favorite.stringValueWithKey("id");
						feed = mFeeds.get(favoritesFeedId);
						// A new feed takes the object id of mEntity and is cached, so later
						// responses and updates return this same instance.
						if (feed == null) {
							feed = new BinderFeed();
							feed.setObjectId(mEntity.getObjectId());
							feed.setId(favoritesFeedId);

							mFeeds.put(favoritesFeedId, feed);
						}
						favoriteFeeds.add(feed);
					}
				}
			}
			// The callback gets a list even when the data or the favorites array is missing; in
			// that case the list is empty.
			if (callback != null)
				callback.onCompleted(favoriteFeeds);
		} else {
			if (callback != null) {
				callback.onError(resp.getErrorCode(), resp.getErrorDescription());
			}
		}
	}

	@Override
	protected void handleFavoritesUpdate(JsonResponse resp)
	{
		BinderFeed feed;
		if (null == resp) {
			Log.w(LOG_TAG, "no response");
			return;
		}
		// A failed update response is dropped with no log and no notification.
		if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
			// Each list stays null until an operation of its kind appears, which is how the
			// notifications below know to skip a category.
			List<BinderFeed> createdFeeds = null;
			List<BinderFeed> updatedFeeds = null;
			List<BinderFeed> deletedFeeds = null;
			JsonResponseData dataObj = resp.getDatas();
			if (null != dataObj) {
				List<JsonResponseData> favorites = dataObj.datasWithKey("favorites");
				if ((null != favorites) && !favorites.isEmpty()) {
					for (JsonResponseData favorite : favorites) {
						String favoritesFeedId = favorite.stringValueWithKey("id");
						String op = favorite.stringValueWithKey("operation");
						if ("ADD".equals(op)) {
							feed = mFeeds.get(favoritesFeedId);
							if (feed == null) {
								feed = new BinderFeed();
								feed.setObjectId(mEntity.getObjectId());
								feed.setId(favoritesFeedId);
								mFeeds.put(favoritesFeedId, feed);
							}
							if (createdFeeds == null)
								createdFeeds = new ArrayList<>();
							createdFeeds.add(feed);
						} else if ("UPDATE".equals(op)) {
							feed = mFeeds.get(favoritesFeedId);
							if (feed != null) {
								if (updatedFeeds == null)
									updatedFeeds = new ArrayList<>();
								updatedFeeds.add(feed);
							}
						} else if ("DELETE".equals(op)) {
							// DELETE drops the feed from the cache and reports it only if it was
							// present. Operations other than ADD, UPDATE and DELETE are skipped.
							feed = mFeeds.remove(favoritesFeedId);
							if (feed != null) {
								if (deletedFeeds == null)
									deletedFeeds = new ArrayList<>();
								deletedFeeds.add(feed);
							}
						}
					}
				}
			}
			// Listeners hear created, then updated, then deleted. For entries {a, ADD} and {b,
			// DELETE} with b cached, onFavoriteFeedsCreated gets [a] and onFavoriteFeedsDeleted
			// gets [b]. The update call is skipped because its list is still null.
			if (mOnFavoriteFeedCallback != null) {
				if (createdFeeds != null && !createdFeeds.isEmpty())
					mOnFavoriteFeedCallback.onFavoriteFeedsCreated(createdFeeds);
				if (updatedFeeds != null && !updatedFeeds.isEmpty())
					mOnFavoriteFeedCallback.onFavoriteFeedsUpdated(updatedFeeds);
				if (deletedFeeds != null && !deletedFeeds.isEmpty())
					mOnFavoriteFeedCallback.onFavoriteFeedsDeleted(deletedFeeds);
			}
		}
	}
}
