/*
 * Replaces the static ServiceWorkerController.getInstance in tests that use this shadow with a
 * stub controller whose settings getter returns null and whose client setter does nothing.
 */
package app.sylator.assistant;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test stand-in of the host: Robolectric's ServiceWorkerController throws, Capacitor calls it. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Each call builds a new anonymous controller, and no state is kept between calls.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
