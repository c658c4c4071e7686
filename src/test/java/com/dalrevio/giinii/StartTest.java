package com.dalrevio.giinii;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.dalrevio.giinii.ui.AddDeviceActivity;
import com.dalrevio.giinii.ui.ScreenPreviewActvity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends CameraTestBase {

    @Test
    public void startWithCameraOpensPreview() throws Exception {
        AddDeviceActivity start = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        Intent next = nextStarted(start);
        assertEquals(ScreenPreviewActvity.class.getName(), next.getComponent().getClassName());
        ScreenPreviewActvity preview = open(ScreenPreviewActvity.class, next);
        System.out.println("Screen reached: " + preview.getClass().getSimpleName());
    }
}
