/*
 * Serves the SDK's public manager calls for reservations, sites, offers, keys, device push tokens
 * and phone verification by building domain requests and reporting each outcome to the caller's
 * listener. Site and reservation-list lookups turn a CachePolicy into a Source request mode
 * through requestForCachePolicy, then wrap the data in ZDK types before notifying. Reservation
 * lookups by id and searches start a server transaction and poll it on pollHandler, one check per
 * second for up to thirty checks, each chain tagged with its transaction as token. Key fetches go
 * through the shared KeyManager, which refuses a second sync while one is running.
 */
package com.dortanex.sdk.domain;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.core.os.HandlerCompat;

import com.google.common.base.Function;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dortanex.sdk.Request;
import com.dortanex.sdk.Source;
import com.dortanex.sdk.internal.HelperLocator;
import com.dortanex.sdk.internal.LogConstants;
import com.dortanex.sdk.internal.Transaction;
import com.dortanex.sdk.internal.Utils;
import com.dortanex.sdk.keystore.KeyManager;
import com.dortanex.zdk.CachePolicy;
import com.dortanex.zdk.Door;
import com.dortanex.zdk.ErrorType;
import com.dortanex.zdk.ZDKErrorType;
import com.dortanex.zdk.DortanexManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Facade behind the DortanexManager interface. It turns CachePolicy values into request sources,
 * polls asynchronous server transactions and forwards each result to the caller's listener.
 */
public final class ZDKDortanexManager implements DortanexManager
{
    private static final String TAG = ZDKDortanexManager.class.getName();
	/**
	 * Delay before every transaction check, the first included, so no result is read sooner than
	 * one second after the transaction starts.
	 */
	private static final int POLL_INTERVAL_MS = 1000;
	/**
	 * Both reservation polls allow checks numbered 1 to 30; the call that would run check 31
	 * reports a timeout instead, so a transaction that never finishes fails after about thirty
	 * seconds plus each check's network time.
	 */
	private static final int MAX_POLL_RES_ATTEMPTS = 30;
	private static final int MAX_POLL_KEYS_ATTEMPTS = 10;

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the manager must
	 * be built on a thread that has one, and every poll check runs on that thread; both
	 * reservation polls share this handler.
	 */
	private final Handler pollHandler = new Handler();

	/**
	 * Each key sync outcome clears everything queued on this handler.
	 */
	private final Handler fetchKeyHandler = new Handler();

    /**
     * Sync state, and the context a sync needs, live in this KeyManager instance; fetchKeys asks
     * it whether a sync is running before starting one.
     */
    private final KeyManager keyManager = KeyManager.getInstance();

    /**
     * The context stored here is what fetchKeys later reads back through keyManager.getContext()
     * when it starts a sync.
     */
    public ZDKDortanexManager(Context context)
	{
        this.keyManager.setContext(context);
    }
	
	@Override
	public String getDeviceZuid()
	{
		return Device.getDeviceId();
	}

	/**
	 * Builds its fallbacks by wrapping the caller's listener rather than by using
	 * requestForCachePolicy: network reads go through getReservationFromNetwork and cache reads
	 * through fetchReservationFromCache.
	 */
	@Override
	public void fetchReservation(final CachePolicy cachePolicy, final String reservationZuid, final OnFetchReservationListener onFetchReservationListener)
	{
		Log.i(TAG, "INFO_CALL_GET_RESERVATION_BY_ID Reservation: "+reservationZuid+", "+cachePolicy);

		switch (cachePolicy)
		{
			// Network first; any network failure is dropped, whatever its type, and the cache is
			// tried, so if both fail the caller sees only the cache's error.
			case NETWORK_ELSE_CACHED:
				getReservationFromNetwork(reservationZuid, new OnFetchReservationListener()
				{
					@Override
					public void onFetchReservationFinished(com.dortanex.zdk.Reservation reservation)
					{
						notifyFetchReservationSuccess(onFetchReservationListener, reservation);
					}

					@Override
					public void onFetchReservationFailed(ErrorType errorType)
					{
						fetchReservationFromCache(reservationZuid, onFetchReservationListener);
					}
				});
				break;


			case NETWORK_ONLY:
				getReservationFromNetwork(reservationZuid, onFetchReservationListener);
				break;

			// Cache first; a cache miss or cache error triggers the network request, which reports
			// straight to the caller's listener.
			case CACHED_ELSE_NETWORKED:
				fetchReservationFromCache(reservationZuid, new OnFetchReservationListener()
				{
					@Override
					public void onFetchReservationFinished(com.dortanex.zdk.Reservation reservation)
					{
						notifyFetchReservationSuccess(onFetchReservationListener, reservation);
					}

					@Override
					public void onFetchReservationFailed(ErrorType errorType)
					{
						getReservationFromNetwork(reservationZuid, onFetchReservationListener);
					}
				});
				break;

			// CACHED_ONLY, and any other policy, reads only the local store.
			default:
				fetchReservationFromCache(reservationZuid, onFetchReservationListener);
				break;
		}
	}

