/*
 * Looks up an ACD channel by its sequence number by loading the organisation's channel list
 * through ACDChannelListInteractorImpl and blocking the calling thread until the asynchronous
 * callback arrives or 500 ms pass. The callback hands its list over through an AtomicReference and
 * releases a one-count latch.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.ACDChannel;
import com.belrazo.binder.model.interactor.ACDChannelListInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class MEPChannelUtil {
    public static ACDChannel findACDChannelBySequence(final long sequence) {
        ACDChannelListInteractorImpl acdChannelListInteractor = new ACDChannelListInteractorImpl();
        acdChannelListInteractor.init(MyProfileInteractorImpl.getInstance().getOrgId(), null);


        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<List<ACDChannel>> result = new AtomicReference<>();

        acdChannelListInteractor.retrieveChannels(new Interactor.Callback<List<ACDChannel>>() {
            @Override
            public void onCompleted(List<ACDChannel> acdChannels) {
                result.set(acdChannels);
                latch.countDown();
            }

            @Override
            public void onError(int errCode, String errMessage) {
                // An error stores an empty list, so a failed request and an unknown sequence both
                // end in a null return.
                result.set(new ArrayList<ACDChannel>());
                latch.countDown();
            }
        });

        try {
            // When the wait ends before either callback has run, result is still unset and the
            // method returns null.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        List<ACDChannel> channels = result.get();
        if (channels != null) {
            // The first channel with an equal sequence is returned.
            for (ACDChannel channel : channels) {
                if (channel.getSequence() == sequence) {
                    return channel;
                }
            }
        }
        return null;
    }
}
