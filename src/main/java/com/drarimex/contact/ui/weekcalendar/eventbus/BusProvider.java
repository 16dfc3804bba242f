package com.drarimex.contact.ui.weekcalendar.eventbus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;
import java.util.List;

/**
 * Bus whose post() always delivers on the main thread, whatever thread calls it.
 */
public final class BusProvider extends Bus {


    /**
     * Instance of the bus.
     *
     * @see BusProvider#getInstance()
     */
    private static BusProvider mInstance = null;

    /**
     * Creates the bus managing the events propagation.
     */
    private BusProvider() {
        super(ThreadEnforcer.ANY);
    }

    /**
     * Allows to dispose instance of the bus if needed.
     */
    public static void disposeInstance() {
        // The next getInstance() builds a new bus. Objects registered on the old one are not
        // carried over.
        mInstance = null;
    }

    /**
     * Return the single instance of the bus in use.
     *
     * @return the instance of the bus in use.
     */
    public static BusProvider getInstance() {

        // Created lazily on first use, and again after disposeInstance().
        if (mInstance == null) {
            mInstance = new BusProvider();
        }

        return mInstance;
    }

    @Override
    public void post(final Object event) {

        // Posts from other threads are queued on the main looper. The queued call re-enters
        // post(), which then takes this branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            super.post(event);
        }
        else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BusProvider.this.post(event);
                }
            });
        }
    }

    /**
     * Handle a custom handler in order to post event into the bus.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private List objects = new ArrayList();
    @Override
    public void register(Object object) {

        // Registering twice, or unregistering an object never registered, returns before reaching
        // the superclass. Matching uses equals().
        if (objects.contains(object))
            return;
        objects.add(object);
        super.register(object);
    }

    @Override
    public void unregister(Object object) {

        if (!objects.contains(object))
            return;
        objects.remove(object);
        super.unregister(object);
    }
}