	/**
	 * Always fetches a fresh copy through the transaction poll, then claims the shared key on it;
	 * the caller hears success only after the claim succeeds and gets the claim's error otherwise.
	 * The listener is called here without a null check, so it must be provided.
	 */
	@Override
	public void fetchSharedReservation(String reservationZuid, String sharedKeyToken, final OnFetchReservationListener onFetchReservationListener)
	{
		fetchUpdatedReservation(reservationZuid, new OnFetchReservationListener()
		{
			@Override
			public void onFetchReservationFinished(final com.dortanex.zdk.Reservation reservation)
			{
				if (reservation != null)
				{
					reservation.claimKey(sharedKeyToken, new com.dortanex.zdk.Reservation.OnReservationKeyClaimListener()
					{
						@Override
						public void onReservationKeyClaimed()
						{
							onFetchReservationListener.onFetchReservationFinished(reservation);
						}

						@Override
						public void onReservationKeyClaimFailed(ErrorType error)
						{
							onFetchReservationListener.onFetchReservationFailed(error);
						}
					});
				}
				else
				{
					// A null reservation from the fetch is reported as RESERVATION_NOT_FOUND and
					// no claim is attempted.
					ErrorType errorType = ZDKErrorType.registerError(ZDKErrorType.RESERVATION_NOT_FOUND.name(),"Couldn't fetch reservation.");
					onFetchReservationListener.onFetchReservationFailed(errorType);
				}

			}

			@Override
			public void onFetchReservationFailed(ErrorType errorType)
			{
				onFetchReservationListener.onFetchReservationFailed(errorType);
			}
		});
	}

	/**
	 * The four offer methods pass their arguments unchanged to the matching static Offer methods,
	 * which report to the given listener.
	 */
	@Override
	public void getAllOffers(com.dortanex.zdk.Reservation reservation, OnAllOffersFetchListener listener) {
        Offer.getAllOffers(reservation, listener);
    }

	@Override
	public void getReservationOffers(com.dortanex.zdk.Reservation reservation, OnOffersFetchListener listener) {
        Offer.getReservationOffers(reservation, listener);
    }

	@Override
	public void getSiteOffers(com.dortanex.zdk.Site site, OnOffersFetchListener listener){
        Offer.getSiteOffers(site, listener);
    }

	@Override
	public void getCustomerOffers(OnOffersFetchListener listener) {
        Offer.getCustomerOffers(listener);
    }

	/**
	 * IOException and its subclasses, also as the cause of the SDK's exception (the network client
	 * wraps them), map to CONNECTION_ERROR. Any other throwable maps to
	 * UKNOWN_ERROR.
	 */
	private ErrorType getErrorTypeFromThrowable(Throwable throwable)
	{
		// Only the throwable and its direct cause are checked: a SocketTimeoutException, on its
		// own or wrapped once, gives CONNECTION_ERROR, while one wrapped two levels deep gives
		// UKNOWN_ERROR.
		if (throwable instanceof IOException || throwable.getCause() instanceof IOException)
			return ZDKErrorType.CONNECTION_ERROR;
		else
			return ZDKErrorType.UKNOWN_ERROR;
	}

	/**
	 * Skips the local store and goes through the asynchronous server transaction, so the listener
	 * hears back only after polling ends.
	 */
	@Override
	public void fetchUpdatedReservation(String reservationZuid, final OnFetchReservationListener onFetchReservationListener)
	{
		Log.i(TAG, "INFO_CALL_FETCH_RESERVATION_BY_ID Reservation: "+reservationZuid);
		fetchReservationFromNetwork(reservationZuid, onFetchReservationListener);
	}

	/**
	 * Reads only the local store: a stored entry is wrapped in ZDKReservation, a null entry
	 * becomes RESERVATION_NOT_FOUND, and a thrown error is mapped through
	 * getErrorTypeFromThrowable.
	 */
	private void fetchReservationFromCache(String reservationZuid, final OnFetchReservationListener onFetchReservationListener)
	{
		Reservation.fetchReservation(reservationZuid).fromLocalStore()
                           .withSuccessListener(reservationData -> {
							   if (reservationData != null)
							   {
								   notifyFetchReservationSuccess(onFetchReservationListener, new ZDKReservation(reservationData));
							   }
							   else
							   {
								   notifyFetchReservationFailed(onFetchReservationListener, ZDKErrorType.registerError(ZDKErrorType.RESERVATION_NOT_FOUND.name(),"Couldn't fetch reservation."));

							   }
							   return false;
						   })
                           .withErrorListener(throwable ->
						           {
                                       notifyFetchReservationFailed(onFetchReservationListener, getErrorTypeFromThrowable(throwable));
                                       return false;
						           });
	}

