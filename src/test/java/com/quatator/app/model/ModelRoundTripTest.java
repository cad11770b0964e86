/*
 * Checks that the API models survive both ways they travel between screens: being written to a
 * Parcel and read back, and Java serialization through byte streams. The models are built with
 * Gson from compact JSON in the API's field names, round-tripped, and then the copy's fields are
 * asserted, including nested lists.
 */
package com.quatator.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.quatator.app.ApiResponse.GenerRS;
import com.quatator.app.ApiResponse.OttRS;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The API's models put into an intent or bundle (parcelled or serialized) and read back. */
@RunWith(RobolectricTestRunner.class)
public class ModelRoundTripTest {

    private final Gson gson = new Gson();

    @Test
    public void parcelledModelsReadBackWhole() {
        // The name given to the constructor reads back through getNames after the round trip.
        OttRS ott = parcel(new OttRS("Flix", "3", "flix.png"));
        assertEquals("Flix", ott.getNames());

        PosterMain series = parcel(gson.fromJson("{\"i\":11,\"nm\":\"Tides\",\"videos\":[{\"title\":\"Pilot\"}],"
                + "\"sessions\":[{\"i\":12,\"nm\":\"Season 2\"}]}", PosterMain.class));
        // A video whose JSON has no i still reads back with a null id, and the title and season
        // lists come through the parcel too.
        assertNull(series.getVideos().get(0).getId());
        assertEquals("Pilot", series.getVideos().get(0).getTitle());
        assertEquals("Season 2", series.getSessions().get(0).getName());
    }

    @Test
    public void aSerializedCategoryRowReadsBackItsPostersMovie() throws Exception {
        // The row's movies array maps to getPoster(), whose entries carry a nested movie; the test
        // checks that this nested movie is serialized along with the row.
        GenerRS row = gson.fromJson("{\"i\":\"4\",\"nm\":\"Drama\",\"movies\":[{\"i\":\"7\",\"movie\":{\"i\":\"7\",\"nm\":\"Iron Harbor\"}}]}", GenerRS.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(row);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals("Iron Harbor", ((GenerRS) in.readObject()).getPoster().get(0).movie.getName());
        }
    }

    private static <T extends Parcelable> T parcel(T value) {
        Parcel parcel = Parcel.obtain();
        try {
            // writeParcelable stores the class name with the value, so reading it back needs only
            // the value's class loader once the position is rewound to 0.
            parcel.writeParcelable(value, 0);
            parcel.setDataPosition(0);
            return parcel.readParcelable(value.getClass().getClassLoader());
        } finally {
            // recycle() runs in finally, so the parcel goes back to the pool even when reading
            // throws.
            parcel.recycle();
        }
    }
}
