package com.rentevio.microcoursefactory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Robolectric hands a bound client no binder of its own accord; this creates the real
 * ScreenRecorderService and hands its binder to every bindService call, as the system would.
 */
final class RecorderServiceBinding {

    private RecorderServiceBinding() {
    }

    static ServiceController<ScreenRecorderService> bind() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ScreenRecorderService> controller = Robolectric.buildService(ScreenRecorderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ScreenRecorderService.class),
                controller.get().onBind(new Intent(ScreenRecorderService.ACTION)));
        return controller;
    }
}