	/**
	 * Works in two stages: starting the transaction, then polling it until it is done, fails or
	 * times out.
	 */
	private void fetchReservationFromNetwork(String reservationZuid, final OnFetchReservationListener onFetchReservationListener)
	{
		Reservation.startFetchReservationAsynch(reservationZuid)
		           .withSuccessListener(transaction -> {
						// Polling starts at attempt 1, and its first check runs one interval
						// later.
						pollForReservationTransactionResult(1, transaction, reservations -> {
							// An empty result list becomes RESERVATION_NOT_FOUND; when several
							// reservations come back, only the first is passed on.
							if (Utils.notEmpty(reservations))
							{
								notifyFetchReservationSuccess(onFetchReservationListener, reservations.get(0));
							}
							else
							{
								notifyFetchReservationFailed(onFetchReservationListener, ZDKErrorType.registerError(ZDKErrorType.RESERVATION_NOT_FOUND.name(),"Couldn't fetch reservation."));
							}
							// The Guava Function's return type is Void, so null is the only value
							// to return.
							return null;
						}, errorType ->
								{
									notifyFetchReservationFailed(onFetchReservationListener, errorType);
									return null;
								});
						return false;
						})
		           .withErrorListener(throwable ->
				           {
                               // A failure to start the transaction is reported as
                               // RESERVATION_NOT_FOUND whatever the throwable was, while poll
                               // errors keep their mapped type (timeout, connection or server
                               // code).
                               notifyFetchReservationFailed(onFetchReservationListener, ZDKErrorType.registerError(ZDKErrorType.RESERVATION_NOT_FOUND.name(),"Couldn't fetch reservation."));
                               return false;
				           });
	}

	/**
	 * A plain network request by id rather than a transaction; every error is reported as
	 * RESERVATION_NOT_FOUND, so fetchReservation callers get that type for connection problems as
	 * well.
	 */
	private void getReservationFromNetwork(String reservationId, final OnFetchReservationListener onFetchReservationListener)
	{
		requestForCachePolicy(Reservation.getReservation(reservationId), CachePolicy.NETWORK_ONLY)
				.withErrorListener(throwable -> {
					notifyFetchReservationFailed(onFetchReservationListener, ZDKErrorType.registerError(ZDKErrorType.RESERVATION_NOT_FOUND.name(),"Couldn't fetch reservation."));
					return false;
				})
				.withSuccessListener(reservation -> {
					notifyFetchReservationSuccess(onFetchReservationListener, new ZDKReservation(reservation));
					return false;
				});
	}

	/**
	 * Logs even without a listener; a null listener makes the call log-only.
	 */
	private void notifyFetchReservationFailed(OnFetchReservationListener onFetchReservationListener, ErrorType errorType)
	{
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Fetch reservation failed");
		if (onFetchReservationListener != null)
			onFetchReservationListener.onFetchReservationFailed(errorType);
	}

	/**
	 * reservation.getZuid() is read for the log before the listener check, so the reservation must
	 * be non-null even when there is no listener.
	 */
	private void notifyFetchReservationSuccess(OnFetchReservationListener onFetchReservationListener, com.dortanex.zdk.Reservation reservation)
	{
		Log.i(TAG, "INFO_DID_FETCH_RESERVATION_BY_ID Reservation: " + reservation.getZuid());
		if (onFetchReservationListener != null)
			onFetchReservationListener.onFetchReservationFinished(reservation);
	}

	/**
	 * Search without a site scope; the names, reference and dates go into FindParameters and then
	 * through the shared findReservations path.
	 */
	@Override
	public void findReservationsWithConfirmationReference(String firstName, String lastName, String confirmationReference, Date checkinDate, Date checkoutDate, OnFindReservationsListener onFindReservationListener)
	{
		FindParameters parameters = new FindParameters();

		parameters.setFirstName(firstName)
				.setLastName(lastName)
				.setConfirmatonReference(confirmationReference)
				.setCheckinDate(checkinDate)
				.setCheckoutDate(checkoutDate);
		
		findReservations(parameters, onFindReservationListener);
	}

	/**
	 * Site-scoped search by PMS reference; no dates are set.
	 */
	@Override
	public void findReservationsWithPMSReference(String siteZuid, String firstName, String lastName, String pmsReference, OnFindReservationsListener onFindReservationListener)
	{
		FindParameters parameters = new FindParameters();
		parameters.setFirstName(firstName)
		      .setLastName(lastName)
		      .setPMSReference(pmsReference)
		      .setSiteZuid(siteZuid);
		
		findReservations(parameters, onFindReservationListener);
	}

	@Override
	public void findReservationsWithConfirmationReference(String siteZuid, String firstName, String lastName, String confirmationReference, Date checkinDate, Date checkoutDate, OnFindReservationsListener onFindReservationListener)
	{
		FindParameters parameters = new FindParameters();
		parameters.setSiteZuid(siteZuid)
		          .setFirstName(firstName)
		          .setLastName(lastName)
		          .setConfirmatonReference(confirmationReference)
		          .setCheckinDate(checkinDate)
		          .setCheckoutDate(checkoutDate);

		findReservations(parameters, onFindReservationListener);
	}

