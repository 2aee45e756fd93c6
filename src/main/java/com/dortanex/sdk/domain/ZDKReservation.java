/*
 * Wraps one reservation record and carries out its operations against a remote service, reporting
 * every outcome to a listener the caller passes in. Most operations send a start request that
 * returns a transaction handle. They then poll that handle through a Handler, one check every 400
 * ms for up to 40 checks, until the server reports the work finished, whether it succeeded or
 * failed. When a reservation transaction succeeds, the first reservation in the response replaces
 * the held record, so the getters, which read straight from that record, show the server's latest
 * state afterwards. Folios are also written to local storage so the cache policies can serve them
 * without the network, and every failure is converted to an ErrorType before a listener sees it.
 */
package com.dortanex.sdk.domain;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.core.os.HandlerCompat;

import com.google.common.base.Function;
import com.dortanex.sdk.Request;
import com.dortanex.sdk.Source;
import com.dortanex.sdk.DortanexException;
import com.dortanex.sdk.internal.HelperLocator;
import com.dortanex.sdk.internal.LogConstants;
import com.dortanex.sdk.internal.Transaction;
import com.dortanex.sdk.internal.Utils;
import com.dortanex.zdk.CachePolicy;
import com.dortanex.zdk.DepositInfo;
import com.dortanex.zdk.ErrorType;
import com.dortanex.zdk.Folio;
import com.dortanex.zdk.Guest;
import com.dortanex.zdk.Payment;
import com.dortanex.zdk.PaymentWindow;
import com.dortanex.zdk.Room;
import com.dortanex.zdk.RoomInfo;
import com.dortanex.zdk.RoomState;
import com.dortanex.zdk.ZDKErrorType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the public reservation interface. Data reads go to mData, and network work goes to
 * static helpers on Reservation. Each instance keeps one Handler, which all of its polls share.
 */
final class ZDKReservation implements com.dortanex.zdk.Reservation {

    /**
     * Used as the tag of every log line this class writes, success and failure alike.
     */
    private static final String TAG = "com.dortanex.sdk.domain.ZDKReservation";

    /**
     * The %s is filled with the reservation id, so id r7 gives /folio/reservation/r7.
     * fetchFolioFromNetwork writes under this key and fetchFolioFromCache reads from it, so both
     * must format it the same way.
     */
    private static final String STORAGE_KEY_FOLIO = "/folio/reservation/%s";
    /**
     * Key looked up in the reservation's references map to produce getPMSReference.
     */
    private static final String PMS_REFERENCE_KEY = "internal";
    /**
     * Strings that the room-state response is compared against in getRoomStateFromValue. Any value
     * that matches none of the three maps to DIRTY.
     */
    private static final String ROOM_STATE_DIRTY = "DIRTY";
    private static final String ROOM_STATE_CLEAN = "CLEAN";
    private static final String ROOM_STATE_INSPECTED = "INSPECTED";

    /**
     * Delay before each status check. Combined with MAX_POLL_ATTEMPTS, a poll spends at most 40 ×
     * 400 = 16000 ms waiting in delays, plus the time of each network round trip, before it
     * reports a timeout.
     */
    private static final int POLL_INTERVAL_MS = 400;
    /**
     * Attempt numbers start at 1. Attempts 1 through 40 each post one check, and the call made
     * with attempt 41 reports TIME_OUT_ERROR without posting anything.
     */
    private static final int MAX_POLL_ATTEMPTS = 40;

    /**
     * Shared by every poll this object runs. Each post is tagged with its transaction or
     * transaction id, so removeCallbacksAndMessages on that token clears one operation's queued
     * checks and leaves other operations alone.
     */
    private final Handler pollHandler;

    /**
     * Not final. updateReservation swaps in the record returned by a finished transaction, and
     * setRoomInfo changes its main offer, so each getter reflects whichever record is current when
     * it is called.
     */
    private Reservation.Data mData;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so an instance must
     * be built on a thread that has a Looper. Every delayed status check then starts on that
     * thread.
     */
    ZDKReservation(final Reservation.Data data) {
        mData = data;
        pollHandler = new Handler();
    }

