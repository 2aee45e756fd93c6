package com.brivilix.android.digitalkey;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReservationsListActivityTest {

    @Test
    public void withoutLinkShowsNoReservation() {
        ReservationsListActivity activity = Robolectric.buildActivity(ReservationsListActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorblock_fullscreen).getVisibility());
        assertEquals(activity.getString(R.string.WARNING_MSG_NoReservationFound),
                ((TextView) activity.findViewById(R.id.fullscreen_errorText)).getText().toString());
        assertEquals("HOTEL KEY", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
    }
}