	/**
	 * Starts a server-side search from parameters.getParameters() and polls it with
	 * pollForFindReservationResults; if starting fails, the throwable is mapped through
	 * getErrorTypeFromThrowable.
	 */
	@Override
	public void findReservations(FindParameters parameters, final OnFindReservationsListener onFindReservationListener)
	{
		Log.i(TAG, "INFO_CALL_FIND_RESERVATION");
		Reservation.startFindReservationsAsynch(parameters.getParameters())
		           .withSuccessListener(transaction -> {
                        pollForFindReservationResults(1, transaction, onFindReservationListener);
                        return false;
			           }
		           )
		           .withErrorListener(throwable -> {
                        notifyFindReservationsFailed(onFindReservationListener, throwable);
                           return false;
		           });
	}

	/**
	 * Bundles without a reservation are skipped by getReservationsFromBundleResult, so the list
	 * can be shorter than the server response.
	 */
	@Override
	public void fetchReservations(CachePolicy cachePolicy, final OnFetchReservationsListener onFetchReservationsListener)
	{
		Log.i(TAG, "INFO_CALL_FETCH_RESERVATIONS " + cachePolicy);
		requestForCachePolicy(Reservation.getMyReservations(), cachePolicy)
				.withErrorListener(throwable -> {
					notifyFetchReservationsFailed(onFetchReservationsListener, throwable);
					return false;
				})
				.withSuccessListener(reservations -> {
					notifyFetchReservationsSuccess(onFetchReservationsListener, getReservationsFromBundleResult(reservations));
					return false;
				});
	}

	/**
	 * Unlike fetchSites, the sites result is passed to the listener as received, with no list
	 * conversion.
	 */
	@Override
	public void fetchCustomerSites(CachePolicy cachePolicy, final OnFetchCustomerSitesListener onFetchCustomerSitesListener) {
		Log.i(TAG, "INFO_CALL_FETCH_SITES " + cachePolicy);
		requestForCachePolicy(Site.getCustomerSites(), cachePolicy)
				.withErrorListener(throwable -> {
					ErrorType errorType = getErrorTypeFromThrowable(throwable);
					Log.e(TAG, LogConstants.errorTypeString(errorType) + " Find customer sites failed", throwable);
					if(onFetchCustomerSitesListener != null) {
						onFetchCustomerSitesListener.onFetchCustomerSitesFailed(getErrorTypeFromThrowable(throwable));
					}
					return false;
				})
				.withSuccessListener(sites -> {
					Log.i(TAG, "INFO_DID_FETCH_SITES");
					if(onFetchCustomerSitesListener != null) {
						onFetchCustomerSitesListener.onFetchCustomerSitesFinished(sites);
					}
					return false;
				});
	}

	private void notifyFetchReservationsFailed(OnFetchReservationsListener onFetchReservationsListener, Throwable throwable)
	{
        ErrorType errorType = getErrorTypeFromThrowable(throwable);
		Log.e(TAG, LogConstants.errorTypeString(errorType) + " Fetch reservations failed", throwable);
		if (onFetchReservationsListener != null)
			onFetchReservationsListener.onFetchReservationsFailed(errorType);
	}

	private void notifyFetchReservationsSuccess(OnFetchReservationsListener onFetchReservationListener, List<com.dortanex.zdk.Reservation> reservations)
	{
		Log.i(TAG, "INFO_DID_FETCH_RESERVATIONS");
		if (onFetchReservationListener != null)
			onFetchReservationListener.onFetchReservationsFinished(reservations);
	}

	@Override
	public void fetchKeys(OnFetchKeysListener onFetchKeysListener) {
		fetchKeys(onFetchKeysListener, 1);
	}

	// The cache policy is not used; keys are always synchronized
	@Override
	public void fetchKeys(CachePolicy cachePolicy, final OnFetchKeysListener onFetchKeysListener) {
		fetchKeys(onFetchKeysListener, 1);
	}