    @Override
    public void assignRoom(final Room room, final OnReservationUpdateListener onReservationUpdateListener) {
        // Starts the room assignment on the server, then polls its transaction. Both outcomes go
        // through the notifyUpdate helpers, the same listener type that unassignRoom and
        // makePayment report to.
        Log.i(TAG, "INFO_CALL_ASSIGN_ROOM Reservation: " + mData.id());

        // Get transaction ID and start polling transaction
        final Request<Transaction> transactionIdReq = Reservation.startAssignRoomAsynch(mData, room.getRoomId());
        // A failure of the start request itself, before any transaction exists, ends the operation
        // here and no polling is started.
        transactionIdReq.withErrorListener(t -> {
            notifyUpdateFailed(onReservationUpdateListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transaction -> {
            // By the time this success callback runs, the held record has been swapped for the
            // response's first reservation, if the response had one, so the listener can read the
            // new assignment from the getters.
            pollForReservationTransactionResult(1, transaction, arg -> {
                Log.i(TAG, "INFO_DID_ASSIGN_ROOM Reservation: " + mData.id());
                notifyUpdateSuccess(onReservationUpdateListener);
                return null;
            }, errorType -> {
                notifyUpdateFailed(onReservationUpdateListener, errorType);
                return null;
            });
            return false;
        });
    }

    @Override
    public void checkIn(final ReservationParameters reservationParameters, final OnCheckInListener onCheckInListener) {
        Log.i(TAG, "INFO_CALL_CHECKIN Reservation: " + mData.id());

        // Get transaction ID and start polling transaction
        final Request<Transaction> transactionIdReq = Reservation.startCheckInAsynch(mData, reservationParameters);
        transactionIdReq.withErrorListener(t -> {
            notifyCheckInFailed(onCheckInListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transaction -> {
            pollForReservationTransactionResult(1, transaction, arg -> {
                notifyCheckInSuccess(onCheckInListener);
                return null;
            }, errorType -> {
                notifyCheckInFailed(onCheckInListener, errorType);
                return null;
            });
            return false;
        });
    }

    @Override
    public void checkOut(final ReservationParameters reservationParameters, final OnCheckOutListener onCheckOutListener) {
        Log.i(TAG, "INFO_CALL_CHECKOUT Reservation: " + mData.id());

        // Get transaction ID and start polling transaction
        final Request<Transaction> transactionIdReq = Reservation.startCheckOutAsynch(mData, reservationParameters);
        transactionIdReq.withErrorListener(t -> {
            notifyCheckOutFailed(onCheckOutListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transaction -> {
            pollForReservationTransactionResult(1, transaction, arg -> {
                notifyCheckOutSuccess(onCheckOutListener);
                return null;
            }, errorType -> {
                notifyCheckOutFailed(onCheckOutListener, errorType);
                return null;
            });
            return false;
        });
    }

    @Override
    public void claimKey(final String deviceIdentifier, final OnReservationKeyClaimListener onReservationKeyClaimListener) {
        Log.i(TAG, "INFO_CALL_CLAIM_RESERVATION Reservation: " + mData.id());

        // Get transaction ID and start polling transaction
        final Request<Transaction> transactionIdReq = Reservation.startClaimKeyAsynch(mData, deviceIdentifier);
        transactionIdReq.withErrorListener(t -> {
            notifyClaimKeyFailed(onReservationKeyClaimListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transaction -> {
            pollForReservationTransactionResult(1, transaction, arg -> {
                notifyClaimKeySuccess(onReservationKeyClaimListener);
                return null;
            }, errorType -> {
                notifyClaimKeyFailed(onReservationKeyClaimListener, errorType);
                return null;
            });
            return false;
        });
    }

    @Override
    public void fetchAvailableRooms(final OnFetchAvailableRoomsListener onFetchAvailableRoomsListener) {
        Log.i(TAG, "INFO_CALL_FETCH_AVAILABLE_ROOMS Reservation: " + mData.id());

        // Get transaction ID and start polling transaction
        final Request<Transaction> transactionIdReq = Reservation.startFetchAvailableRoomsAsynch(mData);
        transactionIdReq.withErrorListener(t -> {
            notifyFetchAvailableRoomsFailed(onFetchAvailableRoomsListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transaction -> {
            // The rooms array of the final response arrives here wrapped by Arrays.asList, as a
            // fixed-size list.
            pollForFetchAvailableRoomsResult(1, transaction, roomList -> {
                notifyFetchAvailableRoomsSuccess(onFetchAvailableRoomsListener, roomList);
                return null;
            }, errorType -> {
                notifyFetchAvailableRoomsFailed(onFetchAvailableRoomsListener, errorType);
                return null;
            });
            return false;
        });
    }

    @Override
    public void fetchCurrent(final OnReservationFetchListener onReservationFetchListener) {
        Log.i(TAG, "INFO_CALL_FETCH_PROPERTIES_ON_RESERVATION Reservation: " + mData.id());

        // Get transaction ID and start polling transaction
        Request<Transaction> transactionIdReq = Reservation.startFetchReservationAsynch(mData.id());
        transactionIdReq.withErrorListener(t -> {
            notifyFetchReservationFailed(onReservationFetchListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transaction -> {
            pollForReservationTransactionResult(1, transaction, arg -> {
                notifyFetchReservationSuccess(onReservationFetchListener);
                return null;
            }, errorType -> {
                notifyFetchReservationFailed(onReservationFetchListener, errorType);
                return null;
            });
            return false;
        });
    }

    @Override
    public void fetchDepositInfo(final CachePolicy cachePolicy, final OnFetchDepositInfoListener onFetchDepositInfoListener) {
        fetchFolio(cachePolicy, new OnFetchFolioListener() {
            @Override
            public void onFetchFolioFailed(final ErrorType error) {
                notifyFetchDepositInfoFailed(onFetchDepositInfoListener, error);
            }

            @Override
            public void onFetchFolioFinished(final Folio folio) {
                // The cast requires the folio to be a Reservation.Folio, which is also a
                // DepositInfo. A folio of any other Folio implementation would throw
                // ClassCastException here.
                notifyFetchDepositInfoSuccess(onFetchDepositInfoListener, (Reservation.Folio) folio);
            }
        });
    }

    @Override
    public void fetchFolio(final CachePolicy cachePolicy, final OnFetchFolioListener onFetchFolioListener) {
        Log.i(TAG, "INFO_CALL_FETCH_FOLIO_ON_RESERVATION Reservation: " + mData.id());

        // NETWORK_ONLY sends a network failure straight to the caller's listener, without trying
        // the cache.
        if (cachePolicy == CachePolicy.NETWORK_ONLY) {
            fetchFolioFromNetwork(onFetchFolioListener);
        } else if (cachePolicy == CachePolicy.NETWORK_ELSE_CACHED) {
            // NETWORK_ELSE_CACHED wraps the caller's listener. A network failure is logged through
            // notifyFetchFolioFailed on this wrapper, and then the cache is tried. If the cache
            // also misses, the caller receives the cache's UKNOWN_ERROR rather than the network
            // error.
            fetchFolioFromNetwork(new OnFetchFolioListener() {
                @Override
                public void onFetchFolioFailed(ErrorType error) {
                    fetchFolioFromCache(onFetchFolioListener, errorType -> {
                        notifyFetchFolioFailed(onFetchFolioListener, errorType);
                        return null;
                    });
                }

                @Override
                public void onFetchFolioFinished(Folio folio) {
                    notifyFetchFolioSuccess(onFetchFolioListener, folio);
                }
            });
        } else if (cachePolicy == CachePolicy.CACHED_ELSE_NETWORKED) {
            // CACHED_ELSE_NETWORKED delivers a cache hit at once and synchronously. On a miss, the
            // network fetch reports to the caller's listener directly.
            fetchFolioFromCache(onFetchFolioListener, errorType -> {
                fetchFolioFromNetwork(onFetchFolioListener);
                return null;
            });
        } else if (cachePolicy == CachePolicy.CACHED_ONLY) {
            // CACHED_ONLY never touches the network, and a miss is reported as UKNOWN_ERROR.
            fetchFolioFromCache(onFetchFolioListener, errorType -> {
                notifyFetchFolioFailed(onFetchFolioListener, errorType);
                return null;
            });
        }
    }

    @Override
    public void fetchProperties(final CachePolicy cachePolicy, final OnFetchPropertiesListener onFetchPropertiesListener) {
        Log.i(TAG, "INFO_CALL_FETCH_PROPERTIES_ON_RESERVATION Reservation: " + mData.id());

        fetchCurrent(new OnReservationFetchListener() {
            @Override
            public void onReservationFetchFailed(final ErrorType error) {
                notifyFetchPropertiesFailed(onFetchPropertiesListener, error);
            }

            @Override
            public void onReservationFetched() {
                notifyFetchPropertiesSuccess(onFetchPropertiesListener, mData.properties());
            }
        });
    }

    @Override
    public void fetchRoomState(final OnFetchRoomStateListener onFetchRoomStateListener) {
        Log.i(TAG, "INFO_CALL_FETCH_ROOM_STATE Reservation: " + mData.id());

        // Get transaction ID and start polling transaction
        Request<Transaction> transactionIdReq = Reservation.startFetchRoomStateAsynch(mData);
        transactionIdReq.withErrorListener(t -> {
            notifyFetchRoomStateFailed(onFetchRoomStateListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transaction -> {
            pollForFetchRoomStateResult(1, transaction, roomState -> {
                notifyFetchRoomStateSuccess(onFetchRoomStateListener, roomState);
                return null;
            }, errorType -> {
                notifyFetchRoomStateFailed(onFetchRoomStateListener, errorType);
                return null;
            });
            return false;
        });
    }

    @Override
    public List<Guest> getAdditionalGuests() {
        final List<Guest> additionalGuests = new ArrayList<>(0);
        Collections.addAll(additionalGuests, mData.getAdditionalGuests());
        return additionalGuests;
    }

    @Override
    public String getAssignedRoomId() {
        return mData.preferredRoomNumber();
    }

    @Override
    public Date getCheckinAt() {
        return mData.checkInAt();
    }

    @Override
    public Date getCheckoutAt() {
        return mData.checkOutAt();
    }

    @Override
    public Date getCreatedAt() {
        return mData.createdAt();
    }

    @Override
    public String getDoorZuid() {
        final String[] doorZuids = mData.getLinkedValues(Reservation.LinkType.DOOR);
        if (doorZuids == null || doorZuids.length < 1) {
            return null;
        }

        return doorZuids[0];
    }

    @Override
    public Date getEstimatedArrivalAt() {
        return mData.estimatedArrivalAt();
    }

    @Override
    public Guest getGuest() {
        return mData.guest();
    }

    @Override
    public com.dortanex.zdk.Key getKey() {
        return Reservation.getKey(mData);
    }

    @Override
    public List<String> getLinkedOffers() {
        if (mData.mainOffer() != null) {
            return Arrays.asList(mData.mainOffer().linkedOfferIds());
        }
        return Collections.emptyList();
    }

    @Override
    public String getNotes() {
        return mData.note();
    }

    @Override
    public int getNumberOfAdults() {
        return mData.numberOfAdults();
    }

    @Override
    public int getNumberOfChildren() {
        return mData.numberOfChildren();
    }

    @Override
    public String getPMSReference() {
        return mData.reference(PMS_REFERENCE_KEY);
    }

    @Override
    public Date getPmsCreatedAt() {
        return mData.pmsCreatedAt();
    }

    @Override
    public Map<String, String> getProperties() {
        return mData.properties();
    }

    @Override
    public Map<String, String> getReferences() {
        return mData.references();
    }

    @Override
    public ReservationState getReservationState() {
        return ReservationState.valueOf(mData.state().name());
    }

    @Override
    public RoomInfo getRoomInfo() {
        return new ZDKRoomInfo(mData.mainOffer());
    }

    @Override
    public String getRoomUnitId() {
        return mData.roomUnitId();
    }

    @Override
    public com.dortanex.zdk.Site getSite() {
        return HelperLocator.storage().get(String.format("/v3/sites/%s", mData.siteId()), Site.Data.class);
    }

    @Override
    public Date getUpdatedAt() {
        return mData.updatedAt();
    }

    @Override
    public String getZuid() {
        return mData.id();
    }

    @Override
    public boolean hasRoomAssigned() {
        return !Utils.isEmpty(mData.preferredRoomNumber());
    }

    @Override
    public Boolean isBreakfastIncluded() {
        return mData.isBreakfastIncluded();
    }

    @Override
    public Boolean isSoftCheckin() {
        return mData.isSoftCheckin();
    }

    @Override
    public void makePayment(final String paymentId, final OnReservationUpdateListener onReservationUpdateListener) {
        // Start the payment and poll its result
        Request<Reservation.Payment> paymentRequest = Reservation.startMakePaymentAsynch(paymentId);
        paymentRequest.withErrorListener(e -> {
            notifyUpdateFailed(onReservationUpdateListener, getErrorTypeFromThrowable(e));
            return false;
        }).withSuccessListener(payment -> {

            // This success path carries no payment object. The listener learns only that the
            // payment reached its completed state.
            pollForMakePaymentResult(1, paymentId, arg -> {
                notifyUpdateSuccess(onReservationUpdateListener);
                return null;
            }, errorType -> {
                notifyUpdateFailed(onReservationUpdateListener, errorType);
                return null;
            });
            return false;
        });
    }

    @Override
    public void registerDepositPayment(long payAmount, String currency, final OnReservationPaymentRegisterListener onReservationPaymentRegisterListener) {
        registerDepositPayment(payAmount, currency, new HashMap(), onReservationPaymentRegisterListener);
    }

    @Override
    @Deprecated
    public void registerPayment(final List<PaymentWindow> paymentWindow, final String currency, final OnReservationPaymentRegisterListener onReservationPaymentRegisterListener) {
        // Defaults the payment type to PAY and the signature parameters to an empty map, then
        // follows the non-deposit path.
        registerPayment(PaymentType.PAY, paymentWindow, currency, new HashMap(), onReservationPaymentRegisterListener);
    }

    @Override
    public void registerSignature(final Bitmap bitmap, final OnSignatureRegisterListener onSignatureRegisterListener) {
        Log.i(TAG, "INFO_CALL_UPLOAD_SIGNATURE");

        final ByteArrayOutputStream byteArrayOs = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOs);

        String signatureValueString = Base64.encodeToString(byteArrayOs.toByteArray(), Base64.DEFAULT);

        Reservation.registerSignature(mData, signatureValueString).withErrorListener(e -> {
            notifyRegisterSignatureFailed(onSignatureRegisterListener, getErrorTypeFromThrowable(e));
            return false;
        }).withSuccessListener(signatureAccepted -> {
            notifyRegisterSignatureSuccess(onSignatureRegisterListener);
            return false;
        });
    }

    /**
     * Not part of the interface. Replaces the main offer on the held record, which getRoomInfo and
     * getLinkedOffers read. The next updateReservation swap replaces the whole record, so this
     * change lasts only until then.
     */
    public void setRoomInfo(final Offer.Data offerData) {
        mData.setMainOffer(offerData);
    }

    @Override
    public void share(String email, OnReservationShareListener onReservationShareListener) {
        Log.i(TAG, "INFO_CALL_SHARE_RESERVATION Reservation: " + mData.id());

        Reservation.share(mData, email).withErrorListener(t -> {
            notifyShareFailed(onReservationShareListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transaction -> {
            notifyShareSuccess(onReservationShareListener);
            return false;
        });
    }

    @Override
    public void unassignRoom(final OnReservationUpdateListener onReservationUpdateListener) {
        Log.i(TAG, "INFO_CALL_UNASSIGN_ROOM Reservation: " + mData.id());

        // Get transaction ID and start polling transaction
        Request<Transaction> transactionIdReq = Reservation.startUnAssignRoomAsynch(mData, mData.preferredRoomNumber());
        transactionIdReq.withErrorListener(t -> {
            notifyUpdateFailed(onReservationUpdateListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transaction -> {

            pollForReservationTransactionResult(1, transaction, arg -> {
                Log.i(TAG, "INFO_DID_UNASSIGN_ROOM Reservation: " + mData.id());
                notifyUpdateSuccess(onReservationUpdateListener);
                return null;
            }, errorType -> {
                notifyUpdateFailed(onReservationUpdateListener, errorType);
                return null;
            });
            return false;
        });
    }

    @Override
    public void updateAllGuests(List<Guest> guestList, OnReservationGuestUpdateListener onReservationGuestUpdateListener) {
        // A one-element list has no additional guests to pair, so the single-profile update is
        // used instead.
        if (guestList.size() == 1) {
            updateGuest(guestList.get(0), onReservationGuestUpdateListener);
            return;
        }

        Log.i(TAG, "INFO_CALL_UPDATE_ALL_GUESTS Reservation: " + mData.id());

        Map<String, String> guestProperties = guestList.get(0).getProperties();
        // Properties are set on the held Guest objects before any request is sent, so they stay
        // changed locally even if the request or the poll later fails.
        mData.guest().setProperties(guestProperties);

        // Only the additional guests that found a partner go into this list. The main guest's
        // changes travel inside mData.
        List<Reservation.Guest> finalGuestList = new ArrayList<>();
        for (int i = 1; i < guestList.size(); i++) {
            if (mData.getAdditionalGuests().length > (i - 1)) {
                Reservation.Guest guest = mData.getAdditionalGuests()[i - 1];
                Map<String, String> properties = guestList.get(i).getProperties();
                guest.setProperties(properties);
                finalGuestList.add(guest);
            }
        }

        Request<Transaction> transactionIdReq =
                Reservation.startUpdateAllProfilesAsynch(mData, finalGuestList);
        transactionIdReq.withErrorListener(t -> {
            notifyUpdateGuestFailed(onReservationGuestUpdateListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transaction -> {
            pollForReservationTransactionResult(1, transaction, arg -> {
                Log.i(TAG, "INFO_DID_UPDATE_ALL_GUESTS Reservation: " + mData.id());
                notifyUpdateGuestSuccess(onReservationGuestUpdateListener);
                return null;
            }, errorType -> {
                notifyUpdateGuestFailed(onReservationGuestUpdateListener, errorType);
                return null;
            });
            return false;
        });
    }

    @Override
    public void updateGuest(Guest guest, OnReservationGuestUpdateListener onReservationGuestUpdateListener) {
        Log.i(TAG, "INFO_CALL_UPDATE_GUEST Reservation: " + mData.id());

        Map<String, String> guestProperties = guest.getProperties();
        mData.guest().setProperties(guestProperties);

        // Get transaction ID and start polling transaction
        Request<Transaction> transactionIdReq = Reservation.startUpdateProfilesAsynch(mData);
        transactionIdReq.withErrorListener(t -> {
            notifyUpdateGuestFailed(onReservationGuestUpdateListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transaction -> {
            pollForReservationTransactionResult(1, transaction, arg -> {
                Log.i(TAG, "INFO_DID_UPDATE_GUEST Reservation: " + mData.id());
                notifyUpdateGuestSuccess(onReservationGuestUpdateListener);
                return null;
            }, errorType -> {
                notifyUpdateGuestFailed(onReservationGuestUpdateListener, errorType);
                return null;
            });
            return false;
        });
    }

    @Override
    public void registerDepositPayment(long payAmount, String currency,
                                       Map<String, String> signatureParams,
                                       final OnReservationPaymentRegisterListener onReservationPaymentRegisterListener) {
        List<PaymentWindow> paymentWindows
                = Collections.singletonList(new PaymentWindow(0, payAmount));
        registerPayment(PaymentType.PAY, paymentWindows, currency, signatureParams, true, onReservationPaymentRegisterListener);
    }

    @Override
    @Deprecated
    public void registerPayment(final List<PaymentWindow> paymentWindow,
                                final String currency, final Map<String, String> signatureParams,
                                final OnReservationPaymentRegisterListener onReservationPaymentRegisterListener) {
        registerPayment(PaymentType.PAY, paymentWindow, currency, signatureParams, false, onReservationPaymentRegisterListener);
    }

    @Override
    public void registerPayment(PaymentType paymentType, final List<PaymentWindow> paymentWindow,
                                final String currency, final OnReservationPaymentRegisterListener onReservationPaymentRegisterListener) {
        registerPayment(paymentType, paymentWindow, currency, new HashMap<>(), onReservationPaymentRegisterListener);
    }

    @Override
    public void registerPayment(PaymentType paymentType, final List<PaymentWindow> paymentWindow,
                                final String currency, final Map<String, String> signatureParams,
                                final OnReservationPaymentRegisterListener onReservationPaymentRegisterListener) {
        // Non-deposit path: the deposit flag is false for this overload and every overload that
        // delegates to it.
        registerPayment(paymentType, paymentWindow, currency, signatureParams, false, onReservationPaymentRegisterListener);
    }

    /**
     * Starts registering a payment and polls its result. isDeposit is true only for deposit payments.
     */
    private void registerPayment(PaymentType paymentType, final List<PaymentWindow> paymentWindow,
                                 final String currency, Map<String, String> signatureParams,
                                 boolean isDeposit,
                                 final OnReservationPaymentRegisterListener onReservationPaymentRegisterListener) {
        // Get transaction ID and start polling transaction
        Request<String> transactionIdReq = Reservation.startRegisterPaymentAsynch(paymentType, mData, paymentWindow, signatureParams, currency, isDeposit);

        // Unlike the reservation transactions, the start request returns a plain String id.
        // Polling then uses the payment checker's status strings rather than an info block.
        transactionIdReq.withErrorListener(t -> {
            notifyRegisterPaymentFailed(onReservationPaymentRegisterListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transactionId -> {
            // On success, the Payment read from the final poll response is handed to the listener.
            // The held record is not replaced.
            pollForRegisterPaymentResult(1, transactionId, payment -> {
                notifyRegisterPaymentSuccess(onReservationPaymentRegisterListener, payment);
                return null;
            }, errorType -> {
                //return with error
                notifyRegisterPaymentFailed(onReservationPaymentRegisterListener, errorType);
                return null;
            });
            return false;
        });

    }

    /**
     * Runs synchronously, so the listener or onError is called before this method returns. A
     * missing entry is reported as UKNOWN_ERROR through onError, which lets each caller choose
     * whether to fail or fall back to the network.
     */
    private void fetchFolioFromCache(final OnFetchFolioListener onFetchFolioListener, final Function<ErrorType, Void> onError) {
        final Folio folio = HelperLocator.storage().get(String.format(STORAGE_KEY_FOLIO, mData.id()), Reservation.Folio.class);
        if (folio != null) {
            notifyFetchFolioSuccess(onFetchFolioListener, folio);
        } else {
            onError.apply(ZDKErrorType.UKNOWN_ERROR);
        }
    }

    /**
     * Writes the folio to the cache only after a successful poll, so a failed fetch leaves the
     * previously cached folio in place.
     */
    private void fetchFolioFromNetwork(final OnFetchFolioListener onFetchFolioListener) {
        // Get transaction ID and start polling transaction
        Request<Transaction> transactionIdReq = Reservation.startFetchFolioAsynch(mData);
        transactionIdReq.withErrorListener(t -> {
            notifyFetchFolioFailed(onFetchFolioListener, getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transaction -> {
            pollForFetchFolioResult(1, transaction, folio -> {
                // The saved value is mData.folio() from the record just swapped in, the same
                // object that pollForFetchFolioResult passed in as folio.
                String storageKey = String.format(STORAGE_KEY_FOLIO, mData.id());
                HelperLocator.storage().save(storageKey, mData.folio());
                notifyFetchFolioSuccess(onFetchFolioListener, folio);
                return null;
            }, errorType -> {
                notifyFetchFolioFailed(onFetchFolioListener, errorType);
                return null;
            });
            return false;
        });
    }

    /**
     * The order of the checks matters. IO failures, also wrapped in a DortanexException by the
     * network client, become CONNECTION_ERROR, DortanexException keeps
     * its server error code and display message, and anything else, including null, becomes
     * UKNOWN_ERROR.
     */
    private ErrorType getErrorTypeFromThrowable(final Throwable t) {
        // && binds tighter than ||, so this reads as "an IOException, or a non-null throwable
        // whose cause is an IOException". The null check guards only the getCause call.
        if (t instanceof IOException || t != null && t.getCause() instanceof IOException) {
            return ZDKErrorType.CONNECTION_ERROR;
        }

        if (t instanceof DortanexException) {
            final DortanexException dortanexException = (DortanexException) t;
            // registerError builds an ErrorType from the server's error code and display message,
            // so listeners see the server's own text.
            return ZDKErrorType.registerError(dortanexException.getErrorCode(), dortanexException.getDisplayMessage());
        }

        return ZDKErrorType.UKNOWN_ERROR;
    }

    /**
     * Each comparison calls equals on the constant, so a null state falls through to DIRTY without
     * throwing an exception.
     */
    private static RoomState getRoomStateFromValue(final String state) {
        if (ROOM_STATE_DIRTY.equals(state)) {
            return RoomState.DIRTY;
        } else if (ROOM_STATE_CLEAN.equals(state)) {
            return RoomState.CLEAN;
        } else if (ROOM_STATE_INSPECTED.equals(state)) {
            return RoomState.INSPECTED;
        } else {
            return RoomState.DIRTY;
        }
    }

    /**
     * Each notify helper skips a null listener, so callers may pass null when they do not need a
     * callback. The failure helpers also log the error type with the reservation id at error
     * level.
     */
    private void notifyCheckInFailed(final OnCheckInListener onCheckInListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onCheckInListener != null) {
            onCheckInListener.onCheckInFailed(errorType);
        }
    }

    private void notifyCheckInSuccess(final OnCheckInListener onCheckInListener) {
        Log.i(TAG, "INFO_DID_CHECKIN Reservation: " + mData.id());
        if (onCheckInListener != null) {
            onCheckInListener.onCheckIn();
        }
    }

    private void notifyCheckOutFailed(final OnCheckOutListener onCheckOutListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onCheckOutListener != null) {
            onCheckOutListener.onCheckOutFailed(errorType);
        }
    }

    private void notifyCheckOutSuccess(final OnCheckOutListener onCheckOutListener) {
        Log.i(TAG, "INFO_DID_CHECKOUT Reservation: " + mData.id());
        if (onCheckOutListener != null) {
            onCheckOutListener.onCheckOut();
        }
    }

    private void notifyClaimKeyFailed(final OnReservationKeyClaimListener onReservationKeyClaimListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onReservationKeyClaimListener != null) {
            onReservationKeyClaimListener.onReservationKeyClaimFailed(errorType);
        }
    }

    private void notifyClaimKeySuccess(final OnReservationKeyClaimListener onReservationKeyClaimListener) {
        Log.i(TAG, "INFO_DID_CLAIM_RESERVATION Reservation: " + mData.id());
        if (onReservationKeyClaimListener != null) {
            onReservationKeyClaimListener.onReservationKeyClaimed();
        }
    }

    private void notifyFetchAvailableRoomsFailed(final OnFetchAvailableRoomsListener onFetchAvailableRoomsListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onFetchAvailableRoomsListener != null) {
            onFetchAvailableRoomsListener.onFetchAvailableRoomsFailed(errorType);
        }
    }

    private void notifyFetchAvailableRoomsSuccess(final OnFetchAvailableRoomsListener onFetchAvailableRoomsListener, final List<Room> availableRooms) {
        Log.i(TAG, "INFO_DID_FETCH_AVAILABLE_ROOMS Reservation: " + mData.id());
        if (onFetchAvailableRoomsListener != null) {
            onFetchAvailableRoomsListener.onFetchAvailableRoomsFinished(availableRooms);
        }
    }

    private void notifyFetchDepositInfoFailed(final OnFetchDepositInfoListener onFetchDepositInfoListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onFetchDepositInfoListener != null) {
            onFetchDepositInfoListener.onFetchDepositInfoFailed(errorType);
        }
    }

    private void notifyFetchDepositInfoSuccess(final OnFetchDepositInfoListener onFetchDepositInfoListener, final DepositInfo depositInfo) {
        Log.i(TAG, "INFO_DID_FETCH_FOLIO_ON_RESERVATIONDepositInfo Reservation: " + mData.id());
        if (onFetchDepositInfoListener != null) {
            onFetchDepositInfoListener.onFetchDepositInfoFinished(depositInfo);
        }
    }

    private void notifyFetchFolioFailed(final OnFetchFolioListener onFetchFolioListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onFetchFolioListener != null) {
            onFetchFolioListener.onFetchFolioFailed(errorType);
        }
    }

    private void notifyFetchFolioSuccess(final OnFetchFolioListener onFetchFolioListener, final Folio folio) {
        Log.i(TAG, "INFO_DID_FETCH_FOLIO_ON_RESERVATION Reservation: " + mData.id());
        if (onFetchFolioListener != null) {
            onFetchFolioListener.onFetchFolioFinished(folio);
        }
    }

    private void notifyFetchPropertiesFailed(final OnFetchPropertiesListener onFetchPropertiesListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onFetchPropertiesListener != null) {
            onFetchPropertiesListener.onFetchPropertiesFailed(errorType);
        }
    }

    private void notifyFetchPropertiesSuccess(final OnFetchPropertiesListener onFetchPropertiesListener, final Map<String, String> properties) {
        Log.i(TAG, "INFO_DID_FETCH_PROPERTIES_ON_RESERVATION Reservation: " + mData.id());
        if (onFetchPropertiesListener != null) {
            onFetchPropertiesListener.onFetchPropertiesFinished(properties);
        }
    }

    private void notifyFetchReservationFailed(final OnReservationFetchListener onReservationFetchListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onReservationFetchListener != null) {
            onReservationFetchListener.onReservationFetchFailed(errorType);
        }
    }

    private void notifyFetchReservationSuccess(final OnReservationFetchListener onReservationFetchListener) {
        Log.i(TAG, "INFO_DID_FETCH_CURRENT_RESERVATION Reservation: " + mData.id());
        if (onReservationFetchListener != null) {
            onReservationFetchListener.onReservationFetched();
        }
    }

    private void notifyFetchRoomStateFailed(final OnFetchRoomStateListener onFetchRoomStateListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onFetchRoomStateListener != null) {
            onFetchRoomStateListener.onFetchRoomStateFailed(errorType);
        }
    }

    private void notifyFetchRoomStateSuccess(final OnFetchRoomStateListener onFetchRoomStateListener, final RoomState roomState) {
        Log.i(TAG, "INFO_DID_FETCH_ROOM_STATE Reservation: " + mData.id());
        if (onFetchRoomStateListener != null) {
            onFetchRoomStateListener.onFetchRoomStateFinished(roomState);
        }
    }

    private void notifyRegisterPaymentFailed(final OnReservationPaymentRegisterListener onReservationPaymentRegisterListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onReservationPaymentRegisterListener != null) {
            onReservationPaymentRegisterListener.onReservationPaymentRegisterFailed(errorType);
        }
    }

    /**
     * Writes no log line. A registered payment is reported only through the listener.
     */
    private void notifyRegisterPaymentSuccess(final OnReservationPaymentRegisterListener onReservationPaymentRegisterListener,
                                              final Payment payment) {
        if (onReservationPaymentRegisterListener != null) {
            onReservationPaymentRegisterListener.onReservationPaymentRegistered(payment);
        }
    }

    private void notifyRegisterSignatureFailed(final OnSignatureRegisterListener onSignatureRegisterListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onSignatureRegisterListener != null) {
            onSignatureRegisterListener.onSignatureRegisterFailed(errorType);
        }
    }

    private void notifyRegisterSignatureSuccess(final OnSignatureRegisterListener onSignatureRegisterListener) {
        Log.i(TAG, "INFO_DID_UPLOAD_SIGNATURE Reservation: " + mData.id());
        if (onSignatureRegisterListener != null) {
            onSignatureRegisterListener.onSignatureRegistered();
        }
    }

    private void notifyShareFailed(final OnReservationShareListener onReservationShareListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onReservationShareListener != null) {
            onReservationShareListener.onReservationSharedFailed(errorType);
        }
    }

    private void notifyShareSuccess(final OnReservationShareListener onReservationShareListener) {
        Log.i(TAG, "INFO_DID_SHARE_RESERVATION Reservation: " + mData.id());
        if (onReservationShareListener != null) {
            onReservationShareListener.onReservationShared();
        }
    }

    private void notifyUpdateFailed(final OnReservationUpdateListener onReservationUpdateListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onReservationUpdateListener != null) {
            onReservationUpdateListener.onReservationUpdateFailed(errorType);
        }
    }

    private void notifyUpdateGuestFailed(final OnReservationGuestUpdateListener onReservationGuestUpdateListener, final ErrorType errorType) {
        Log.e(TAG, LogConstants.errorTypeString(errorType) + " Reservation: " + mData.id());
        if (onReservationGuestUpdateListener != null) {
            onReservationGuestUpdateListener.onReservationGuestUpdateFailed(errorType);
        }
    }

    /**
     * Writes no log line. updateGuest and updateAllGuests log their own success line before
     * calling this helper.
     */
    private void notifyUpdateGuestSuccess(final OnReservationGuestUpdateListener onReservationGuestUpdateListener) {
        if (onReservationGuestUpdateListener != null) {
            onReservationGuestUpdateListener.onReservationGuestUpdated();
        }
    }

    /**
     * Writes no log line. assignRoom and unassignRoom log their own success line before calling
     * this helper, while makePayment logs none.
     */
    private void notifyUpdateSuccess(final OnReservationUpdateListener onReservationUpdateListener) {
        if (onReservationUpdateListener != null) {
            onReservationUpdateListener.onReservationUpdated();
        }
    }

    /**
     * Each call either times out or posts one delayed check. The next call is made only from
     * inside a successful check, so one chain never has two checks queued. For example, if every
     * response has isDone false, checks run at attempts 1 to 40 and attempt 41 reports
     * TIME_OUT_ERROR.
     */
    private void pollForFetchAvailableRoomsResult(final int attempt, final Transaction transaction,
                                                  final Function<List<Room>, Void> onSuccess,
                                                  final Function<ErrorType, Void> onFail) {
        // registerError is given the TIME_OUT_ERROR name as its code, with a message specific to
        // this poll, so a timeout can be told apart from a server failure.
        if (attempt > MAX_POLL_ATTEMPTS) {
            pollHandler.removeCallbacksAndMessages(transaction);
            onFail.apply(ZDKErrorType.registerError(ZDKErrorType.TIME_OUT_ERROR.name(), "Reached maximum fetch available " +
                    "rooms poll attempts."));
            return;
        }

        // Tagging the post with the transaction lets the removeCallbacksAndMessages(transaction)
        // calls below clear only this chain's queued checks.
        HandlerCompat.postDelayed(pollHandler, () -> Reservation.checkFetchAvailableRoomsResponse(transaction).fromNetwork().withErrorListener(t -> {
            pollHandler.removeCallbacksAndMessages(transaction);
            onFail.apply(getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(fetchAvailableRoomsTransactionResponseBody -> {
            // isDone is checked before isSuccess. A transaction that finished but failed passes
            // the server's code and message to onFail, while an unfinished one simply schedules
            // the next attempt.
            if (!fetchAvailableRoomsTransactionResponseBody.info().isDone()) {
                pollForFetchAvailableRoomsResult(attempt + 1, transaction, onSuccess, onFail);
            } else if (fetchAvailableRoomsTransactionResponseBody.info().isSuccess()) {
                pollHandler.removeCallbacksAndMessages(transaction);
                onSuccess.apply(Arrays.asList(fetchAvailableRoomsTransactionResponseBody.rooms()));
            } else {
                pollHandler.removeCallbacksAndMessages(transaction);
                onFail.apply(ZDKErrorType.registerError(fetchAvailableRoomsTransactionResponseBody.info().getCode(),
                        fetchAvailableRoomsTransactionResponseBody.info().getMessage()));
            }
            return false;
        }), transaction, POLL_INTERVAL_MS);
    }

    /**
     * Follows the same steps as pollForReservationTransactionResult, but on success it hands back
     * the folio of the swapped-in record instead of null.
     */
    private void pollForFetchFolioResult(final int attempt, final Transaction transaction,
                                         final Function<Folio, Void> onSuccess,
                                         final Function<ErrorType, Void> onFail) {
        if (attempt > MAX_POLL_ATTEMPTS) {
            pollHandler.removeCallbacksAndMessages(transaction);
            onFail.apply(ZDKErrorType.registerError(ZDKErrorType.TIME_OUT_ERROR.name(), "Reached maximum fetch folio " +
                    "poll attempts."));
            return;
        }

        HandlerCompat.postDelayed(pollHandler, () -> Reservation.checkAsynchTransactionResponse(transaction).fromNetwork().withErrorListener(t -> {
            pollHandler.removeCallbacksAndMessages(transaction);
            onFail.apply(getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(trxResponse -> {
            if (!trxResponse.info().isDone()) {
                pollForFetchFolioResult(attempt + 1, transaction, onSuccess, onFail);
            } else if (trxResponse.info().isSuccess()) {
                // The record swap must come before onSuccess, because the folio passed on is read
                // from the new mData.
                updateReservation(trxResponse);
                pollHandler.removeCallbacksAndMessages(transaction);
                onSuccess.apply(mData.folio());
            } else {
                pollHandler.removeCallbacksAndMessages(transaction);
                onFail.apply(ZDKErrorType.registerError(trxResponse.info().getCode(),
                        trxResponse.info().getMessage()));
            }
            return false;
        }), transaction, POLL_INTERVAL_MS);
    }

    /**
     * Same polling scheme for room state. The raw state string is mapped through
     * getRoomStateFromValue before it reaches onSuccess.
     */
    private void pollForFetchRoomStateResult(final int attempt, final Transaction transaction,
                                             final Function<RoomState, Void> onSuccess,
                                             final Function<ErrorType, Void> onFail) {
        if (attempt > MAX_POLL_ATTEMPTS) {
            pollHandler.removeCallbacksAndMessages(transaction);
            onFail.apply(ZDKErrorType.registerError(ZDKErrorType.TIME_OUT_ERROR.name(), "Reached maximum fetch room state " +
                    "poll attempts."));
            return;
        }
        HandlerCompat.postDelayed(pollHandler, () -> Reservation.checkFetchRoomStateResponse(transaction).fromNetwork().withErrorListener(t -> {
            pollHandler.removeCallbacksAndMessages(transaction);
            onFail.apply(getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(fetchRoomStateTransactionResponseBody -> {
            if (!fetchRoomStateTransactionResponseBody.info().isDone()) {
                pollForFetchRoomStateResult(attempt + 1, transaction, onSuccess, onFail);
            } else if (fetchRoomStateTransactionResponseBody.info().isSuccess()) {
                pollHandler.removeCallbacksAndMessages(transaction);
                // Unknown or missing state strings arrive at the listener as DIRTY.
                onSuccess.apply(getRoomStateFromValue(fetchRoomStateTransactionResponseBody.roomState()));
            } else {
                pollHandler.removeCallbacksAndMessages(transaction);
                onFail.apply(ZDKErrorType.registerError(fetchRoomStateTransactionResponseBody.info().getCode(),
                        fetchRoomStateTransactionResponseBody.info().getMessage()));
            }
            return false;
        }), transaction, POLL_INTERVAL_MS);
    }

    /**
     * Uses a different status model. Any operation status other than ONGOING ends the poll, and
     * only the PMS_PAYMENT_COMPLETE payment state counts as success.
     */
    private void pollForMakePaymentResult(final int attempt, final String transactionId,
                                          final Function<Void, Void> onSuccess,
                                          final Function<ErrorType, Void> onFail) {
        if (attempt > MAX_POLL_ATTEMPTS) {
            pollHandler.removeCallbacksAndMessages(transactionId);
            onFail.apply(ZDKErrorType.registerError(ZDKErrorType.TIME_OUT_ERROR.name(), "Reached maximum make payment poll attempts."));
            return;
        }

        HandlerCompat.postDelayed(pollHandler, () -> Reservation.checkMakePaymentResponse(transactionId).fromNetwork().withErrorListener(t -> {
            pollHandler.removeCallbacksAndMessages(transactionId);
            onFail.apply(getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(trxResponse -> {
            if ("ONGOING".equals(trxResponse.getOperationStatus())) {
                pollForMakePaymentResult(attempt + 1, transactionId, onSuccess, onFail);
            } else {
                pollHandler.removeCallbacksAndMessages(transactionId);
                if ("PMS_PAYMENT_COMPLETE".equals(trxResponse.getPaymentState())) {
                    onSuccess.apply(null);
                } else {
                    // Any other final payment state becomes UKNOWN_ERROR, and the response's own
                    // details are not passed on.
                    onFail.apply(ZDKErrorType.UKNOWN_ERROR);
                }
            }
            return false;
        }), transactionId, POLL_INTERVAL_MS);
    }

    private void pollForRegisterPaymentResult(final int attempt, final String transactionId,
                                              final Function<Payment, Void> onSuccess,
                                              final Function<ErrorType, Void> onFail) {
        if (attempt > MAX_POLL_ATTEMPTS) {
            pollHandler.removeCallbacksAndMessages(transactionId);
            onFail.apply(ZDKErrorType.registerError(ZDKErrorType.TIME_OUT_ERROR.name(), "Reached maximum register payment poll attempts."));
            return;
        }

        HandlerCompat.postDelayed(pollHandler, () -> Reservation.checkRegisterPaymentResponse(transactionId).fromNetwork().withErrorListener(t -> {
            pollHandler.removeCallbacksAndMessages(transactionId);
            onFail.apply(getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(trxResponse -> {
            if ("ONGOING".equals(trxResponse.getOperationStatus())) {
                pollForRegisterPaymentResult(attempt + 1, transactionId, onSuccess, onFail);
            } else {
                // The payment is read as soon as the operation is no longer ONGOING, but it is
                // handed on only when the state is REGISTER_SUCCEEDED.
                final Reservation.Payment payment = trxResponse.getPayment();
                pollHandler.removeCallbacksAndMessages(transactionId);
                if ("REGISTER_SUCCEEDED".equals(trxResponse.getPaymentState())) {
                    onSuccess.apply(payment);
                } else {
                    onFail.apply(ZDKErrorType.UKNOWN_ERROR);
                }
            }
            return false;
        }), transactionId, POLL_INTERVAL_MS);
    }

    /**
     * Polls the generic transaction status used by assignRoom, unassignRoom, checkIn, checkOut,
     * claimKey, fetchCurrent, updateGuest and updateAllGuests. onSuccess is raw-typed and receives
     * null; the real result is the record swap done just before it.
     */
    private void pollForReservationTransactionResult(final int attempt, final Transaction transaction,
                                                     final Function onSuccess,
                                                     final Function<ErrorType, Void> onFail) {
        if (attempt > MAX_POLL_ATTEMPTS) {
            // Clears only this poll's posts (their token is the transaction); polls of other
            // operations started on this same reservation object go on.
            pollHandler.removeCallbacksAndMessages(transaction);
            onFail.apply(ZDKErrorType.registerError(ZDKErrorType.TIME_OUT_ERROR.name(), "Reached maximum poll attempts."));
            return;
        }

        HandlerCompat.postDelayed(pollHandler, () -> Reservation.checkAsynchTransactionResponse(transaction).fromNetwork().withErrorListener(t -> {
            pollHandler.removeCallbacksAndMessages(transaction);
            onFail.apply(getErrorTypeFromThrowable(t));
            return false;
        }).withSuccessListener(transactionResponseBody -> {
            if (!transactionResponseBody.info().isDone()) {
                pollForReservationTransactionResult(attempt + 1, transaction, onSuccess, onFail);
            } else if (transactionResponseBody.info().isSuccess()) {
                // Swapping the record before onSuccess lets listeners read the updated state from
                // the getters inside their own callback.
                updateReservation(transactionResponseBody);
                pollHandler.removeCallbacksAndMessages(transaction);
                onSuccess.apply(null);
            } else {
                pollHandler.removeCallbacksAndMessages(transaction);
                onFail.apply(ZDKErrorType.registerError(transactionResponseBody.info().getCode(),
                        transactionResponseBody.info().getMessage()));
            }
            return false;
        }), transaction, POLL_INTERVAL_MS);
    }

    /**
     * Maps each cache policy to the matching Source request. Any value outside the four cases gets
     * network first with local-store fallback, the same as NETWORK_ELSE_CACHED.
     */
    @SuppressWarnings("unused")
    private Request<Reservation.Data> requestForCachePolicy(final Source<Reservation.Data> src, final CachePolicy cachePolicy) {
        switch (cachePolicy) {
            case CACHED_ELSE_NETWORKED:
                return src.fromLocalStoreFallbackToNetwork();
            case CACHED_ONLY:
                return src.fromLocalStore();
            case NETWORK_ELSE_CACHED:
                return src.fromNetworkFallbackToLocalStore();
            case NETWORK_ONLY:
                return src.fromNetwork();
            default:
                return src.fromNetworkFallbackToLocalStore();
        }
    }

    /**
     * Takes the first reservation in the response and ignores any others. When Utils.notEmpty
     * finds no reservations, mData is left unchanged and the caller still reports success.
     */
    private void updateReservation(
            final Reservation.AsyncReservationsTransactionResponseBody transactionResponseBody) {
        if (Utils.notEmpty(transactionResponseBody.reservations())) {
            mData = transactionResponseBody.reservations()[0];
        }
    }
}