	/**
	 * Both public overloads call this with attempts set to 1. A call made while a sync is running
	 * is answered at once with SERVICE_BUSY and an empty list, and starts nothing; otherwise one
	 * of the three sync callbacks reports the outcome.
	 */
	public void fetchKeys(final OnFetchKeysListener onFetchKeysListener, final int attempts) {
        Log.i(TAG, "INFO_FETCH_KEYS_START | attempts: " + attempts);

        if (keyManager.isSynchronizationOngoing()) {
			notifySyncAlreadyInProgress(onFetchKeysListener);
			Log.i(TAG, "INFO_FETCH_KEYS_SYNC_REPEAT_CALL");
			return;
		}

		// The context passed here is the one stored by the constructor.
		keyManager.synchronize(keyManager.getContext(), new KeyManager.KeySyncListener() {
			@Override
			public void onSyncFinished(Key.Data[] keys) {
				Log.i(TAG, "INFO_FETCH_KEYS_SYNC_FINISHED");
				// A null token removes every queued callback and message on fetchKeyHandler.
				fetchKeyHandler.removeCallbacksAndMessages(null);
				notifyKeyFetchedSuccess(onFetchKeysListener, keys);
			}

			@Override
			public void onSyncIncomplete(Key.Data[] keys, List<KeyManager.SyncError> errors) {
				// keys.length is read here, so this callback expects a non-null array.
				Log.i(TAG, "INFO_FETCH_KEYS_SYNC_INCOMPLETE | keys: " + keys.length);
				fetchKeyHandler.removeCallbacksAndMessages(null);
				notifyKeyFetchedFailed(onFetchKeysListener, keys, errors);
			}

            @Override
            public void onSyncFailed(List<KeyManager.SyncError> errors)
            {
                Log.w(TAG, "INFO_FETCH_KEYS_SYNC_FAILED");
                fetchKeyHandler.removeCallbacksAndMessages(null);
				notifyKeyFetchedFailed(onFetchKeysListener, null, errors);
			}
		});
	}

	/**
	 * Null or empty keys give an empty list, so the listener never receives null; each Key.Data is
	 * wrapped in a ZDKKey in array order.
	 */
	private void notifyKeyFetchedSuccess(OnFetchKeysListener onFetchKeysListener, Key.Data[] keys) {

		if(Utils.notEmpty(keys)) {
			Log.i(TAG, "INFO_FETCH_KEYS_FINISHED - Number of keys: " + keys.length);
		}
		else {
			Log.i(TAG, "INFO_FETCH_KEYS_FINISHED - No keys");
		}
		if(onFetchKeysListener != null) {
			List<com.dortanex.zdk.Key> fetchedKeys = new ArrayList<>();
			if(Utils.notEmpty(keys)) {
				for (Key.Data keyData : keys) {
					fetchedKeys.add(new ZDKKey(keyData));
				}
			}
			onFetchKeysListener.onFetchKeysFinished(fetchedKeys);
		}
	}

	/**
	 * errors is read through toString before the listener check, so it must be non-null. The type
	 * starts as a registered KEYSTORE_SYNC_ERROR carrying the error list and becomes
	 * KEYSTORE_SYNC_INCOMPLETE once any keys arrived; with three keys received, the listener gets
	 * those three keys and KEYSTORE_SYNC_INCOMPLETE.
	 */
	private void notifyKeyFetchedFailed(OnFetchKeysListener onFetchKeysListener, Key.Data[] keys, List<KeyManager.SyncError> errors) {
		Log.e(TAG, "Sync errors, "+ errors.toString());
        if(onFetchKeysListener != null) {
            ErrorType errorType = ZDKErrorType.registerError(ZDKErrorType.KEYSTORE_SYNC_ERROR.name(), "Sync errors, " + errors.toString());
            List<com.dortanex.zdk.Key> fetchedKeys = new ArrayList<>();
            if (Utils.notEmpty(keys)) {
                for (Key.Data keyData : keys) {
                    fetchedKeys.add(new ZDKKey(keyData));
                }
                errorType = ZDKErrorType.KEYSTORE_SYNC_INCOMPLETE;
            }
			onFetchKeysListener.onFetchKeysFailed(errorType, fetchedKeys);
        }
    }

	private void notifySyncAlreadyInProgress(OnFetchKeysListener onFetchKeysListener) {
		Log.i(TAG, "Sync already in progress");
		if (onFetchKeysListener != null)
			onFetchKeysListener.onFetchKeysFailed(ZDKErrorType.SERVICE_BUSY, new ArrayList<com.dortanex.zdk.Key>());
	}

	/**
	 * Uses the same schedule as pollForReservationTransactionResult but reports straight to the
	 * find listener. Each check is posted with the transaction as token, so
	 * removeCallbacksAndMessages(transaction) drops only this search's queued checks and leaves
	 * other polls on the shared handler running.
	 */
	private void pollForFindReservationResults(final int pollAttempt, final Transaction transaction, final OnFindReservationsListener onFindReservationsListener)
	{
		// Reached only when check 30 came back unfinished; no request is made for attempt 31.
		if (pollAttempt > MAX_POLL_RES_ATTEMPTS)
		{
			pollHandler.removeCallbacksAndMessages(transaction);
			notifyFindReservationsFailed(onFindReservationsListener, ZDKErrorType.registerError(ZDKErrorType.TIME_OUT_ERROR.name(),"Reached maximum find reservations poll attempts."));
			return;
		}

		HandlerCompat.postDelayed(pollHandler, () -> Reservation.checkAsynchTransactionResponse(transaction).fromNetwork()
                   .withErrorListener(throwable -> {
				       pollHandler.removeCallbacksAndMessages(transaction);
				       notifyFindReservationsFailed(onFindReservationsListener, getErrorTypeFromThrowable(throwable));
					   return false;
			       })
                   .withSuccessListener(reservationsResult -> {
						   // A finished transaction ends polling in both outcomes; a failed one
						   // carries the server's code and message into a registered error.
						   if (reservationsResult.info().isDone())
						   {
							   pollHandler.removeCallbacksAndMessages(transaction);
							   if (reservationsResult.info().isSuccess())
							   {
								   notifyFindReservationsSuccess(onFindReservationsListener, getReservationsFromResult(reservationsResult.reservations()));
								   return false;
							   }
							   else
							   {
								   ErrorType errorType = ZDKErrorType.registerError(reservationsResult.info().getCode(),reservationsResult.info().getMessage());
								   notifyFindReservationsFailed(onFindReservationsListener, errorType);
								   return false;
							   }

						   } else
						   {
							   // The next check is scheduled from inside this callback, so each
							   // search has at most one check queued at a time.
							   pollForFindReservationResults(pollAttempt + 1, transaction, onFindReservationsListener);
						   }
						   return false;
			       }), transaction, POLL_INTERVAL_MS);
	}

	// Checks the transaction once per interval until it is done or the attempts run out
	private void pollForReservationTransactionResult(final int pollAttempt,
													 final Transaction transaction,
													 final Function<List<com.dortanex.zdk.Reservation>, Void> onSuccess,
													 final Function<ErrorType, Void> onFailure)
		{
				// onSuccess and onFailure are Guava Functions used as callbacks, and their return
				// values are ignored; each poll chain ends by applying one of them, through
				// timeout, request error, or a finished transaction.
				if (pollAttempt > MAX_POLL_RES_ATTEMPTS)
				{
						pollHandler.removeCallbacksAndMessages(transaction);
						onFailure.apply(ZDKErrorType.registerError(ZDKErrorType.TIME_OUT_ERROR.name(),"Reached maximum poll attempts."));
						return;
				}

				HandlerCompat.postDelayed(pollHandler, () -> Reservation.checkAsynchTransactionResponse(transaction)
                                				   .fromNetwork()
                                				   .withErrorListener(throwable -> {
						                                pollHandler.removeCallbacksAndMessages(transaction);
				                                        onFailure.apply(getErrorTypeFromThrowable(throwable));
                                                          return false;
							                                  }
                                				   )
                                				   .withSuccessListener(reservationsResult -> {
															// While the transaction is still running, the next
															// check is queued without clearing the handler.
															// Clearing on completion takes only this poll's
															// posts (token transaction); other polls go on.
															if (!reservationsResult.info().isDone())
														 {
																 pollForReservationTransactionResult(pollAttempt + 1, transaction, onSuccess, onFailure);
														}
														else if (reservationsResult.info().isSuccess())
														{
																pollHandler.removeCallbacksAndMessages(transaction);
																onSuccess.apply(getReservationsFromResult(reservationsResult.reservations()));
														}
														else
														{
																pollHandler.removeCallbacksAndMessages(transaction);
																ErrorType errorType = ZDKErrorType.registerError(
																		reservationsResult.info().getCode(),
																		reservationsResult.info().getMessage());
																onFailure.apply(errorType);
														}
                                                          return false;
									                       }), transaction, POLL_INTERVAL_MS);
		}

	private void notifyFindReservationsSuccess(OnFindReservationsListener onFindReservationsListener, List<com.dortanex.zdk.Reservation> reservations)
	{
		Log.i(TAG, "INFO_DID_FIND_RESERVATION");
		if (onFindReservationsListener != null)
			onFindReservationsListener.onFindReservationsFinished(reservations);
	}

	private void notifyFindReservationsFailed(OnFindReservationsListener onFindReservationsListener, ErrorType errorType)
	{
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Find reservations failed");
		if (onFindReservationsListener != null)
			onFindReservationsListener.onFindReservationsFailed(errorType);
	}

	/**
	 * Used when starting the search throws; the throwable is mapped through
	 * getErrorTypeFromThrowable before the listener is called.
	 */
	private void notifyFindReservationsFailed(OnFindReservationsListener onFindReservationsListener, Throwable throwable)
	{
		if (onFindReservationsListener != null)
			onFindReservationsListener.onFindReservationsFailed(getErrorTypeFromThrowable(throwable));
	}

	/**
	 * Converts every entry in server order; a null array throws NullPointerException in the
	 * for-each.
	 */
	private List<com.dortanex.zdk.Reservation> getReservationsFromResult(Reservation.Data[] reservationsData)
	{
		List<com.dortanex.zdk.Reservation> reservations = new ArrayList<>();

		for(Reservation.Data res : reservationsData) {
			reservations.add(new ZDKReservation(res));
		}

		return reservations;
	}

	/**
	 * For example, bundles [A, one with no reservation, B] give a two-item list holding A and B,
	 * each with its bundle's mainOffer set as room info.
	 */
	private List<com.dortanex.zdk.Reservation> getReservationsFromBundleResult(Reservation.DataBundle[] reservationsData)
	{
		List<com.dortanex.zdk.Reservation> reservations = new ArrayList<>();
		ZDKReservation zdkReservation;

		for (Reservation.DataBundle res : reservationsData)
		{
			if (res.reservation() != null)
			{
				zdkReservation = new ZDKReservation(res.reservation());
				zdkReservation.setRoomInfo(res.mainOffer());
				reservations.add(zdkReservation);
			}
		}

		return reservations;
	}

	/**
	 * Returns what the local key storage holds, each entry wrapped as a ZDKKey; no request is
	 * made.
	 */
	@Override
	public List<com.dortanex.zdk.Key> getKeys() {
		List<Key.Data> keys = HelperLocator.keyStorage().getAllKeys();
		List<com.dortanex.zdk.Key> zdkKeys = new ArrayList<>();

		for(Key.Data key : keys) {
			zdkKeys.add(new ZDKKey(key));
		}

		return zdkKeys;
	}

	@Override
	public com.dortanex.zdk.Key getKeyByZuid(final String zuid)
	{
		Log.i(TAG, "INFO_CALL_GET_KEY_BY_ZUID Zuid: "+zuid);
		// Keys are stored under their resource path, so zuid "k1" is looked up as "/v3/keys/k1"; a
		// missing entry gives null.
		Key.Data keyData = HelperLocator.keyStorage().get(String.format("/v3/keys/%s", zuid), Key.Data.class);
		return keyData != null ? new ZDKKey(keyData) : null;
	}

	@Override
	public Door getDoorByZuid(String zuid) {
		Log.i(TAG, "INFO_CALL_GET_DOOR_BY_ZUID Zuid: " + zuid);
		return ZDKDoor.getByZuid(zuid);
	}

	@Override
	public void fetchSite(CachePolicy cachePolicy, String siteId, final OnFetchSiteListener onFetchSiteListener) {
		Log.i(TAG, "INFO_CALL_FETCH_SITE " + cachePolicy);
		requestForCachePolicy(Site.getSite(siteId), cachePolicy)
				.withErrorListener(throwable -> {
					notifyFetchSiteFailed(onFetchSiteListener, throwable);
					return false;
				})
				.withSuccessListener(site -> {
					notifyFetchSiteSuccess(onFetchSiteListener, site);
					return false;
				});
	}

	@Override
	public void fetchSites(CachePolicy cachePolicy, final OnFetchSitesListener onFetchSitesListener) {
		Log.i(TAG, "INFO_CALL_FETCH_SITES " + cachePolicy);
		requestForCachePolicy(Site.getSites(), cachePolicy)
				.withErrorListener(throwable -> {
					notifyFetchSitesFailed(onFetchSitesListener, throwable);
					return false;
				})
				.withSuccessListener(sites -> {
					notifyFetchSitesSuccess(onFetchSitesListener, sites);
					return false;
				});
	}

	@Override
	public com.dortanex.zdk.Key getKeyByDoorReference(String doorReference) {
		Log.i(TAG, "INFO_CALL_GET_KEY_BY_DOOR_REFERENCE Reference: " + doorReference);
		// A reference that Utils.isEmpty reports as empty returns null before any storage read.
		if (Utils.isEmpty(doorReference))
			return null;
        // Linear scan over every stored key and each of its door names; the first key in storage
        // order whose door name equals the reference exactly (case-sensitive String.equals) is
        // returned.
        for (Key.Data key : HelperLocator.keyStorage().getAllKeys())
        {
            for (String doorName: key.getDoorNames())
            {
                if (doorReference.equals(doorName))
                    return new ZDKKey(key);
            }
        }

		return null;
	}

	/**
	 * A number that does not parse to E.164 is rejected locally with INVALID_PHONE_NUMBER, and no
	 * request is sent. The listener is called without a null check, so it must be provided.
	 */
	@Override
	public void requestSMSChallenge(String phoneNumber, final OnPhoneVerificationListener onPhoneVerificationListener) {
		String parsedPhoneNumber = parsePhoneNumber(phoneNumber);

		if (parsedPhoneNumber == null) {
			ZDKErrorType errorType = ZDKErrorType.INVALID_PHONE_NUMBER;
			onPhoneVerificationListener.OnPhoneVerificationFailed(ZDKErrorType.registerError(errorType.name(),errorType.getMessage()));
			return;
		}

		Account.validatePhone(parsedPhoneNumber)
				.withSuccessListener(out -> {
					onPhoneVerificationListener.OnPhoneVerificationSuccess();
					return false;
				})
				.withErrorListener(throwable -> {
					onPhoneVerificationListener.OnPhoneVerificationFailed(getErrorTypeFromThrowable(throwable));
					return false;
				});
	}

	/**
	 * Sends the device id and push token together; both outcomes call the listener without a null
	 * check, so it must be provided.
	 */
	@Override
	public void updatePushToken(String pushToken, String deviceId, OnPushTokenSentListener listener)
	{
		Device.updateDevice(deviceId, pushToken).withSuccessListener(
				device -> {
					Log.i(TAG, "Token sent to server");
					listener.onPushTokenSentSuccess();
					return false;
				}
		)
		.withErrorListener(throwable -> {
			listener.onPushTokenSentFailed();
			Log.e(TAG, "Error sending token to server... ");
			return false;
		});
	}

	/**
	 * validateCode answers with a boolean: true means verified and false becomes
	 * INVALID_RESPONSE_CODE, while a thrown error is mapped by getErrorTypeFromThrowable.
	 */
	@Override
	public void verifyPhone(String responseCode, final OnPhoneVerificationListener onPhoneVerificationListener) {

		Account.validateCode(responseCode)
				.withSuccessListener(out -> {

					if (out) {
						onPhoneVerificationListener.OnPhoneVerificationSuccess();
						return false;
					}
					ZDKErrorType errorType = ZDKErrorType.INVALID_RESPONSE_CODE;
					onPhoneVerificationListener.OnPhoneVerificationFailed(ZDKErrorType.registerError(errorType.name(),errorType.getMessage()));
					return false;

				}).withErrorListener(throwable -> {
					onPhoneVerificationListener.OnPhoneVerificationFailed(getErrorTypeFromThrowable(throwable));

					return false;
				});

	}

	/**
	 * Returns null for input that fails to parse or that libphonenumber reports as invalid.
	 * Parsing uses an empty default region, so the input must carry a leading + and country code;
	 * "0701234567" throws NumberParseException and yields null.
	 */
	private String parsePhoneNumber(String phoneNumber) {
		String parsedPhone = null;

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber phoneNumberProto = null;
		try {
			phoneNumberProto = phoneUtil.parse(phoneNumber, "");
			if (!phoneUtil.isValidNumber(phoneNumberProto))
			{
				phoneNumberProto = null;
				Log.w(TAG, "Failed to parse phone number " + phoneNumber + " isValidNumber() == false");
			}

		} catch (NumberParseException e) {
			Log.w(TAG, "Failed to parse phone number " + phoneNumber + " " + e.toString());
		}


		if (phoneNumberProto != null) {
			// Output form is E.164: "+", then the country code, then the national number with the
			// leading zero some keep (Italian landlines), all formatting removed. For example,
			// "+46 70-123 45 67" becomes "+46701234567" and "+39 06 6982 1234" "+390669821234".
			parsedPhone = phoneUtil.format(phoneNumberProto, PhoneNumberUtil.PhoneNumberFormat.E164);
		}

		return parsedPhone;
	}

	/**
	 * Maps each policy to a Source request mode, and the caller attaches listeners to the returned
	 * Request. NETWORK_ELSE_CACHED and any unlisted value fall through to network with local-store
	 * fallback.
	 */
	private <T> Request<T> requestForCachePolicy(Source<T> source, CachePolicy cachePolicy) {
		switch (cachePolicy) {
			case NETWORK_ONLY:
				return source.fromNetwork();
			case CACHED_ELSE_NETWORKED:
				return source.fromLocalStoreFallbackToNetwork();
			case CACHED_ONLY:
				return source.fromLocalStore();
			case NETWORK_ELSE_CACHED:
			default:
				return source.fromNetworkFallbackToLocalStore();
		}
    }
	
	private void notifyFetchSiteFailed(OnFetchSiteListener onFetchSiteListener, Throwable throwable) {
		// The throwable is mapped here for the log and again for the listener; both mappings give
		// the same type.
		Log.e(TAG, LogConstants.errorTypeString(getErrorTypeFromThrowable(throwable)) + " Fetch site failed", throwable);
		if(onFetchSiteListener != null) {
			onFetchSiteListener.onFetchSiteFailed(getErrorTypeFromThrowable(throwable));
		}
	}

	private void notifyFetchSiteSuccess(OnFetchSiteListener onFetchSiteListener, com.dortanex.zdk.Site site) {
		Log.i(TAG, "INFO_DID_FETCH_SITE");
		if(onFetchSiteListener != null) {
			onFetchSiteListener.onFetchSiteFinished(site);
		}
	}

    private void notifyFetchSitesFailed(OnFetchSitesListener onFetchSitesListener, Throwable throwable)
	{
        ErrorType errorType = getErrorTypeFromThrowable(throwable);
		Log.e(TAG, LogConstants.errorTypeString(errorType) + " Fetch sites failed", throwable);
		if(onFetchSitesListener != null)
			onFetchSitesListener.onFetchSitesFailed(errorType);
	}

	/**
	 * Arrays.asList wraps the array as a fixed-size list backed by it, so the listener cannot add
	 * or remove entries.
	 */
	private void notifyFetchSitesSuccess(OnFetchSitesListener onFetchSitesListener, Site.Data[] sites)
	{
		Log.i(TAG, "INFO_DID_FETCH_SITES");
		if(onFetchSitesListener != null)
			onFetchSitesListener.onFetchSitesFinished(Arrays.asList(sites));
	}
}
